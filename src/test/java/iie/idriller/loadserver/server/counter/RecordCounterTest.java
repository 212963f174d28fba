/*
 * Checks that rows the agent loads are summed into the monitor database's load_monitor table, role
 * server, for their db and table. It also checks the count keeps growing after every other
 * connection of the monitor user is killed. TABLE carries the start time, so the sums cover only
 * this run.
 */
package iie.idriller.loadserver.server.counter;

import static org.junit.Assert.assertEquals;

import iie.idriller.loadserver.TestCluster;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class RecordCounterTest {

	// the monitor table outlives test runs, so each run counts a table of its own
	private static final String TABLE = "t" + System.currentTimeMillis();

	/**
	 * SUM over no matching rows gives SQL NULL, which getLong returns as 0, so the await below
	 * keeps polling until the counter has written.
	 */
	private static long counted() throws Exception {
		ServerConfiguration conf = ServerConfiguration.getInstance();
		try (Connection connection = DriverManager.getConnection(conf.getDBLocation(), conf.getDBUser(),
				conf.getDBPassword());
				PreparedStatement query = connection.prepareStatement(
						"SELECT SUM(record_num) FROM load_monitor WHERE db_name = ? AND table_name = ? AND role = ?")) {
			query.setString(1, "countdb");
			query.setString(2, TABLE);
			query.setString(3, "server");
			try (ResultSet result = query.executeQuery()) {
				result.next();
				return result.getLong(1);
			}
		}
	}

	@Test
	public void loadedRecordsAreCountedIntoTheMonitorTable() throws Exception {
		TableInfo table = TestCluster.createTable("{db:'countdb',table:'" + TABLE + "',columns:[{name:'a',type:'STRING'}]}");
		TestCluster.loadAndCommit(table, Arrays.asList(new String[] { "x" }, new String[] { "y" }, new String[] { "z" }),
				3, 0);
		// the counter writes every 60 s
		TestCluster.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return counted() > 0;
			}
		});
		// Exactly 3 means each of the three loaded rows is counted once.
		assertEquals(3, counted());

		// a lost monitor connection keeps the count and is made again
		ServerConfiguration conf = ServerConfiguration.getInstance();
		try (Connection connection = DriverManager.getConnection(conf.getDBLocation(), conf.getDBUser(),
				conf.getDBPassword());
				PreparedStatement query = connection.prepareStatement("SELECT ID FROM information_schema.PROCESSLIST"
						+ " WHERE USER = ? AND ID <> CONNECTION_ID()");
				PreparedStatement kill = connection.prepareStatement("KILL ?")) {
			query.setString(1, conf.getDBUser());
			try (ResultSet result = query.executeQuery()) {
				while (result.next()) {
					kill.setLong(1, result.getLong(1));
					kill.execute();
				}
			}
		}
		// expectedRows is 5 because loadAndCommit counts the whole table: the 3 earlier rows plus
		// these 2.
		TestCluster.loadAndCommit(table, Arrays.asList(new String[] { "v" }, new String[] { "w" }), 5, 0);
		TestCluster.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reaching 5, not just staying at 3, shows the counter wrote again over a new
				// connection and added to the earlier total.
				return counted() == 5;
			}
		});
	}
}
