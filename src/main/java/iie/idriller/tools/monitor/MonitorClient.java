/*
 * JDBC writer of load statistics. connectForLoad opens one connection, and putData then reuses it,
 * inserting one load_monitor row per call through a new prepared statement. connectForLoad must
 * run before putData, and no method here closes the connection.
 */
package iie.idriller.tools.monitor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes load statistics into the monitor table (monitor.sql, shipped with the code).
 */
public class MonitorClient {
	private static final String INSERT_SQL = "INSERT INTO load_monitor (host_name, host_ip, db_name, table_name, "
			+ "start_time, end_time, record_num, data_size, role) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Null until connectForLoad succeeds, so putData before that throws NullPointerException.
	 */
	private Connection connection;

	public void connectForLoad(String url, String user, String password) throws SQLException {
		connection = DriverManager.getConnection(url, user, password);
	}

	/**
	 * Times are in milliseconds; one row a call.
	 */
	public void putData(String hostName, String hostIP, String dbName, String tableName, long startTime,
			long endTime, long recordNum, long size, String role) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
			statement.setString(1, hostName);
			statement.setString(2, hostIP);
			statement.setString(3, dbName);
			statement.setString(4, tableName);
			// Millisecond epoch values become SQL timestamps.
			statement.setTimestamp(5, new Timestamp(startTime));
			statement.setTimestamp(6, new Timestamp(endTime));
			statement.setLong(7, recordNum);
			statement.setLong(8, size);
			statement.setString(9, role);
			// Under JDBC's default auto-commit, each insert is committed as it runs.
			statement.executeUpdate();
		}
	}
}
