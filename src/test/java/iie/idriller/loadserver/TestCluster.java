/*
 * Starts an in-process ZooKeeper and the load server agent once per JVM. It gives tests helpers
 * that drive them: creating tables through FrontEndStub, loading and committing rows, publishing
 * events, and plain HTTP calls to the agent. The waiting helpers poll through await, every 200 ms
 * for up to 200 s. Static flags, touched only in synchronized methods, keep zookeeper(), agent(),
 * handle() and loadedTable() to one start or creation each. agent() starts ZooKeeper first and
 * createTable starts the agent, so a test may call any helper first. The first ZooKeeper start
 * deletes ROOT, so everything under it begins empty in each JVM.
 */
package iie.idriller.loadserver;

import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.google.gson.Gson;

import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.flume.node.Application;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import stub.FrontEndStub;

/**
 * The test cluster, started once per JVM: ZooKeeper in-process on 12181, the metastore embedded,
 * and the load server agent from conf/flume.conf on 15140 (src/test/resources holds the settings).
 */
public class TestCluster {
	/**
	 * The agent's HTTP address, used by status, post and the FrontEndStub load and commit calls.
	 */
	public static final String HOST_PORT = "127.0.0.1:15140";
	/**
	 * Resolved once, when the class loads, against the working directory; zookeeper() deletes it
	 * on the first start.
	 */
	public static final File ROOT = new File("target/it").getAbsoluteFile();
	/**
	 * Both flags make their start methods idempotent within the JVM and are read and written only
	 * inside synchronized methods.
	 */
	private static boolean zookeeperUp;
	private static boolean agentUp;
	private static ZKHandle handle;

	/**
	 * One ZooKeeper session for all the tests.
	 */
	public static synchronized ZKHandle handle() throws Exception {
		// The server must be up before the session is opened, or the handle would have nothing to
		// connect to.
		zookeeper();
		if (handle == null) {
			handle = new ZKHandle(new ZkConfiguration());
		}
		return handle;
	}

	public static synchronized void zookeeper() throws Exception {
		if (zookeeperUp) {
			return;
		}
		// Runs only on the first call because of the early return above, so data from an earlier
		// JVM's run is dropped and files written later in this JVM are kept.
		FileUtils.deleteDirectory(ROOT);
		File dir = new File(ROOT, "zookeeper");
		// A maxClientCnxns of 0 puts no limit on connections from one client address, so the agent
		// and the test's handle can share 127.0.0.1.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 12181), 0);
		// The same directory holds snapshots and the transaction log; the tick time is 2000 ms.
		factory.startup(new ZooKeeperServer(dir, dir, 2000));
		zookeeperUp = true;
	}

