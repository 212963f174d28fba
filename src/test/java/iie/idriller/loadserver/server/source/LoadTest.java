/*
 * Tests that loads become partitioned RC files, published with metadata and indexes. It checks
 * interval partitions and their time ranges, BINARY values moved into side files, Lucene and bloom
 * filter files, a 2000-row load over four partitions read back whole, and publishing only on
 * commit. It also covers percent-encoded precise partition values, a batch without its core header
 * that is dropped while later loads go on, and a DataProcesser that stops after its file is
 * committed.
 */
package iie.idriller.loadserver.server.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;
import com.cloudera.impala.idriller.interaction.ZKHandle;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.constant.IDrillerDefault;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.dataoperator.handler.DataProcesser;
import iie.idriller.loadserver.server.fileutil.BinaryFileReader;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByRow;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.ConcurrentDateUtil;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

import stub.FrontEndStub;

public class LoadTest {

	/**
	 * ConcurrentDateUtil gives milliseconds since the epoch; integer division turns them into
	 * whole seconds.
	 */
	private static long seconds(String time) throws Exception {
		return ConcurrentDateUtil.parse(time).getTime() / 1000;
	}

	@Test
	public void aBatchBecomesPartitionedRcFilesWithMetadataAndIndexes() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("loaddb", "t", -1);
		List<FileDescriptor> files = TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		// Two of the three ROWS share a day, so they fall into two interval partitions and give
		// two files.
		assertEquals(2, files.size());
		Map<String, FileDescriptor> byPartition = new HashMap<String, FileDescriptor>();
		for (FileDescriptor file : files) {
			byPartition.put(file.getPartitionSpec(), file);
		}
		// The partition start is the day's seconds rounded down to a multiple of 86400: for
		// example 172900 / 86400 = 2, times 86400 gives 172800, and the name is i_86400_172800_1.
		String day1 = "i_86400_" + seconds("2026-12-01 00:00:00") / 86400 * 86400 + "_1";
		FileDescriptor first = byPartition.get(day1);
		assertEquals(2, first.getRows());
		// Ranges are keyed by column index; "1" is ts, and holds both rows' times as epoch-second
		// strings in row order.
		assertEquals(Arrays.asList(String.valueOf(seconds("2026-12-01 10:00:00")),
				String.valueOf(seconds("2026-12-01 11:30:00"))), first.getRanges().get("1"));

		String rcPath = FileUtil.getRCFilePath("loaddb", "t", day1, first.getFileName());
		assertTrue(rcPath.contains("/warehouse/loaddb/t/" + day1 + "/"));
		// A null TableInfo and column list read the row with every column.
		RCFileReaderByRow reader = new RCFileReaderByRow(null, new Path(rcPath), new Configuration(), null);
		String[] row = reader.read();
		reader.close();
		assertEquals(Arrays.asList("1", "2026-12-01 10:00:00", "hello load server"), Arrays.asList(row).subList(0, 3));
		// the BINARY column holds "binaryPath+offset" and the bytes are in the .bi side file
		String[] reference = row[3].split("\\+");
		BinaryFileReader binary = new BinaryFileReader();
		binary.open(reference[0]);
		// ISO-8859-1 maps each byte to one char, so the stored bytes compare directly with the
		// loaded string.
		assertEquals("PNG1", new String(binary.read(reference[1]), "ISO-8859-1"));
		binary.close();

