/*
 * Routes record batches to DataProcesser threads in a two-level map: db#table first, then the
 * partition string. Every access to that map is synchronized on the map itself. A flat list of the
 * same processors supports the limit on their total number. putdata first offers a batch to the
 * first processor of its partition and starts a new processor when that one declines. A daemon
 * checker, started in the constructor, wakes every minute, prunes empty entries and stops idle
 * processors. It also stops the excess over MAX_THREAD_NUM. flush, deleteRecordQueue, stop and
 * close stop the processors of one table or of all tables.
 */
package iie.idriller.loadserver.server.dataoperator;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.dataoperator.handler.DataProcesser;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 维护一个由数据缓存队列组成的二维数组 input:db,tab,pars,records
 */

public final class DataDispatch extends DataDispat {
	protected final static Logger LOG = LoggerFactory
			.getLogger(DataDispatch.class);

	/**
	 * Every processor kept here is also in dataProcessers, and each removal path below takes it
	 * out of both.
	 */
	private HashMap<String, // table
			HashMap<String, // partion 表达式
			ArrayList<DataProcesser>>> partition2DataP = new HashMap<String, HashMap<String, ArrayList<DataProcesser>>>();

	private TableCaches tabs;

	private ServerConfiguration serverConfiguration;

	private DataPartition dP;

	private ArrayList<DataProcesser> dataProcessers = new ArrayList<DataProcesser>();

	/**
	 * Replaced in the constructor by MAX_THREAD_NUM; the checker compares the processor count with
	 * it.
	 */
	private int maxsupportedSize = 256;

	private int par_max_file;

	private final static String SPLIT = "#";

	private int threadCount = 0;

	public DataDispatch(ServerConfiguration serverConfiguration,
			DataPartition dataPartition) throws InterruptedException,
			IOException {

		this.serverConfiguration = serverConfiguration;

		this.tabs = TableCaches.getInstance();
		this.dP = dataPartition;

		// The checker runs for the life of the process and, as a daemon thread, does not block JVM
		// exit.
		CheckDataProcessers checkDataProcessers = new CheckDataProcessers();
		checkDataProcessers.setDaemon(true);
		checkDataProcessers.start();

		maxsupportedSize = (int) serverConfiguration
				.getValue(ServerConfiguration.MAX_THREAD_NUM);

	}

	/**
	 * @description 将records 放入相应的dbname/tablename/partition 缓存队列。
	 */
	public void putdata(String dbName, String table, String partitions,
			ArrayList<String[]> rec) throws Exception {
		// Holds the same monitor as the checker, flush and stop, so routing never sees a processor
		// list while another thread changes it.
		synchronized (partition2DataP) {
			DataProcesser d = null;
			String db_table = dbName + SPLIT + table;

			if (!partition2DataP.containsKey(db_table)) {
				try {
					partition2DataP.put(db_table,
							new HashMap<String, ArrayList<DataProcesser>>());
					partition2DataP.get(db_table).put(partitions,
							new ArrayList<DataProcesser>());
					d = new DataProcesser(dbName, table, partitions,
							serverConfiguration, tabs.getTableInfo(dbName,
									table));
					d.start();
					// 启动缓存线程.
					partition2DataP.get(db_table).get(partitions).add(d);
					this.dataProcessers.add(d);
				} catch (Throwable e) {
					LOG.info("dataDispatch error : " + e);
				}
			} else {
				if (!partition2DataP.get(db_table).containsKey(partitions)) {
					partition2DataP.get(db_table).put(partitions,
							new ArrayList<DataProcesser>());
					d = new DataProcesser(dbName, table, partitions,
							serverConfiguration, tabs.getTableInfo(dbName,
									table));
					d.start();
					partition2DataP.get(db_table).get(partitions).add(d);
					this.dataProcessers.add(d);
				} else {
					ArrayList<DataProcesser> pList = partition2DataP.get(
							db_table).get(partitions);
					if (pList != null && pList.size() > 0) {
						// Only the processor at index 0 is offered the batch. When it declines, a
						// new processor is appended, so one partition can have several processors,
						// and later batches still try index 0 first.
						if (pList.get(0).offerRecords(rec, true)) {
							return;
						}
					}

					// The partition key can exist with a null list; a fresh list is put in before
					// the new processor is added.
					if (pList == null) {
						partition2DataP.get(db_table).put(partitions,
								new ArrayList<DataProcesser>());
					}
					d = new DataProcesser(dbName, table, partitions,
							serverConfiguration, tabs.getTableInfo(dbName,
									table));
					d.start();
					partition2DataP.get(db_table).get(partitions).add(d);
					this.dataProcessers.add(d);
				}
			}
			// The batch goes to the processor just started, and the result of the offer is not
			// checked here.
			d.offerRecords(rec, true);

		}
	}

