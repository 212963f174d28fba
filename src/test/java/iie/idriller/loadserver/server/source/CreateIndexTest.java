/*
 * Posts /index/create for readdb.t's lu index and checks that the Lucene index it writes holds 9
 * documents. The index is written to a fixed directory outside ROOT, so the directory is deleted
 * first and the count reflects only this request.
 */
package iie.idriller.loadserver.server.source;

import static org.junit.Assert.assertEquals;

import iie.idriller.loadserver.TestCluster;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Test;

public class CreateIndexTest {

	@Test
	public void createIndexWritesItsFixedRowsAtItsFixedPath() throws Exception {
		TestCluster.loadedTable();
		File index = new File("/home/exampleuser/index");
		FileUtils.deleteDirectory(index);
		TestCluster.post("/index/create", "{i:'lu',t:'t',d:'readdb'}");
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(index.getPath())))) {
			assertEquals(9, reader.numDocs());
		}
	}
}
