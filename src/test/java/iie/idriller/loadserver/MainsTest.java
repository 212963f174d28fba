/*
 * Runs the main methods of HashUtil and MdssTermQueryParser in child JVMs and checks what they
 * print. It then runs TableCaches.main inside this JVM once the agent is up and checks that the
 * cache lists the default database.
 */
package iie.idriller.loadserver;

import static org.junit.Assert.assertTrue;

import iie.idriller.loadserver.server.indexmanager.MdssTermQueryParser;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.utils.HashUtil;

import java.io.File;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class MainsTest {

	/**
	 * Starts the class in a fresh JVM with the current java.home and this JVM's classpath and log
	 * settings. Stderr is merged into stdout, and the output is read to its end before waitFor, so
	 * the child cannot block on a full output pipe.
	 */
	private static String run(Class<?> main) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dlog4j.configuration=file:conf/log4j.properties", "-Dlog.file=target/mains.log", "-cp",
				System.getProperty("java.class.path"), main.getName()).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), "UTF-8");
		process.waitFor();
		return output;
	}

	@Test
	public void theSmallMainsRunAndPrint() throws Exception {
		// The (?s) flag lets the dot match line breaks, so log lines may come first as long as the
		// trimmed output ends in a run of digits.
		assertTrue(run(HashUtil.class).trim().matches("(?s).*\\n?\\d+$"));
		assertTrue(run(MdssTermQueryParser.class).contains("TermQuery | null | CONTENT:A"));
		TestCluster.agent();
		// TableCaches.main runs in this JVM only after agent(), so ZooKeeper and the agent are
		// already up when it reads them.
		TableCaches.main(new String[0]);
		assertTrue(TableCaches.getInstance().getDBsInCache().contains("default"));
	}
}
