/*
 * Fills a MultiFilter over columns 0 and 2 with 50 rows, stores it and loads it back with loadAll.
 * It checks that every added value is found, that two absent values are not, and that a column
 * without a filter always answers true. It then checks that a filter file cut to its first 10
 * bytes loads as null.
 */
package iie.idriller.loadserver.server.indexmanager.bloomfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.fs.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiFilterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aStoredFilterLoadsBackWithTheSameBits() throws Exception {
		String store = new File(folder.getRoot(), "f.bf").getPath();
		// Filters columns 0 and 2 only; each is sized for 100 values at a 0.01 false-positive
		// rate, and 50 values are added.
		MultiFilter filter = new MultiFilter(Arrays.asList(0, 2), store, 100, 0.01);
		for (int i = 0; i < 50; i++) {
			filter.add(new String[] { "id" + i, "unused", "name" + i });
		}
		// store writes one file per filtered column inside the store directory, named by column
		// index, so column 0's is 0.bat.
		filter.store();
		filter.close();

		MultiFilter loaded = MultiFilter.loadAll(Arrays.asList(store));
		for (int i = 0; i < 50; i++) {
			// Columns are addressed by their index as a string; a Bloom filter has no false
			// negatives, so every added value must be found.
			assertTrue(loaded.contains("0", "id" + i));
			assertTrue(loaded.contains("2", "name" + i));
		}
		assertFalse(loaded.contains("0", "name1"));
		assertFalse(loaded.contains("2", "absent"));
		// a column without a filter cannot be ruled out
		assertTrue(loaded.contains("1", "anything"));

		// a truncated filter file loads as no filter
		File cut = folder.newFile("cut.bat");
		// Keeps only the first 10 bytes of column 0's stored filter.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(new File(store, "0.bat").toPath()), 10));
		assertNull(NewSimpleBloomFilter.load(new Path(cut.getPath())));
	}
}
