/*
 * Deletes index data at partition, table and database level through the agent's /delete endpoints.
 * It checks Lucene directories moved into delIndex, per-file index lists in ZooKeeper and the
 * per-disk index directories. Requests missing a required name answer 404, and an unknown file
 * name gives null from getFile.
 */
package iie.idriller.loadserver.server.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;
import com.cloudera.impala.idriller.interaction.ZKHandle;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeleteTest {
	private static final File MOVED = new File(TestCluster.ROOT, "delIndex");

	/**
	 * Counts delIndex entries whose names contain .lu, the moved Lucene directories.
	 */
	private static int movedLuceneDirs() {
		int count = 0;
		for (String name : MOVED.list()) {
			count += name.contains(".lu") ? 1 : 0;
		}
		return count;
	}

	/**
	 * Index data for a table lives under ROOT/data<disk>/iDriller/<dbUUID>/<tableUUID>, one tree
	 * per disk.
	 */
	private static File tableIndexDir(TableInfo table, int disk) {
		return new File(TestCluster.ROOT, "data" + disk + "/iDriller/" + table.getDbUUID() + "/" + table.getTableUUID());
	}

	@Test
	public void deletesMoveIndexDirectoriesAndDropPartitionEntries() throws Exception {
		TableInfo table = TestCluster.createIndexedTable("deldb", "t", -1);
		List<FileDescriptor> files = TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		String partition = files.get(0).getPartitionSpec();
		// delIndex is shared within the JVM, so the count is taken before the delete and compared
		// relative to it.
		int moved = movedLuceneDirs();

		assertEquals(200, TestCluster.post("/delete/partition",
				"{dbName:'deldb',tableName:'t',partitionName:'" + partition + "',indexName:'lu'}").getResponseCode());
		// Deleting one partition's lu index moves exactly one Lucene directory: that of the single
		// file in that partition.
		assertEquals(moved + 1, movedLuceneDirs());
		ZKHandle handle = TestCluster.handle();
		// The deleted partition's file keeps only bf, while the file in the other partition still
		// lists both indexes.
		assertEquals(Arrays.asList("bf"), handle.getFile(table.getDbUUID(), table.getTableUUID(), partition,
				files.get(0).getFileName()).getIndexes());
		assertEquals(2, handle.getFile(table.getDbUUID(), table.getTableUUID(), files.get(1).getPartitionSpec(),
				files.get(1).getFileName()).getIndexes().size());

		assertEquals(200, TestCluster.post("/delete/table", "{dbName:'deldb',tableName:'t'}").getResponseCode());
		assertFalse(tableIndexDir(table, 1).exists() || tableIndexDir(table, 2).exists());

		TableInfo other = TestCluster.createIndexedTable("deldb2", "t", -1);
		TestCluster.loadAndCommit(other, Arrays.asList(TestCluster.ROWS), 3, 2);
		assertEquals(200, TestCluster.post("/delete/database", "{dbName:'deldb2'}").getResponseCode());
		// A database delete removes the database's index tree on both disks and moves it into
		// delIndex under the database UUID.
		assertFalse(new File(TestCluster.ROOT, "data1/iDriller/" + other.getDbUUID()).exists()
				|| new File(TestCluster.ROOT, "data2/iDriller/" + other.getDbUUID()).exists());
		assertTrue(new File(MOVED, other.getDbUUID()).exists());

		// Each of these omits dbName, which is enough for a 404.
		assertEquals(404, TestCluster.post("/delete/table", "{tableName:'t'}").getResponseCode());
		assertEquals(404, TestCluster.post("/delete/database", "{}").getResponseCode());
		assertEquals(404, TestCluster.post("/delete/partition", "{tableName:'t',partitionName:'p'}").getResponseCode());
		assertNull(handle.getFile(table.getDbUUID(), table.getTableUUID(), partition, "none.rc"));
	}
}
