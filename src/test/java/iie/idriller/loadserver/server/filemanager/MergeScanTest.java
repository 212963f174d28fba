/*
 * Two tests against a JVM whose settings turn merge and scan on. The setup creates scandb.t while
 * only ZooKeeper is up, writes three RC files into one partition, and publishes them without
 * indexes before starting the agent. The first test checks what the start-up scan does: the 3-row
 * file gets both indexes, and the two 1-row files stay unindexed in FileInfoCache. The second test
 * loads two small files through the sink and waits until they are replaced by one merged, indexed
 * file whose old RC files are gone.
 */
package iie.idriller.loadserver.server.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.google.gson.Gson;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.fileutil.RCFileWriter;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.FrontEndStub;

/**
 * Runs in a test JVM of its own, whose settings (src/test/merge-scan) turn merge and scan on. The
 * scanned table's files exist before the agent starts.
 */
public class MergeScanTest {
	/**
	 * One interval partition name, in the same i_86400_<start>_1 shape LoadTest builds, used both
	 * for the RC paths and for publishing.
	 */
	private static final String PARTITION = "i_86400_1796083200_1";
	private static TableInfo scanned;
	/**
	 * Filled by the setup and read by the first test.
	 */
	private static String[] names = new String[3];

	@BeforeClass
	public static void filesBeforeTheStart() throws Exception {
		TestCluster.zookeeper();
		FrontEndStub.Spec spec = new Gson().fromJson("{db:'scandb',table:'t',columns:[{name:'id',type:'INT'},"
				+ "{name:'ts',type:'TIMESTAMP'},{name:'body',type:'STRING'}],"
				+ "partitions:[{column:'ts',type:'INTERVAL',param:'86400'}],"
				+ "indexes:[{name:'lu',type:'LUCENE_INDEX',columns:['body']},"
				+ "{name:'bf',type:'BLOOMFILTER_INDEX',columns:['id']}]}", FrontEndStub.Spec.class);
		spec.location = new File(TestCluster.ROOT, "warehouse/scandb/t").getPath();
		FrontEndStub.create(spec);
		// The cached TableInfo supplies the column layout for RCFileWriter and the db and table
		// UUIDs for publishing.
		scanned = TableCaches.getInstance().getTableInfo("scandb", "t");
		// two small files of one row and a stable one of three rows, all published, none indexed
		int[] rows = { 1, 1, 3 };
		for (int f = 0; f < rows.length; f++) {
			names[f] = FileInfoCache.getNewFileName(f);
			RCFileWriter writer = new RCFileWriter(scanned,
					new Path(FileUtil.getRCFilePath("scandb", "t", PARTITION, names[f])), new Configuration());
			for (int r = 0; r < rows[f]; r++) {
				// ids are f*10+r, so file 2 holds 20, 21 and 22. Every row has the same timestamp,
				// so all rows belong in PARTITION.
				writer.append(new String[] { String.valueOf(f * 10 + r), "2026-12-01 10:00:00", "text " + r });
			}
			writer.close();
			// The metadata sets only a name and a row count, so each file is published with no
			// indexes.
			FileMetaData meta = new FileMetaData();
			meta.setName(names[f]);
			meta.setRows(rows[f]);
			TestCluster.handle().publishFile(scanned.getDbUUID(), scanned.getTableUUID(), Arrays.asList(PARTITION),
					meta);
		}
		Thread.sleep(50);
		// The agent starts only after all three files are published, so its start-up scan sees
		// them.
		TestCluster.agent();
	}

	@Test
	public void theStartScanCachesSmallFilesAndIndexesStableOnes() throws Exception {
		TestCluster.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<String> indexes = TestCluster.handle().getFile(scanned.getDbUUID(), scanned.getTableUUID(),
						PARTITION, names[2]).getIndexes();
				// Waits for both the lu and bf indexes on the 3-row file.
				return indexes != null && indexes.size() == 2;
			}
		});
		// fileCaches is keyed by db#table, then partition, then file name; the field is read
		// directly from the same package.
		Map<String, FileStatus> cached = FileInfoCache.getInstance().fileCaches.get("scandb#t").get(PARTITION);
		assertTrue(cached.keySet().containsAll(Arrays.asList(names[0], names[1])));
		assertFalse(cached.containsKey(names[2]));
		// The small files stay unindexed; only the stable one was indexed.
		assertNull(TestCluster.handle().getFile(scanned.getDbUUID(), scanned.getTableUUID(), PARTITION, names[0])
				.getIndexes());
	}

	@Test
	public void smallFilesReleasedByTheSinkAreMergedIntoOneIndexedFile() throws Exception {
		// ttl -1, as for the other read tests.
		final TableInfo table = TestCluster.createIndexedTable("mergedb", "t", -1);
		// one and two rows make exactly the stable size of three
		TestCluster.loadAndCommit(table, Arrays.asList(new String[][] { TestCluster.ROWS[0] }), 1, 2);
		final List<FileDescriptor> small = TestCluster.loadAndCommit(table,
				Arrays.asList(TestCluster.ROWS[0], TestCluster.ROWS[1]), 3, 2);
		// Two separate files: one from each commit.
		assertEquals(2, small.size());

		TestCluster.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<FileDescriptor> files = TestCluster.handle().getFilesByTable(table.getDbUUID(),
						table.getTableUUID());
				// Done when ZooKeeper lists one file holding all 3 rows with both indexes, which
				// means the merged file replaced the two small ones.
				return files.size() == 1 && files.get(0).getRows() == 3 && files.get(0).getIndexes() != null
						&& files.get(0).getIndexes().size() == 2;
			}
		});
		for (FileDescriptor file : small) {
			// The "file:" scheme prefix is stripped so java.io.File can check the local path;
			// neither small RC file may remain.
			assertFalse(new File(FileUtil.getRCFilePath("mergedb", "t", file.getPartitionSpec(), file.getFileName())
					.replace("file:", "")).exists());
		}
	}
}