	/**
	 * Must be the last call: it sets both collections to null, and every other method, the checker
	 * included, locks or reads them.
	 */
	public void close() {

		synchronized (partition2DataP) {
			Set<Map.Entry<String, HashMap<String, ArrayList<DataProcesser>>>> tables = partition2DataP
					.entrySet();

			for (Map.Entry<String, HashMap<String, ArrayList<DataProcesser>>> entry : tables) {
				Set<String> partitions = entry.getValue().keySet();

				for (String par : partitions) {
					Iterator<DataProcesser> iterator = entry.getValue()
							.get(par).iterator();
					while (iterator.hasNext()) {
						DataProcesser p = iterator.next();
						// 清除数据缓存队列.
						p.stop();
					}
				}
			}
			partition2DataP = null;
			dataProcessers = null;
		}

	}

	/**
	 * Stops every processor of the table and takes it out of both collections; removing a table
	 * that is not present changes nothing.
	 */
	public void deleteRecordQueue(String dbName, String tableName) {
		String db_table = dbName + SPLIT + tableName;

		synchronized (partition2DataP) {
			if (partition2DataP.containsKey(db_table)) {
				Set<String> partitions = this.partition2DataP.get(db_table)
						.keySet();
				for (String par : partitions) {
					Iterator<DataProcesser> iterator = this.partition2DataP.get(
							db_table).get(par).iterator();
					while (iterator.hasNext()) {
						DataProcesser p = iterator.next();
						p.stop();
						dataProcessers.remove(p);
					}
				}
			}
			this.partition2DataP.remove(db_table);
		}
	}

	public void flush(String dbName, String tablename) {
		String db_table = dbName + SPLIT + tablename;
		HashMap<String, ArrayList<DataProcesser>> partitionMap = null;
		synchronized (partition2DataP) {
			partitionMap = this.partition2DataP.get(db_table);
			// The entry is removed before its processors stop, so the next putdata for this table
			// starts new processors.
			this.partition2DataP.remove(db_table);
			if (partitionMap == null) {
				LOG.warn("FLUSH table " + dbName + "." + tablename
						+ " false.no DataProcesser exist!");
				return;
			}
			Set<String> pars = partitionMap.keySet();
			for (String par : pars) {
				ArrayList<DataProcesser> dpsArrayList = partitionMap.get(par);
				for (DataProcesser dp : dpsArrayList) {
					dp.stop();
					dataProcessers.remove(dp);
				}
			}
		}
	}

	/**
	 * Unlike close, this leaves both collections empty but usable, so putdata can start new
	 * processors afterwards.
	 */
	public void stop() {
		synchronized (partition2DataP) {

			Iterator<Map.Entry<String, HashMap<String, ArrayList<DataProcesser>>>> itr = partition2DataP
					.entrySet().iterator();
			while (itr.hasNext()) {
				String tableName = itr.next().getKey();
				Set<String> partitions = this.partition2DataP.get(tableName)
						.keySet();
				for (String par : partitions) {
					Iterator<DataProcesser> iterator = this.partition2DataP.get(
							tableName).get(par).iterator();
					while (iterator.hasNext()) {
						DataProcesser p = iterator.next();
						p.stop();
					}
				}
				itr.remove();
			}
			dataProcessers.clear();
		}
	}

	private class CheckDataProcessers extends Thread {

		/**
		 * Milliseconds between checks; also the base of the three-minute idle rule used for the
		 * processor limit.
		 */
		final int INTERVAL = 60 * 1000;
		/**
		 * A number of seconds, compared with each processor's idle seconds.
		 */
		final int time4CloseQueue;

		private CheckDataProcessers() {
			time4CloseQueue = (int) serverConfiguration
					.getValue(ServerConfiguration.SERVER_THREAD_TIMEOUT);
		}

