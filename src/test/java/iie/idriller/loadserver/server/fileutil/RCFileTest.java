/*
 * Writes three rows to an RC file without a TableInfo, then reads them back whole with
 * RCFileReaderByRow and by chosen columns with RCFileReaderByCols. It checks that a literal \N, an
 * empty string and a non-ASCII value survive unchanged.
 */
package iie.idriller.loadserver.server.fileutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RCFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writtenRowsReadBackByRowsAndByColumns() throws Exception {
		Path path = new Path(new File(folder.getRoot(), "a.rc").getPath());
		// Covers a literal \N, an empty field and a non-ASCII character.
		String[][] rows = { { "1", "\\N", "héllo" }, { "2", "x", "" }, { "3", "y", "z" } };
		RCFileWriter writer = new RCFileWriter(null, path, new Configuration());
		for (String[] row : rows) {
			writer.append(row);
		}
		writer.close();

		// read returns one String[] per row in write order and null once the file is exhausted.
		RCFileReaderByRow byRow = new RCFileReaderByRow(null, path, new Configuration(), null);
		for (String[] row : rows) {
			assertArrayEquals(row, byRow.read());
		}
		assertNull(byRow.read());
		byRow.close();

		// Columns are asked for as 2 then 0, and each batch holds one array per requested column
		// in that order: batch.get(0) is column 2 and batch.get(1) is column 0.
		RCFileReaderByCols byCols = new RCFileReaderByCols(null, path, new Configuration(), Arrays.asList(2, 0));
		List<String> third = new ArrayList<String>();
		List<String> first = new ArrayList<String>();
		List<String[]> batch;
		// A file may be returned in several batches, so values are appended across batches until
		// read returns null.
		while ((batch = byCols.read()) != null) {
			assertEquals(2, batch.size());
			third.addAll(Arrays.asList(batch.get(0)));
			first.addAll(Arrays.asList(batch.get(1)));
		}
		byCols.close();
		assertEquals(Arrays.asList("héllo", "", "z"), third);
		assertEquals(Arrays.asList("1", "2", "3"), first);
	}
}
