/*
 * Integration tests that publish metadata events through TestCluster.runEvent and then check the
 * effects on the data folders, on the file entries in ZooKeeper and on TableCaches. Each test
 * works on its own database, so no test sees another's tables. Most tests create a table with the
 * indexes bf and lu and load TestCluster.ROWS with loadAndCommit. They then look up the published
 * files by partition through the helpers, which pick out the first day by its row count of two.
 */
package iie.idriller.loadserver.server.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;
import com.cloudera.impala.idriller.event.EventType;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.FileMetaData;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.filemanager.FileInfoCache;
import iie.idriller.loadserver.server.fileutil.RCFileWriter;
import iie.idriller.loadserver.server.metadata.hivemetastore.MetastoreClient;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.ConcurrentDateUtil;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.NetUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.Test;

/**
 * Events carried out by the TaskManager of the running agent, each with this host's final status.
 * Loaded tables hold TestCluster.ROWS: ids 1 and 2 in the first day's partition, 3 in the second.
 */
public class EventsTest {
	/**
	 * JUnit makes a new instance for each test, so each test calls TestCluster.handle() afresh.
	 */
	private final ZKHandle handle;

	public EventsTest() throws Exception {
		handle = TestCluster.handle();
	}

	/**
	 * Maps each partition spec to the file published in it. A second file in the same partition
	 * would replace the first, so callers rely on one file per partition.
	 */
	private Map<String, FileDescriptor> filesByPartition(TableInfo table) {
		Map<String, FileDescriptor> files = new HashMap<String, FileDescriptor>();
		for (FileDescriptor file : handle.getFilesByTable(table.getDbUUID(), table.getTableUUID())) {
			files.put(file.getPartitionSpec(), file);
		}
		return files;
	}

	/**
	 * Returns the partition whose file has two rows, which is the first day's, since the second
	 * day's file has one. It fails the test with an AssertionError when no file has two rows.
	 */
	private static String firstDay(Map<String, FileDescriptor> files) {
		for (Map.Entry<String, FileDescriptor> file : files.entrySet()) {
			if (file.getValue().getRows() == 2) {
				return file.getKey();
			}
		}
		throw new AssertionError("no file with two rows");
	}