		public void run() {
			while (true) {
				ArrayList<DataProcesser> delDPs = new ArrayList<DataProcesser>();
				// Processors are chosen under the lock, but their stop calls run after it is
				// released.
				synchronized (partition2DataP) {
					int tabs = 0;
					int dp = 0;
					int parsize = 0;
					int usedNum = 0;
					long intervalTime;
					StringBuffer sb = new StringBuffer();
					sb.append("RingBuffers Waiting Status:\n");
					Iterator<Map.Entry<String, HashMap<String, ArrayList<DataProcesser>>>> tableIterator = partition2DataP
							.entrySet().iterator();
					while (tableIterator.hasNext()) {

						Map.Entry<String, HashMap<String, ArrayList<DataProcesser>>> tabEntry = tableIterator
								.next();
						HashMap<String, ArrayList<DataProcesser>> partitions = tabEntry
								.getValue();
						if (partitions == null || partitions.size() == 0) {
							tableIterator.remove();
							continue;
						}
						tabs++;
						Iterator<Map.Entry<String, ArrayList<DataProcesser>>> partitionsIterator = partitions
								.entrySet().iterator();
						while (partitionsIterator.hasNext()) {
							Map.Entry<String, ArrayList<DataProcesser>> partitionEntry = partitionsIterator
									.next();
							ArrayList<DataProcesser> dataPros = partitionEntry
									.getValue();
							if (dataPros == null || dataPros.size() == 0) {
								partitionsIterator.remove();
								continue;
							}
							parsize++;
							Iterator<DataProcesser> dataProIterator = dataPros
									.iterator();
							while (dataProIterator.hasNext()) {
								DataProcesser p = dataProIterator.next();
								String dpString = p.getDbTable() + "/" + p.getPars() + "[" + p.getWaitingEvents() + "]";
								sb.append(dpString + " ");

								// Idle time in whole seconds rounds down: 299999 ms counts as 299
								// s and is still "used in 5min".
								intervalTime = (System.currentTimeMillis() - p
										.getLastAddRecordTime()) / 1000L;
								if (intervalTime < 5 * 60) {
									usedNum++;
								}
								// With a timeout of 600, a processor idle for 600 s is removed
								// from the list and the map now and stopped after the lock is
								// released.
								if (intervalTime >= time4CloseQueue) {
									LOG.info("DataProcesser : TABLE ["
											+ p.getDbTable() + "] PARTITION ["
											+ p.getPars()
											+ "] removed. OUT OF TIME:"
											+ intervalTime + " secs");
									delDPs.add(p);
									dataProcessers.remove(p);
									dataProIterator.remove();
									continue;
								}
								dp++;
							}
						}
					}
					try {
						// For example, with 300 processors and a limit of 256, indices 256 to 299
						// after sorting are checked. Only those idle for more than 180000 ms are
						// removed, so the count can stay above the limit.
						if (dataProcessers.size() > maxsupportedSize) {
							ArrayList<DataProcesser> delList = new ArrayList<DataProcesser>();
							Collections.sort(dataProcessers);
							for (int i = maxsupportedSize; i < dataProcessers
									.size(); i++) {
								DataProcesser d = dataProcessers.get(i);
								if (System.currentTimeMillis()
										- d.getLastAddRecordTime() > 3 * INTERVAL) {
									delDPs.add(d);
									// These processors were counted in dp during the scan, so the
									// logged total is corrected.
									dp--;
									// This can leave an empty partition list; the next pass prunes
									// it together with any table left without partitions.
									partition2DataP.get(d.getDbNameString()+SPLIT+d.getTableNameString()).get(d.getPars()).remove(d);
									delList.add(d);
								}
							}
							dataProcessers.removeAll(delList);
						}
					} catch (Exception e) {
						LOG.error("SROT DPS ERROR:",e);
					}
					
					LOG.debug(sb.toString());
					LOG.info("Current DataProcessers: TABLE[" + tabs
							+ "] PARTITION [" + parsize + "] DATAPROCESSERS ["
							+ dp + "]," + "TO DELETE[" + delDPs.size() + "],"
							+ "USED in 5min [" + usedNum + "]");

					partition2DataP.notifyAll();
				}

				for (int i = 0; i < delDPs.size(); i++) {
					delDPs.get(i).stop();
				}
				delDPs = null;
				try {
					Thread.sleep(INTERVAL);
				} catch (Exception e) {
					LOG.error("Check DPS ERROR:", e);
				}
			}

		}
	}
}