		// The Lucene path depends on the disk the file was indexed on, which ZooKeeper records per
		// file.
		int diskId = TestCluster.handle().getFile(table.getDbUUID(), table.getTableUUID(),
				Arrays.asList(day1), first.getFileName()).getDiskid();
		assertTrue(new File(FileUtil.getLucenePath(diskId, "loaddb", "t", "lu", day1, first.getFileName())).isDirectory());
		// The bloom filter directory holds 0.bat for column 0, id, the bf index's only column.
		assertTrue(new File(FileUtil.getBFPath("loaddb", "t", "bf", day1, first.getFileName()), "0.bat").isFile());
	}

	@Test
	public void aLoadOverFourPartitionsReachesTheRcFilesWhole() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("loadmany", "t", -1);
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < 2000; i++) {
			// i % 4 cycles the day through four values, so 2000 rows make 500 per partition.
			rows.add(new String[] { String.valueOf(i), "2026-12-0" + (1 + i % 4) + " 10:00:00", "row " + i, "B" + i });
		}
		TestCluster.loadAndCommit(table, rows, rows.size(), 2);
		int read = 0;
		// Walks every .rc file under the table recursively, across all four partitions.
		for (File file : FileUtils.listFiles(new File(TestCluster.ROOT, "warehouse/loadmany/t"), new String[] { "rc" }, true)) {
			RCFileReaderByRow reader = new RCFileReaderByRow(null, new Path(file.getPath()), new Configuration(), null);
			while (reader.read() != null) {
				read++;
			}
			reader.close();
		}
		// The sum must equal the rows sent, so no row is lost or written twice across files.
		assertEquals(rows.size(), read);
	}

	@Test
	public void filesArePublishedOnCommitAndCommitServletChecksItsHeaders() throws Exception {
		TableInfo table = TestCluster.createTable("{db:'commitdb',table:'t',columns:[{name:'a',type:'STRING'}]}");
		assertEquals(200, FrontEndStub.load(TestCluster.HOST_PORT, "commitdb", "t",
				Arrays.asList(new String[] { "x" }, new String[] { "y" })));
		// After 2 s without a commit, ZooKeeper still lists nothing for the table.
		Thread.sleep(2000);
		ZKHandle handle = TestCluster.handle();
		assertTrue(handle.getFilesByTable(table.getDbUUID(), table.getTableUUID()).isEmpty());
		// An empty load followed by a commit publishes the two rows loaded earlier as one file.
		assertEquals(2, TestCluster.loadAndCommit(table, Arrays.<String[]>asList(), 2, 0).get(0).getRows());

		HttpURLConnection commit = (HttpURLConnection) new URL("http://" + TestCluster.HOST_PORT + "/table/commit")
				.openConnection();
		commit.setRequestProperty("dbName", "commitdb");
		commit.setRequestProperty("tableName", "t");
		// A commit sent as a GET with dbName and tableName headers is accepted.
		assertEquals(200, commit.getResponseCode());
		// status sends no headers, which gives 404.
		assertEquals(404, TestCluster.status("/table/commit"));
	}

	@Test
	public void aPreciseValueWithSlashesStaysOneLevelAndADecimalColumnIsIndexed() throws Exception {
		// The precise partition is on the day column with param 0, and lu indexes both columns, so
		// the DECIMAL price is indexed too.
		TableInfo table = TestCluster.createTable("{db:'precisedb',table:'t',columns:[{name:'day',type:'STRING'},"
				+ "{name:'price',type:'DECIMAL'}],partitions:[{column:'day',type:'PRECISE',param:'0'}],"
				+ "indexes:[{name:'lu',type:'LUCENE_INDEX',columns:['day','price']}]}");
		FileDescriptor file = TestCluster.loadAndCommit(table,
				Arrays.asList(new String[][] { { "2026/12/01", "1.50" } }), 1, 1).get(0);
		// The slashes are percent-encoded as %2F, so the value stays one path level instead of
		// three.
		assertEquals("p_0_2026%2F12%2F01_0", file.getPartitionSpec());
		int diskId = TestCluster.handle().getFile(table.getDbUUID(), table.getTableUUID(),
				Arrays.asList(file.getPartitionSpec()), file.getFileName()).getDiskid();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(FileUtil.getLucenePath(diskId,
				"precisedb", "t", "lu", file.getPartitionSpec(), file.getFileName()))))) {
			// Lucene fields are named by column index; "1" is price, stored as the text 1.50.
			assertEquals("1.50", reader.document(0).get("1"));
		}
	}

	@Test
	public void aBatchWithoutItsCoreHeaderIsDroppedAndLaterLoadsGoOn() throws Exception {
		TableInfo table = TestCluster.createTable("{db:'nocoredb',table:'t',columns:[{name:'a',type:'STRING'}]}");
		// A raw POST carrying only the db and table headers and an empty body, without the core
		// header FrontEndStub sends.
		HttpURLConnection load = (HttpURLConnection) new URL(IDrillerDefault.getLoadUrl("127.0.0.1", 15140))
				.openConnection();
		load.setRequestMethod("POST");
		load.setDoOutput(true);
		load.setRequestProperty(IDrillerDefault.EVENT_DATABASE_NAME, "nocoredb");
		load.setRequestProperty(IDrillerDefault.EVENT_TABLE_NAME, "t");
		load.getOutputStream().close();
		// The dropped batch still answers 200.
		assertEquals(200, load.getResponseCode());
		// The next normal load of one row still goes through, and the empty batch adds no rows.
		assertEquals(1, TestCluster.loadAndCommit(table, Arrays.asList(new String[][] { { "x" } }), 1, 0).get(0).getRows());
	}

	/**
	 * The timeout fails the test if stop never returns.
	 */
	@Test(timeout = 60000)
	public void aProcesserStopsAfterItsFileWasCommitted() throws Exception {
		TableInfo table = TestCluster.createTable("{db:'stopdb',table:'t',columns:[{name:'a',type:'STRING'}]}");
		// Built directly rather than through the agent, with "empty" passed as given.
		DataProcesser processer = new DataProcesser("stopdb", "t", "empty", ServerConfiguration.getInstance(), table);
		processer.start();
		// The single row goes in as a mutable ArrayList with true as the second argument; flush
		// then stop must both return.
		processer.offerRecords(new ArrayList<String[]>(Arrays.asList(new String[][] { { "x" } })), true);
		processer.flush();
		processer.stop();
	}
}
