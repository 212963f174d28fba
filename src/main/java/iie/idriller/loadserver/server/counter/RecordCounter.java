/*
 * Counts loaded records per database and table and, once a minute, writes each non-zero count with
 * its time window to a monitoring database through MonitorClient. configure() must run before
 * start(): it reads the connection settings, creates the counter map and the client, and looks up
 * the host name and IP. start() connects, then schedules a daemon timer. Loader threads feed the
 * counters through addAndGet or set while the timer drains them. When a put fails, the timer
 * restores that count and marks the connection for a retry on the next tick.
 */
package iie.idriller.loadserver.server.counter;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.utils.NetUtil;
import iie.idriller.tools.monitor.MonitorClient;

import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordCounter {
	private static final Logger LOG = LoggerFactory
			.getLogger(RecordCounter.class);

	/**
	 * Keys are dbName + "#" + tableName, built the same way by get, set and addAndGet and split
	 * apart again by the timer.
	 */
	private ConcurrentMap<String, AtomicLong> counterMap = null;
	private static final String SPLIT = "#";
	/**
	 * Start of the current reporting window in milliseconds: set by start() and moved forward by
	 * each completed tick.
	 */
	private long startTime;
	private MonitorClient monitorClient = null;
	/**
	 * Tells the timer whether it must call connectForLoad before putting data.
	 */
	private boolean isConnect = false;
	private String hostName = "";
	private String hostIP = "";
	private String role = "server";//load server
	private String url = "";
	private String user = "";
	private String password = "";

	public void configure() {
		ServerConfiguration serverConfiguration = ServerConfiguration
				.getInstance();
		url = (String) serverConfiguration.getValue(ServerConfiguration.DB_LOCATION);
		user = (String) serverConfiguration.getValue(ServerConfiguration.DB_USER);
		password = (String) serverConfiguration.getValue(ServerConfiguration.DB_PASSWORD);
		if (counterMap == null) {
			counterMap = new ConcurrentHashMap<String, AtomicLong>();
		}
		monitorClient = new MonitorClient();
		try {
			hostName = NetUtil.getHostName();
			hostIP = NetUtil.getIpStr();
		} catch (UnknownHostException e) {
			LOG.error("Get HostInfo failed!", e);
		}
	}

	public void start() {
		startTime = System.currentTimeMillis();
		try {
			monitorClient.connectForLoad(url, user, password);
			isConnect = true;
		} catch (SQLException e) {
			LOG.error("Init MonitorClient failed!", e);
			isConnect = false;
		}
		// The daemon timer does not keep the JVM alive; its first run comes 60000 ms after start()
		// and it repeats every 60000 ms.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				if (!isConnect) {
					try {
						monitorClient.connectForLoad(url, user, password);
						isConnect = true;
					} catch (SQLException e) {
						LOG.error("Init MonitorClient failed!", e);
						isConnect = false;
						// Leaving the tick early drains no counter and keeps startTime, so the
						// next successful tick reports both minutes' counts in one window.
						return;
					}
				}
				long endTime = System.currentTimeMillis();
				Iterator<Map.Entry<String, AtomicLong>> iterator = counterMap
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, AtomicLong> entry = iterator.next();
					String key = entry.getKey();
					// getAndSet(0) takes the count and zeroes it in one atomic step, so increments
					// made during the report land in the next window.
					long recordNum = entry.getValue().getAndSet(0);
					// A key with no records since the last tick is dropped; a later addAndGet
					// creates it again through putIfAbsent.
					if (recordNum <= 0) {
						iterator.remove();
						continue;
					}
					// The byte size is estimated at 100 per record; for example, 250 records give
					// 25000.
					long size = recordNum * 100L;
					String dbName = key.split(SPLIT)[0];
					String tableName = key.split(SPLIT)[1];
					try {
						monitorClient.putData(hostName, hostIP, dbName,
								tableName, startTime, endTime, recordNum, size,
								role);
						String info = String
								.format("Insert Statistical information to MySQL "
										+ "success! data[hostName:%s,hostIP:%s,dbName:%s,"
										+ "tableName:%s,startTime:%d,endTime:%d,recordNum:%d,size:%d,role:%s]",
										hostName, hostIP, dbName, tableName,
										startTime, endTime, recordNum,
										size, role);
						LOG.info(info);
					} catch (Exception e) {
						String info = String
								.format("Insert Statistical information to MySQL "
										+ "failed! data[hostName:%s,hostIP:%s,dbName:%s,"
										+ "tableName:%s,startTime:%d,endTime:%d,"
										+ "recordNum:%d,size:%d,role:%s]",
										hostName, hostIP, dbName, tableName,
										startTime, endTime, recordNum,
										size, role);
						LOG.error(info, e);
						// The count goes back to its key and the connection is made again on the
						// next tick.
						entry.getValue().addAndGet(recordNum);
						isConnect = false;
					}
				}
				// The next window starts where this one ended; counts of a failed put go out with
				// it.
				startTime = endTime;
			}
		}, 60000, 60000);
	}

	public void stop() {

	}

	/**
	 * Returns 0 for a key that has never been counted or was dropped by the timer.
	 */
	public long get(String dbName, String tableName) {
		String key = dbName + SPLIT + tableName;
		AtomicLong atomicLong = counterMap.get(key);
		if (atomicLong == null) {
			return 0;
		} else {
			return atomicLong.get();
		}
	}

	/**
	 * Replaces the count, creating the counter when the key is absent.
	 */
	public void set(String dbName, String tableName, long value) {
		String key = dbName + SPLIT + tableName;
		AtomicLong atomicLong = counterMap.get(key);
		if (atomicLong == null) {
			counterMap.put(key, new AtomicLong(value));
		} else {
			atomicLong.set(value);
		}
	}

	public long addAndGet(String dbName, String tableName, long value) {
		String key = dbName + SPLIT + tableName;
		// When the key is absent, the new counter already holds value, so value is the result:
		// adding 5 to an absent key gives 5, and then adding 3 gives 8.
		AtomicLong atomicLong = counterMap.putIfAbsent(key, new AtomicLong(value));
		if (atomicLong == null) {
			return value;
		} else {
			return atomicLong.addAndGet(value);
		}
	}
}
