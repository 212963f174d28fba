/*
 * Loads ROWS into a table with ttl 1, waits past its lifetime, and runs DataLifeExecutor once
 * directly. It then checks that ZooKeeper lists no files and that each file's RC file, binary side
 * file, bloom filter and Lucene directories on both disks are gone. It also checks that delIndex
 * holds exactly one new entry per file while an entry already there has been removed.
 */
package iie.idriller.loadserver.server.index.datalife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataLifeTest {

	@Test
	public void filesPastTheTtlAreUnpublishedAndDeletedWithTheirSideFiles() throws Exception {
		// a _ttl of 1 keeps files for 10 s
		TableInfo table = TestCluster.createIndexedTable("lifedb", "t", 1);
		List<FileDescriptor> files = TestCluster.loadAndCommit(table, Arrays.asList(TestCluster.ROWS), 3, 2);
		// An entry placed in delIndex before the run; the run must remove it.
		File moved = new File(TestCluster.ROOT, "delIndex/left-over");
		moved.mkdirs();
		// 11 s is one second past the ten-second lifetime the table's ttl gives.
		Thread.sleep(11000);

		// Called in the test thread instead of waiting for a schedule, so the checks below see one
		// finished run.
		new DataLifeExecutor().execute();
		assertTrue(TestCluster.handle().getFilesByTable(table.getDbUUID(), table.getTableUUID()).isEmpty());
		for (FileDescriptor file : files) {
			String partition = file.getPartitionSpec();
			assertFalse(new File(FileUtil.getRCFilePath("lifedb", "t", partition, file.getFileName())
					.replace("file:", "")).exists());
			assertFalse(new File(FileUtil.getBinaryPath("lifedb", "t", partition, file.getFileName())).exists());
			assertFalse(new File(FileUtil.getBFPath("lifedb", "t", "bf", partition, file.getFileName())).exists());
			// Both disks are checked because the file's disk id is not looked up here.
			for (int disk = 1; disk <= 2; disk++) {
				assertFalse(new File(FileUtil.getLucenePath(disk, "lifedb", "t", "lu", partition, file.getFileName()))
						.exists());
			}
		}
		// each file's Lucene directory waits in delIndex for the next run; what an earlier run moved is gone
		List<String> waiting = Arrays.asList(new File(TestCluster.ROOT, "delIndex").list());
		// One entry per expired file: for example, the two files ROWS makes leave exactly two
		// entries, with left-over gone.
		assertEquals(files.size(), waiting.size());
		assertFalse(waiting.contains("left-over"));
	}
}