	/**
	 * Looks in the partition's lu folder on both data disks below ROOT. list() gives null for a
	 * missing folder, which counts as empty, and any entry on either disk gives true.
	 */
	private static boolean hasLuceneDirs(TableInfo table, String partition) {
		for (int disk = 1; disk <= 2; disk++) {
			String[] names = new File(TestCluster.ROOT, "data" + disk + "/iDriller/" + table.getDbUUID() + "/"
					+ table.getTableUUID() + "/lu/" + partition).list();
			if (names != null && names.length > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes _ttl straight into the metastore and publishes nothing, so TableCaches sees the new
	 * value only after an ALTER event is run.
	 */
	private static void setTtl(String db, String tableName, int ttl) throws Exception {
		HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf());
		Table table = client.getTable(db, tableName);
		table.getParameters().put("_ttl", String.valueOf(ttl));
		client.alter_table(db, tableName, table);
		client.close();
	}

	@Test
	public void createAndAlterEventsRefreshTheCaches() throws Exception {
		TestCluster.createIndexedTable("evcreate", "t", -1);
		for (EventType type : new EventType[] { EventType.CREATE_DB, EventType.CREATE_TABLE, EventType.CREATE_INDEX }) {
			assertTrue(TestCluster.runEvent(type, "evcreate", "t", null, null).contains("Finished"));
		}
		setTtl("evcreate", "t", 7);
		// ALTER_TABLE reloads the table, so the cache reports the ttl of 7 just written.
		assertTrue(TestCluster.runEvent(EventType.ALTER_TABLE, "evcreate", "t", null, null).contains("Finished"));
		assertEquals(7, TableCaches.getInstance().getTableInfo("evcreate", "t").getDataLifeTime());
		setTtl("evcreate", "t", 9);
		// ALTER_DB names only the database, yet the table's cached ttl moves to 9, so altering a
		// database refreshes its tables too.
		assertTrue(TestCluster.runEvent(EventType.ALTER_DB, "evcreate", null, null, null).contains("Finished"));
		assertEquals(9, TableCaches.getInstance().getTableInfo("evcreate", "t").getDataLifeTime());
		// CREATE_PARTITION does nothing, so no final status is written
		String partition = stub.FrontEndStub.publish(EventType.CREATE_PARTITION, "evcreate", "t", null, null);
		// The one-second pause gives the agent time to write a status if it handled the event.
		// String.valueOf turns a missing status into the text null, which passes.
		Thread.sleep(1000);
		assertFalse(String.valueOf(handle.getEventStatus(partition, java.net.InetAddress.getLocalHost().getHostName()))
				.contains("Finished"));
	}

	@Test
	public void dropEventsDeleteIndexesBinaryFilesAndEntries() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("evdrop", "t", -1);
		TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		Map<String, FileDescriptor> files = filesByPartition(table);
		String first = firstDay(files);
		// Keeps the last partition that is not the first one; with the two days loaded, that is
		// the second day.
		String second = null;
		for (String partition : files.keySet()) {
			second = partition.equals(first) ? second : partition;
		}

		// Dropping the first day removes its binary and lucene folders and empties its
		// bloom-filter folder. Its ZooKeeper entry remains but has no index list, while the second
		// day keeps both indexes.
		assertTrue(TestCluster.runEvent(EventType.DROP_PARTITION, "evdrop", "t", null, Arrays.asList(first))
				.contains("Finished"));
		assertFalse(new File(FileUtil.getBinaryPath("evdrop", "t", first, null)).exists());
		assertFalse(hasLuceneDirs(table, first));
		assertEquals(0, new File(FileUtil.getBFPath("evdrop", "t", "bf", first, null)).list().length);
		assertNull(filesByPartition(table).get(first).getIndexes());
		assertEquals(2, filesByPartition(table).get(second).getIndexes().size());

		// Dropping bf on the second day leaves lu as the only index listed and empties that day's
		// bf folder.
		assertTrue(TestCluster.runEvent(EventType.DROP_INDEX, "evdrop", "t", "bf", Arrays.asList(second))
				.contains("Finished"));
		assertEquals(Arrays.asList("lu"), filesByPartition(table).get(second).getIndexes());
		assertEquals(0, new File(FileUtil.getBFPath("evdrop", "t", "bf", second, null)).list().length);

		// The table-level folders, with null for index, partition and file, are taken before
		// DROP_TABLE and checked after it.
		String bfTable = FileUtil.getBFPath("evdrop", "t", null, null, null);
		String binaryTable = FileUtil.getBinaryPath("evdrop", "t", null, null);
		assertTrue(TestCluster.runEvent(EventType.DROP_TABLE, "evdrop", "t", null, null).contains("Finished"));
		assertFalse(new File(bfTable).exists() || new File(binaryTable).exists() || hasLuceneDirs(table, second));
		assertNull(TableCaches.getInstance().getTableInfo("evdrop", "t"));

		// Dropping the database also clears its UUID from TableCaches.
		assertTrue(TestCluster.runEvent(EventType.DROP_DB, "evdrop", null, null, null).contains("Finished"));
		assertNull(TableCaches.getInstance().getDBuuid("evdrop"));
	}

	@Test
	public void rebuildDropsAndBuildsTheIndexAgain() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("evrebuild", "t", -1);
		TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		String first = firstDay(filesByPartition(table));
		// The rebuild must add exactly one entry under ROOT/delIndex, while new lucene folders
		// appear and the file still lists lu.
		String[] before = new File(TestCluster.ROOT, "delIndex").list();

		assertTrue(TestCluster.runEvent(EventType.ALTER_INDEX_REBUILD, "evrebuild", "t", "lu", Arrays.asList(first))
				.contains("Finished"));
		assertEquals(before.length + 1, new File(TestCluster.ROOT, "delIndex").list().length);
		assertTrue(hasLuceneDirs(table, first));
		assertTrue(filesByPartition(table).get(first).getIndexes().contains("lu"));
	}