	public static synchronized void agent() throws Exception {
		zookeeper();
		if (agentUp) {
			return;
		}
		// delIndex must exist before the agent starts; DataLifeTest and DeleteTest count the
		// entries moved into it.
		new File(ROOT, "delIndex").mkdirs();
		// Starts the Flume agent named loadserver from conf/flume.conf, and --no-reload-conf keeps
		// the file from being watched. Readiness is checked by polling below, not assumed when
		// main returns.
		Application.main(new String[] { "-n", "loadserver", "-f", "conf/flume.conf", "--no-reload-conf" });
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Ready means at least one load server is registered in ZooKeeper and the HTTP
				// endpoint answers 200. status returns -1 while the port is closed, so the
				// condition stays false instead of throwing.
				return !handle().getLoadServers().isEmpty() && status("/loadServer/connection") == 200;
			}
		});
		// Set only after await succeeds; if await throws, the next call runs Application.main
		// again.
		agentUp = true;
	}

	/**
	 * Creates the table through the front-end stand-in and waits until the load server has taken
	 * its CREATE events.
	 */
	public static TableInfo createTable(String specJson) throws Exception {
		agent();
		// Gson parses leniently here, which is why callers can pass single-quoted, unquoted-key
		// JSON.
		final FrontEndStub.Spec spec = new Gson().fromJson(specJson, FrontEndStub.Spec.class);
		// Overwrites any location in the spec, so table data always lands under
		// ROOT/warehouse/<db>/<table>.
		spec.location = new File(ROOT, "warehouse/" + spec.db + "/" + spec.table).getPath();
		FrontEndStub.create(spec);
		await(new Callable<Boolean>() {
			public Boolean call() {
				TableInfo table = TableCaches.getInstance().getTableInfo(spec.db, spec.table);
				// A spec without indexes is ready as soon as the table is cached. One with indexes
				// also waits until the cached index count equals the spec's; for example,
				// createIndexedTable's two indexes need getIndexs().size() == 2.
				return table != null && (spec.indexes.isEmpty()
						|| table.getIndexs() != null && table.getIndexs().size() == spec.indexes.size());
			}
		});
		// Read again after the wait, so the caller gets the cache entry as it stands once every
		// expected index is there.
		return TableCaches.getInstance().getTableInfo(spec.db, spec.table);
	}

	/**
	 * A table with an interval partition, a BINARY column, a Lucene and a bloom filter index.
	 */
	public static TableInfo createIndexedTable(String db, String table, int ttl) throws Exception {
		// Built by string concatenation, so db and table must not contain quotes; callers pass -1
		// as ttl except DataLifeTest, which passes 1.
		return createTable("{db:'" + db + "',table:'" + table + "',ttl:" + ttl + ","
				+ "columns:[{name:'id',type:'INT'},{name:'ts',type:'TIMESTAMP'},{name:'body',type:'STRING'},"
				+ "{name:'pic',type:'BINARY'}],partitions:[{column:'ts',type:'INTERVAL',param:'86400'}],"
				+ "indexes:[{name:'lu',type:'LUCENE_INDEX',columns:['id','body'],"
				+ "analyzers:{body:'org.apache.lucene.analysis.standard.StandardAnalyzer'}},"
				+ "{name:'bf',type:'BLOOMFILTER_INDEX',columns:['id']}]}");
	}

	/**
	 * Rows of createIndexedTable: two on 2026-12-01, one on 2026-12-02.
	 */
	public static final String[][] ROWS = { { "1", "2026-12-01 10:00:00", "hello load server", "PNG1" },
			{ "2", "2026-12-01 11:30:00", "second row", "GIF2" },
			{ "3", "2026-12-02 09:15:00", "hello again", "JPG3" } };

	/**
	 * Loads the rows, commits and waits until ZooKeeper lists files holding them all, with their
	 * indexes.
	 */
	public static List<com.cloudera.impala.catalog.HdfsPartition.FileDescriptor> loadAndCommit(final TableInfo table,
			List<String[]> rows, final int expectedRows, final int indexesPerFile) throws Exception {
		// The || short-circuits, so commit is sent only after load answered 200.
		if (FrontEndStub.load(HOST_PORT, table.getDbName(), table.getTableName(), rows) != 200
				|| FrontEndStub.commit(HOST_PORT, table.getDbName(), table.getTableName()) != 200) {
			throw new IllegalStateException("load or commit refused");
		}
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Sums getRows over every file ZooKeeper lists for the whole table, not just this
				// batch: RecordCounterTest passes 5 after earlier loads of 3 and 2. Any file with
				// fewer than indexesPerFile indexes fails the round, and 0 skips that check. For
				// example, ROWS spread over two day partitions gives files of 2 and 1 rows, and
				// their sum 3 meets expectedRows 3.
				int rows = 0;
				for (com.cloudera.impala.catalog.HdfsPartition.FileDescriptor file : handle()
						.getFilesByTable(table.getDbUUID(), table.getTableUUID())) {
					if (indexesPerFile > 0 && (file.getIndexes() == null || file.getIndexes().size() < indexesPerFile)) {
						return false;
					}
					rows += file.getRows();
				}
				return rows == expectedRows;
			}
		});
		// Listed again after the wait, so the result is the state that satisfied the condition.
		return handle().getFilesByTable(table.getDbUUID(), table.getTableUUID());
	}

	/**
	 * Set once by loadedTable and shared by every later caller in the JVM.
	 */
	private static TableInfo loaded;

	/**
	 * One indexed table with ROWS loaded and committed, shared by the read tests.
	 */
	public static synchronized TableInfo loadedTable() throws Exception {
		// The first caller creates readdb.t and waits for all three ROWS with both indexes on each
		// file. synchronized keeps concurrent callers from creating it twice.
		if (loaded == null) {
			TableInfo table = createIndexedTable("readdb", "t", -1);
			loadAndCommit(table, java.util.Arrays.asList(ROWS), ROWS.length, 2);
			loaded = table;
		}
		return loaded;
	}

	/**
	 * Publishes an event as the front end does and returns this host's final status JSON.
	 */
	public static String runEvent(com.cloudera.impala.idriller.event.EventType type, String db, String table,
			String index, List<String> partitions) throws Exception {
		// publish returns the event's name, which is the key awaitStatus uses to find this host's
		// status.
		return awaitStatus(FrontEndStub.publish(type, db, table, index, partitions));
	}

	public static String awaitStatus(final String eventName) throws Exception {
		// Event status is keyed by host name, unlike load server registration, which uses the IP
		// string.
		final String host = java.net.InetAddress.getLocalHost().getHostName();
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String status = handle().getEventStatus(eventName, host);
				// Either Finished or Failed ends the wait; callers tell them apart from the
				// returned JSON.
				return status != null && (status.contains("Finished") || status.contains("Failed"));
			}
		});
		return handle().getEventStatus(eventName, host);
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after a failed poll, so with 200 ms sleeps a condition gets
		// about 1000 tries. An exception thrown by the condition propagates at once and is not
		// retried.
		long end = System.currentTimeMillis() + 200000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 200 s");
			}
			Thread.sleep(200);
		}
	}

	public static int status(String path) {
		try {
			// Sends a GET and reads only the response code. Any failure, such as a refused
			// connection, becomes -1, so the result can be polled.
			return ((HttpURLConnection) new URL("http://" + HOST_PORT + path).openConnection()).getResponseCode();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * POSTs jsonParam as a form field; returns the connection, answered.
	 */
	public static HttpURLConnection post(String path, String jsonParam) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST_PORT + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("jsonParam=" + URLEncoder.encode(jsonParam, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Sends the request and reads the reply before returning, so callers can read the code or
		// the body. For 4xx and 5xx replies getResponseCode returns the code rather than throwing.
		connection.getResponseCode();
		return connection;
	}

	public static byte[] body(HttpURLConnection connection) throws Exception {
		// HttpURLConnection.getInputStream throws for error status codes, so body only works on
		// successful responses.
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}
}
