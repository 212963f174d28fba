package iie.idriller.loadserver.server.source;

import static org.junit.Assert.assertEquals;

import com.cloudera.impala.catalog.HdfsPartition.FileDescriptor;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByRow;
import iie.idriller.loadserver.utils.AvroUtil;
import iie.idriller.loadserver.utils.FileUtil;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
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
			if (file.getRows() == 2) {
				firstDay = file;
			}
		}
	}

	private static int diskId() throws Exception {
		return TestCluster.handle().getFile(table.getDbUUID(), table.getTableUUID(),
				Arrays.asList(firstDay.getPartitionSpec()), firstDay.getFileName()).getDiskid();
	}

	@Test
	public void luceneHitsComeBackAsAvroWithTheirTotal() throws Exception {
		HttpURLConnection answer = TestCluster.post("/index/lucene", "{dbName:'readdb',tableName:'t',indexName:'lu',"
				+ "partitionName:'" + firstDay.getPartitionSpec() + "',indexFileName:'" + firstDay.getFileName()
				+ "',query:'2:hello',diskId:'" + diskId() + "',fields:['0','2'],position:'0',size:'10'}");
		assertEquals(200, answer.getResponseCode());
		assertEquals("1", answer.getHeaderField("total"));
		assertEquals("3100", answer.getHeaderField("core"));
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
		String file = "partitionName:['" + firstDay.getPartitionSpec() + "'],indexFileNames:['"
				+ firstDay.getFileName() + "'],indexNames:[['bf']]";
		assertEquals("1", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:2'}"))));
		assertEquals("0", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:3'}"))));
		assertEquals("1", new String(TestCluster.body(TestCluster.post("/index/bloomfilter",
				"{dbName:'readdb',tableName:'t'," + file + ",query:'0:3 OR 0:1'}"))));
	}

	@Test
	public void aBinaryValueReadsBackByItsOffset() throws Exception {
		RCFileReaderByRow reader = new RCFileReaderByRow(null, new Path(FileUtil.getRCFilePath("readdb", "t",
				firstDay.getPartitionSpec(), firstDay.getFileName())), new Configuration(), null);
		reader.read();
		String[] reference = reader.read()[3].split("\\+");
		reader.close();
		HttpURLConnection answer = TestCluster.post("/binary/read",
				"{path:'" + reference[0] + "',offset:'" + reference[1] + "'}");
		assertEquals(200, answer.getResponseCode());
		assertEquals("GIF2", new String(TestCluster.body(answer), "ISO-8859-1"));
	}
}