	@Test
	public void metadataCheckMakesZooKeeperMatchThisNodesFiles() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("evcheck", "t", -1);
		TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		Map<String, FileDescriptor> files = filesByPartition(table);
		String first = firstDay(files);
		FileDescriptor kept = files.get(first);
		// Three mismatches for the check to repair: the kept file published again with 99 rows, a
		// stray entry whose name starts with this host's IP, and the files of every other
		// partition unpublished.
		FileMetaData wrong = new FileMetaData();
		wrong.setName(kept.getFileName());
		wrong.setRows(99);
		handle.publishFile(table.getDbUUID(), table.getTableUUID(), Arrays.asList(first), wrong);
		FileMetaData stray = new FileMetaData();
		stray.setName(NetUtil.getLocalIp() + "_1_1.rc");
		stray.setRows(5);
		handle.publishFile(table.getDbUUID(), table.getTableUUID(), Arrays.asList(first), stray);
		for (Map.Entry<String, FileDescriptor> file : files.entrySet()) {
			if (!file.getKey().equals(first)) {
				handle.unpublishFile(table.getDbUUID(), table.getTableUUID(), Arrays.asList(file.getKey()),
						file.getValue().getFileName());
			}
		}

		assertTrue(TestCluster.runEvent(EventType.METADATA_CHECK, "evcheck", "t", null, null).contains("Finished"));
		Map<String, FileDescriptor> checked = filesByPartition(table);
		// After the check, both partitions are listed again and the kept file has its true row
		// count and ranges back. No file is the stray one.
		assertEquals(2, checked.size());
		assertEquals(2, checked.get(first).getRows());
		assertEquals(kept.getRanges(), checked.get(first).getRanges());
		assertEquals(2, checked.get(first).getIndexes().size());
		for (FileDescriptor file : checked.values()) {
			assertEquals(2, file.getIndexes().size());
			assertFalse(file.getFileName().equals(stray.getName()));
		}
	}

	@Test
	public void metadataRecoverRepublishesThisNodesFiles() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("evrecover", "t", -1);
		List<FileDescriptor> files = TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		// Removes every file entry of the table, so each entry found afterwards was republished by
		// the recovery.
		for (FileDescriptor file : files) {
			handle.unpublishFile(table.getDbUUID(), table.getTableUUID(), Arrays.asList(file.getPartitionSpec()),
					file.getFileName());
		}
		assertTrue(handle.getFilesByTable(table.getDbUUID(), table.getTableUUID()).isEmpty());

		assertTrue(TestCluster.runEvent(EventType.METADATA_RECOVER, "evrecover", "t", null, null).contains("Finished"));
		Map<String, FileDescriptor> recovered = filesByPartition(table);
		assertEquals(2, recovered.size());
		// Each recovered file matches the committed one in rows and ranges and lists both indexes.
		for (FileDescriptor file : files) {
			FileDescriptor back = recovered.get(file.getPartitionSpec());
			assertEquals(file.getRows(), back.getRows());
			assertEquals(file.getRanges(), back.getRanges());
			assertEquals(2, back.getIndexes().size());
		}
	}

	@Test
	public void eventsOnATableWithoutIndexesFinish() throws Exception {
		// The spec names no indexes.
		TableInfo table = TestCluster.createTable("{db:'evnoidx',table:'t',columns:[{name:'a',type:'STRING'},{name:'b',type:'INT'}]}");
		FileDescriptor file = TestCluster.loadAndCommit(table,
				Arrays.asList(new String[] { "x", "1" }, new String[] { "y", "2" }), 2, 0).get(0);
		List<String> partition = Arrays.asList(file.getPartitionSpec());
		handle.unpublishFile(table.getDbUUID(), table.getTableUUID(), partition, file.getFileName());

		// Recovery limited to the one partition republishes the file with its two rows. Dropping
		// an index the table never had still finishes.
		assertTrue(TestCluster.runEvent(EventType.METADATA_RECOVER, "evnoidx", "t", null, partition).contains("Finished"));
		assertEquals(2, handle.getFile(table.getDbUUID(), table.getTableUUID(), partition, file.getFileName()).getRows());
		assertTrue(TestCluster.runEvent(EventType.DROP_INDEX, "evnoidx", "t", "nosuch", null).contains("Finished"));
	}

	@Test
	public void smallFileMergeMergesTheCachedSmallFilesOfAPartition() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("evmerge", "t", -1);
		List<String[]> day = Arrays.asList(TestCluster.ROWS[0], TestCluster.ROWS[1]);
		// Two loads of the same two rows; the second load returns two files.
		TestCluster.loadAndCommit(table, day, 2, 2);
		List<FileDescriptor> small = TestCluster.loadAndCommit(table, day, 4, 2);
		assertEquals(2, small.size());

		assertTrue(TestCluster.runEvent(EventType.SMALLFILE_MERGE, "evmerge", "t", null, null).contains("Finished"));
		List<FileDescriptor> merged = handle.getFilesByTable(table.getDbUUID(), table.getTableUUID());
		// The merge leaves one file holding all four rows of both loads. Because both loads held
		// the same rows, its ranges equal those of a small file, and its bloom filter lies as
		// 0.bat in the merged file's folder.
		assertEquals(1, merged.size());
		assertEquals(4, merged.get(0).getRows());
		String partition = merged.get(0).getPartitionSpec();
		assertEquals(small.get(0).getRanges(), merged.get(0).getRanges());
		assertTrue(new File(FileUtil.getBFPath("evmerge", "t", "bf", partition, merged.get(0).getFileName()), "0.bat")
				.isFile());
	}

	@Test
	public void aFailingEventReportsFailedWithItsError() throws Exception {
		TestCluster.agent();
		// DROP_TABLE in a database that does not exist. The status must name Failed and the
		// exception, and it is passed as the assertion message so that a failure shows it.
		String status = TestCluster.runEvent(EventType.DROP_TABLE, "nosuchdb", "t", null, null);
		assertTrue(status, status.contains("Failed") && status.contains("IllegalArgumentException"));
	}

	@Test
	public void metadataCheckKeepsTheWidestRangeOverAllRowGroups() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("evrange", "t", -1);
		// Seconds since the epoch, floored to a multiple of 86400 by integer division: for
		// example, 1000000 seconds would give 11 * 86400 = 950400.
		long day = ConcurrentDateUtil.parse("2026-12-01 00:00:00").getTime() / 1000 / 86400 * 86400;
		String partition = "i_86400_" + day + "_1";
		String name = FileInfoCache.getNewFileName(1);
		Configuration conf = new Configuration();
		// one row group a row, so the check reads the rows in three batches
		conf.setInt("hive.io.rcfile.record.interval", 1);
		// The rows are written straight to an RC file without publishing it, so the check must
		// find the file on disk.
		RCFileWriter writer = new RCFileWriter(table,
				new Path(FileUtil.getRCFilePath("evrange", "t", partition, name)), conf);
		// The rows are out of order: the minimum sits in the second row group and the maximum in
		// the third, so neither the first nor the last group alone gives the right range.
		for (String time : new String[] { "10:00:00", "09:00:00", "11:00:00" }) {
			writer.append(new String[] { "1", "2026-12-01 " + time, "text", "" });
		}
		writer.close();

		assertTrue(TestCluster.runEvent(EventType.METADATA_CHECK, "evrange", "t", null, Arrays.asList(partition))
				.contains("Finished"));
		// The expected range of column 1 runs from day + 32400 to day + 39600 seconds, that is,
		// nine to eleven o'clock.
		assertEquals(Arrays.asList(String.valueOf(day + 9 * 3600), String.valueOf(day + 11 * 3600)),
				handle.getFile(table.getDbUUID(), table.getTableUUID(), Arrays.asList(partition), name).getRanges()
						.get("1"));
	}

	@Test
	public void tableInfoNeedsPartitionInfosAndToleratesADisabledAnalyzedColumn() throws Exception {
		TestCluster.createIndexedTable("evmeta", "t", -1);
		HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf());
		Table table = client.getTable("evmeta", "t");
		JSONArray columns = JSONArray.fromObject(table.getParameters().get("_cols_ids"));
		// body (2) is indexed with an analyzer
		columns.getJSONObject(2).put("_enable", false);
		table.getParameters().put("_cols_ids", columns.toString());
		client.alter_table("evmeta", "t", table);
		assertNotNull(MetastoreClient.getTableInfo("evmeta", "t"));

		// Without _partition_infos, no TableInfo is built and null comes back.
		table.getParameters().remove("_partition_infos");
		client.alter_table("evmeta", "t", table);
		client.close();
		assertNull(MetastoreClient.getTableInfo("evmeta", "t"));

		// Unknown databases give null rather than an exception, both from the metastore and from
		// the cache.
		assertNull(MetastoreClient.getDbUUID("nosuchdb"));
		assertNull(TableCaches.getInstance().getTableUUID("nosuchdb", "t"));
	}
}
