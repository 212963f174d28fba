/*
 * Integration tests that read a table TestCluster has already loaded, through the server's HTTP
 * endpoints for Lucene search, bloom-filter lookup and binary reads, and through the lucene
 * partition listing and the file lock directly. load() runs once before all tests and keeps the
 * table and the descriptor of its two-row file. Every request names that file by partition spec
 * and file name. The lock test locks the same file, then unlocks it and removes the lock at its
 * end.
 */
package iie.idriller.loadserver.server.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.filelock.FileLock;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByRow;
import iie.idriller.loadserver.utils.AvroUtil;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.avro.Schema;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reads of the table TestCluster.loadedTable: ids 1 and 2 on the first day, 3 on the second.
 */
public class ReadIndexTest {
	private static TableInfo table;
	private static FileDescriptor firstDay;

	@BeforeClass
	public static void load() throws Exception {
		table = TestCluster.loadedTable();
		for (FileDescriptor file : TestCluster.handle().getFilesByTable(table.getDbUUID(),
				table.getTableUUID())) {
			// The first day's file holds two rows and the second day's one row. If several files
			// had two rows, the last one listed would be kept; if none had, firstDay stays null.
			if (file.getRows() == 2) {
				firstDay = file;
			}
		}
	}

	/**
	 * Returns the disk id of firstDay's ZooKeeper entry, which the lucene requests send as diskId.
	 */
	private static int diskId() throws Exception {
		return TestCluster.handle().getFile(table.getDbUUID(), table.getTableUUID(),
				Arrays.asList(firstDay.getPartitionSpec()), firstDay.getFileName()).getDiskid();
	}

	@Test
	public void luceneHitsComeBackAsAvroWithTheirTotal() throws Exception {
		// Columns are named by index: hello is searched in column 2, and the hits carry columns 0
		// and 2.
		HttpURLConnection answer = TestCluster.post("/index/lucene", "{dbName:'readdb',tableName:'t',indexName:'lu',"
				+ "partitionName:'" + firstDay.getPartitionSpec() + "',indexFileName:'" + firstDay.getFileName()
				+ "',query:'2:hello',diskId:'" + diskId() + "',fields:['0','2'],position:'0',size:'10'}");
		assertEquals(200, answer.getResponseCode());
		// total counts all hits, not just the page. core is a result code: 3100 here, 3101 for a
		// missing index and 3102 for a file locked elsewhere.
		assertEquals("1", answer.getHeaderField("total"));
		assertEquals("3100", answer.getHeaderField("core"));
		// The row schema comes in a header and is needed to decode the Avro body, where each hit
		// is a list of the asked fields in the order given.
		Schema schema = new Schema.Parser().parse(answer.getHeaderField("schema"));
		List<List<Object>> hits = AvroUtil.deserialize(TestCluster.body(answer), schema);
		assertEquals(Arrays.<Object>asList("1", "hello load server"), Arrays.asList(hits.get(0).get(0).toString(),
				hits.get(0).get(1).toString()));

		// an index the table does not have answers 3101 and total -1
		HttpURLConnection missing = TestCluster.post("/index/lucene", "{dbName:'readdb',tableName:'t',indexName:'none',"
				+ "partitionName:'x',indexFileName:'a.rc',query:'2:hello',diskId:'1',fields:['0'],position:'0',size:'1'}");
		assertEquals("3101", missing.getHeaderField("core"));
		assertEquals("-1", missing.getHeaderField("total"));
	}

	@Test
	public void bloomFilterAnswersOneForALoadedValueAndZeroForAnAbsentOne() throws Exception {
		// A query of 0:2 asks for value 2 in column 0. The body is 1 when the file may hold a
		// match and 0 when the filter rules it out, as for 3, which lies only in the second day.
		String file = "partitionName:['" + firstDay.getPartitionSpec() + "'],indexFileNames:['"
				+ firstDay.getFileName() + "'],indexNames:[['bf']]";
		assertEquals("1", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:2'}"))));
		assertEquals("0", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:3'}"))));
		assertEquals("1", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:3 OR 0:1'}"))));
		// an excluded term, or an optional one beside a required one, does not rule the file out
		assertEquals("1", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'NOT 0:3 AND 0:2'}"))));
		assertEquals("1", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:3 +0:2'}"))));
	}

	@Test
	public void aBinaryValueReadsBackByItsOffset() throws Exception {
		// Reads the RC file directly: the first read skips row one, and column 3 of row two holds
		// a reference of the form path+offset.
		RCFileReaderByRow reader = new RCFileReaderByRow(null, new Path(FileUtil.getRCFilePath("readdb", "t",
				firstDay.getPartitionSpec(), firstDay.getFileName())), new Configuration(), null);
		reader.read();
		String[] reference = reader.read()[3].split("\\+");
		reader.close();
		HttpURLConnection answer = TestCluster.post("/binary/read",
				"{path:'" + reference[0] + "',offset:'" + reference[1] + "'}");
		assertEquals(200, answer.getResponseCode());
		// ISO-8859-1 maps each byte to one character, so the bytes served are compared exactly.
		assertEquals("GIF2", new String(TestCluster.body(answer), "ISO-8859-1"));

		// the same file outside the binary folder is not served
		File copy = new File(TestCluster.ROOT, "copy.bi");
		FileUtils.copyFile(new File(reference[0]), copy);
		assertEquals(404, TestCluster.post("/binary/read", "{path:'" + copy.getPath() + "',offset:'"
				+ reference[1] + "'}").getResponseCode());
	}

	@Test
	public void luceneIndexPartitionsAreFoundUnderTheTableUuids() throws Exception {
		Index lu = TableCaches.getInstance().getIndexListByName("readdb", "t", "lu");
		assertTrue(FileUtil.getLuIndexPartitions("readdb", "t", lu, ServerConfiguration.getInstance().getDataPath())
				.contains(firstDay.getPartitionSpec()));
	}

	@Test(timeout = 60000)
	public void aFileLockHeldElsewhereFailsTheReadAndStaysWithItsHolder() throws Exception {
		final FileLock lock = FileLock.getInstance();
		final String name = firstDay.getFileName();
		// The test thread holds the lock, so the server's read must fail with core 3102.
		assertTrue(lock.tryLockFile(name));
		HttpURLConnection answer = TestCluster.post("/index/lucene", "{dbName:'readdb',tableName:'t',indexName:'lu',"
				+ "partitionName:'" + firstDay.getPartitionSpec() + "',indexFileName:'" + name
				+ "',query:'2:hello',diskId:'" + diskId() + "',fields:['0'],position:'0',size:'10'}");
		assertEquals("3102", answer.getHeaderField("core"));
		FutureTask<Boolean> other = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() {
				// This runs on another thread, which does not hold the lock, so tryLockFile and
				// unLock must both give false.
				return lock.tryLockFile(name) || lock.unLock(name);
			}
		});
		new Thread(other).start();
		assertFalse(other.get());

		// a waiting lockFile leaves the holder free to unlock, and then gets the lock
		FutureTask<Boolean> waiter = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() {
				return lock.lockFile(name) && lock.unLock(name);
			}
		});
		new Thread(waiter).start();
		// The pause lets the waiter block in lockFile first. Had it come later, it would find the
		// lock free and the test would still pass.
		Thread.sleep(500);
		lock.unLock(name);
		assertTrue(waiter.get());
		lock.removeLock(name);
	}
}
