/*
 * Creates conndb.t and reads /loadServer/connection: the settings map must show the HTTP and
 * ZooKeeper ports and no monitor database account, and the table's fields must appear in column
 * order. It checks /loadServer/showTable returns the same data indented. The second test checks
 * that printAll masks the password and that init falls back to 5000 when the client cache time is
 * missing. It restores the shared ServerConfiguration afterwards.
 */
package iie.idriller.loadserver.server.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.conf.ServerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ConnectionTest {

	@Test
	public void connectionGivesSettingsAndTableFieldsAndShowTableIndentsTheCache() throws Exception {
		TestCluster.createTable("{db:'conndb',table:'t',columns:[{name:'a',type:'STRING'},{name:'b',type:'BIGINT'}]}");
		JsonObject info = new JsonParser().parse(IOUtils.toString(
				new URL("http://" + TestCluster.HOST_PORT + "/loadServer/connection"), "UTF-8")).getAsJsonObject();
		JsonObject conf = info.getAsJsonObject("confMap");
		// Ports come back as strings in confMap.
		assertEquals("15140", conf.get("httpPort").getAsString());
		assertEquals("12181", conf.get("zkPort").getAsString());
		// the monitor database account stays on the server
		assertFalse(conf.has("pwd") || conf.has("url") || conf.has("userName"));
		// Table entries are keyed by db#table, and fields keep column order, so index 1 is column
		// b.
		JsonArray fields = info.getAsJsonObject("tableInfo").getAsJsonObject("conndb#t").getAsJsonArray("fields");
		assertEquals(2, fields.size());
		assertEquals("b", fields.get(1).getAsJsonObject().get("fieldName").getAsString());
		// Column types appear with a TYPE_ prefix.
		assertEquals("TYPE_BIGINT", fields.get(1).getAsJsonObject().get("type").getAsString());

		String show = IOUtils.toString(new URL("http://" + TestCluster.HOST_PORT + "/loadServer/showTable"), "UTF-8");
		// showTable indents with two spaces, so the output starts with a brace, a newline and two
		// spaces before the first key.
		assertTrue(show.startsWith("{\n  \"confMap\""));
		assertTrue(show.contains("\"tableName\": \"t\""));
	}

	@Test
	public void printAllMasksThePasswordAndAMissingBufferTimeDefaults() throws Exception {
		TestCluster.agent();
		ServerConfiguration conf = ServerConfiguration.getInstance();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured into a buffer and System.out is restored in finally, so later tests
		// still print normally.
		System.setOut(new PrintStream(printed, true));
		try {
			conf.printAll();
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains(ServerConfiguration.DB_PASSWORD + "=******"));

		// _properties is private, so it is reached by reflection to remove one key and have init
		// run without it.
		java.lang.reflect.Field field = ServerConfiguration.class.getDeclaredField("_properties");
		field.setAccessible(true);
		Properties properties = (Properties) field.get(conf);
		String time = (String) properties.remove(ServerConfiguration.CLIENT_CACHE_DATA_TIME);
		try {
			conf.init();
			assertEquals(5000, conf.getValue(ServerConfiguration.CLIENT_CACHE_DATA_TIME));
		} finally {
			// Puts the value back and runs init again, so the JVM-wide ServerConfiguration is left
			// as the agent read it.
			properties.setProperty(ServerConfiguration.CLIENT_CACHE_DATA_TIME, time);
			conf.init();
		}
	}
}
