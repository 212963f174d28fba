/*
 * Watches the ZooKeeper events path and carries out each table, database, index and partition
 * event on this host against the local TableCaches and EventServer. start registers a child
 * listener, runs any event names returned by that registration through dealEventLeft, then blocks
 * until stopped. The listener and dealEventLeft both hand events to dealEvent, which drops events
 * addressed to other hosts and dispatches on the event type. Every outcome is reported as a
 * StatusMsg through eventhandler.updateLocalStatus: Running when caught, throttled progress during
 * per-partition work, Finished at the end, or Failed with the exception text. The volatile stopped
 * flag is shared by the listener callback and the wait loop in start.
 */
package iie.idriller.loadserver.server.taskmanager;

import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.event.DBEvent;
import com.cloudera.impala.idriller.event.DefaultEventHandler;
import com.cloudera.impala.idriller.event.EventBase;
import com.cloudera.impala.idriller.event.EventStatus;
import com.cloudera.impala.idriller.event.EventTest;
import com.cloudera.impala.idriller.event.EventType;
import com.cloudera.impala.idriller.event.IndexEvent;
import com.cloudera.impala.idriller.event.TableEvent;
import com.cloudera.impala.idriller.interaction.IAddRemoveListener;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.StatusMsg;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.eventinterface.EventServer;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.utils.FileUtil;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManager {
	private static final Logger LOG = LoggerFactory.getLogger(TaskManager.class);

	private TableCaches tableCaches = null;
	private ZKHandle handle = null;
	private DefaultEventHandler eventhandler = null;
	private String localHostName = "";
	private EventServer eventServer = null;
	private int updateRate = 0;
	private ServerConfiguration conf = null;
	/**
	 * Partition name handed to EventServer when a whole table or index is dropped rather than a
	 * listed set of partitions.
	 */
	private String EMPTYPARTITION = "empty";
	/**
	 * Volatile so that a stop() made on another thread is seen by both the wait loop in start and
	 * the listener callback.
	 */
	private volatile boolean stopped = false;

	TaskManager(ZkConfiguration zkConfiguration) {
		handle = ZKHandlerFactory.getZKHandler(false);
		tableCaches = TableCaches.getInstance();
		// Resolved before the event handler is built because the handler receives it and dealEvent
		// matches expected hosts against it; if the lookup fails it is empty, so events naming
		// specific hosts are skipped.
		localHostName = getLocalHostName();
		eventhandler = new DefaultEventHandler(localHostName, handle);
		eventServer = new EventServer();
		updateRate = 50;
		conf = ServerConfiguration.getInstance();
	}

	/**
	 * Returns once stopped. After the listener is registered and the backlog is handled, the
	 * thread sleeps in 3-second steps, and an interrupt stops it.
	 */
	public void start() {
		// The list returned here is treated as events already pending at registration time; they
		// are handled by dealEventLeft only after the listener is in place.
		List<String> eventLeft = handle.registerChildListener(new EventTest(), ZkConfiguration.PathDef.EVENTS,
				new IAddRemoveListener() {

					@Override
					public void added(String name) {
						// Once stopped, newly added events are ignored and no status is published
						// for them.
						if (stopped) {
							return;
						}
						EventBase eventBase = eventhandler.catched(name);
						LOG.info("=============== to deal eventName : + " + name);
						// A null result from catched means this host does not handle the event, so
						// nothing is published.
						if (eventBase == null) {
							return;
						}
						LOG.info("========= to deal eventName : " + name);

						// Running goes out before any work starts; if dealEvent then throws, the
						// Failed status published in the catch replaces it.
						catchedEventPublicRunning(name);
						try {
							dealEvent(name, eventBase);
						} catch (Exception e) {
							LOG.error("something is wrong where dealing event : " + name, e);
							catchedEventPublicFailed(name, e.toString());
						}
					}

					@Override
					public void removed(String name) {
						LOG.info("zk remove something Name : " + name);
					}
				});
		// Guards against registration returning null as well as an empty backlog.
		if (eventLeft != null && eventLeft.size() > 0) {
			dealEventLeft(eventLeft);
		}
		// Keeps the calling thread inside start; only stop() or an exception from sleep, such as
		// an interrupt, which itself calls stop(), ends the loop.
		while (!stopped) {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
				LOG.info("some wrong with the taskManger thread: " + e.toString());
				stop();
			}
		}
	}

	/**
	 * Unlike the listener path, this publishes no Running status before handling and does not
	 * check the stopped flag.
	 */
	public void dealEventLeft(List<String> eventLeft) {
		for (String eventName : eventLeft) {
			EventBase eventBase = eventhandler.catched(eventName);
			if (eventBase != null) {
				try {
					dealEvent(eventName, eventBase);
				} catch (Exception e) {
					LOG.error("something is wrong where dealing event : " + eventName, e);
					catchedEventPublicFailed(eventName, e.toString());
				}
			}
		}
	}

	/**
	 * Only the DROP_*, ALTER_TABLE and ALTER_INDEX_REBUILD cases turn an exception into a Failed
	 * status. In every other case an exception reaches the caller, which publishes it as Failed.
	 */
	public void dealEvent(String name, EventBase eventBase) {
		// A null or empty expected list means the event is for every host. For example, with
		// childs ["nodeA","nodeB"] on host nodeC, the method returns without publishing any
		// status.
		List<String> childs = eventBase.getExpectedChilds();
		LOG.info("childs : " + childs);
		// only handle events addressed to all hosts or to this host
		if (childs != null && childs.size() != 0) {
			if (!childs.contains(localHostName)) {
				return;
			}
		}

		// CREATE_PARTITION and unknown types publish no status at all; every other handled case
		// ends with publicEventStatus(name), which marks the event Finished at 1 of 1.
		switch (eventBase.getType()) {
		case CREATE_TABLE: {
			TableEvent createTableEvent = (TableEvent) eventBase;
			createTable(createTableEvent.getDbName(), createTableEvent.getTabName());
			publicEventStatus(name);
			break;
		}
		case CREATE_DB: {
			DBEvent createDbEvent = (DBEvent) eventBase;
			createDb(createDbEvent.getDbName());
			publicEventStatus(name);
			break;
		}
		case CREATE_PARTITION:
			break;
		case CREATE_INDEX: {
			IndexEvent createIndexEvent = (IndexEvent) eventBase;
			createIndex(createIndexEvent.getDbName(), createIndexEvent.getTabName(), createIndexEvent.getIndexName());
			publicEventStatus(name);
			break;
		}
		case DROP_TABLE: {
			TableEvent dropTableEvent = (TableEvent) eventBase;
			try {
				// The catch publishes Failed and breaks, so the Finished status below is reached
				// only when the drop completes.
				dropTable(name, dropTableEvent.getDbName(), dropTableEvent.getTabName());
			} catch (Exception e) {
				catchedEventPublicFailed(name, e.toString());
				break;
			}
			publicEventStatus(name);
			break;
		}
		case DROP_DB: {
			DBEvent dropDbEvent = (DBEvent) eventBase;
			try {
				dropDb(name, dropDbEvent.getDbName());
			} catch (Exception e) {
				catchedEventPublicFailed(name, e.toString());
				break;
			}
			publicEventStatus(name);
			break;

		}
		case DROP_PARTITION: {
			TableEvent dropPartitionEvent = (TableEvent) eventBase;
			try {
				dropPartition(name, dropPartitionEvent.getDbName(), dropPartitionEvent.getTabName(),
						dropPartitionEvent.getAffectedPartitionNames());
			} catch (Exception e) {
				catchedEventPublicFailed(name, e.toString());
				break;
			}
			publicEventStatus(name);
			break;
		}
		case DROP_INDEX: {
			IndexEvent dropIndexEvent = (IndexEvent) eventBase;
			try {
				dropIndex(name, dropIndexEvent.getDbName(), dropIndexEvent.getTabName(), dropIndexEvent.getIndexName(),
						dropIndexEvent.getAffectedPartitionNames());
			} catch (Exception e) {
				catchedEventPublicFailed(name, e.toString());
				break;
			}
			publicEventStatus(name);
			break;
		}
		case ALTER_TABLE: {
			TableEvent alterTableEvent = (TableEvent) eventBase;
			try {
				alterTable(alterTableEvent.getDbName(), alterTableEvent.getTabName());
			} catch (Exception e) {
				catchedEventPublicFailed(name, e.toString());
				break;
			}
			publicEventStatus(name);
			break;
		}
		case ALTER_DB: {
			DBEvent alterDbEvent = (DBEvent) eventBase;
			alterDb(alterDbEvent.getDbName());
			publicEventStatus(name);
			break;
		}
		case ALTER_INDEX_REBUILD: {
			IndexEvent alterIndexRebuildEvent = (IndexEvent) eventBase;
			try {
				alterIndexRebuild(name, alterIndexRebuildEvent.getDbName(), alterIndexRebuildEvent.getTabName(),
						alterIndexRebuildEvent.getIndexName(), alterIndexRebuildEvent.getAffectedPartitionNames());
			} catch (Exception e) {
				catchedEventPublicFailed(name, e.toString());
				break;
			}
			publicEventStatus(name);
			break;
		}
		// With no partition names given, metadataCheck scans every data partition found on disk
		// for the table.
		case METADATA_CHECK: {
			LOG.info("================= metadataCheck event !!!");
			TableEvent metadataCheckEvent = (TableEvent) eventBase;
			metadataCheck(name, metadataCheckEvent.getDbName(), metadataCheckEvent.getTabName(),
					metadataCheckEvent.getAffectedPartitionNames());
			publicEventStatus(name);
			break;
		}
		case METADATA_RECOVER: {
			LOG.info("================= metadataRecover event !!!");
			TableEvent metadataRecoverEvent = (TableEvent) eventBase;
			metadataRecover(name, metadataRecoverEvent.getDbName(), metadataRecoverEvent.getTabName(),
					metadataRecoverEvent.getAffectedPartitionNames());
			publicEventStatus(name);
			break;
		}
		case SMALLFILE_MERGE: {
			TableEvent smallfileMergeEvent = (TableEvent) eventBase;
			smallfileMerge(name, smallfileMergeEvent.getDbName(), smallfileMergeEvent.getTabName(),
					smallfileMergeEvent.getAffectedPartitionNames());
			publicEventStatus(name);
			break;
		}
		default:
			LOG.info("************** type of event is unkown");
			break;
		}
		return;
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * Returns an empty string rather than throwing when the local host cannot be resolved.
	 */
	private static String getLocalHostName() {
		String hostName;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		} catch (Exception ex) {
			hostName = "";
			LOG.info("can't get localHostName");
		}
		return hostName;
	}

	/**
	 * Throttles progress reports to every fifth item and the last one. For example, with total 12,
	 * reports go out at finish 5 (percent 5/12, about 0.417, Running), at 10, and at 12 (percent
	 * 1.0, Finished).
	 */
	private void publicEventStatus(String eventName, int finish, int total) {
		if (finish != total && finish % 5 != 0) {
			return;
		}

		StatusMsg statusMsg = new StatusMsg();
		statusMsg.setMsg(eventName);
		statusMsg.setTask_persent(getSuccRate(finish, total));
		if (finish == total) {
			statusMsg.setStatus(EventStatus.Finished);
		} else {
			statusMsg.setStatus(EventStatus.Running);
		}

		statusMsg.setTotal_elem(total);
		statusMsg.setFinished_elem(finish);
		eventhandler.updateLocalStatus(eventName, statusMsg);
	}

	/**
	 * Published as soon as an event is caught, with a completion fraction of zero.
	 */
	public void catchedEventPublicRunning(String eventName) {
		StatusMsg statusMsg = new StatusMsg();
		statusMsg.setMsg(eventName);
		statusMsg.setTask_persent(0);
		statusMsg.setStatus(EventStatus.Running);
		eventhandler.updateLocalStatus(eventName, statusMsg);
	}

	/**
	 * The exception text travels in the error field, and the completion fraction is reset to zero.
	 */
	public void catchedEventPublicFailed(String eventName, String exception) {
		StatusMsg statusMsg = new StatusMsg();
		statusMsg.setError_Msg(exception);
		statusMsg.setMsg(eventName);
		statusMsg.setTask_persent(0);
		statusMsg.setStatus(EventStatus.Failed);
		eventhandler.updateLocalStatus(eventName, statusMsg);
	}

	/**
	 * Marks the event Finished as 1 of 1 elements. For per-partition handlers, this runs after
	 * their own final progress report and overwrites its element counts.
	 */
	private void publicEventStatus(String eventName) {
		StatusMsg statusMsg = new StatusMsg();
		statusMsg.setMsg(eventName);
		statusMsg.setTask_persent(1);
		statusMsg.setStatus(EventStatus.Finished);
		statusMsg.setTotal_elem(1);
		statusMsg.setFinished_elem(1);
		eventhandler.updateLocalStatus(eventName, statusMsg);
	}

	/**
	 * The returned 1.0 is discarded by dealEvent.
	 */
	private double createTable(String dbName, String tableName) {
		tableCaches.addTable(dbName, tableName);
	LOG.info("tableInfo : " + tableCaches.getTableInfo(dbName, tableName));

		return 1.0;
	}

	/**
	 * Adds nothing to the cache; it only logs the databases currently cached.
	 */
	private double createDb(String dbName) {
	LOG.info("db : " + tableCaches.getDBsInCache().toString());
		return 1.0;
	}

	private double createIndex(String dbName, String tableName,
				   String indexName) {
		tableCaches.addIndex(dbName, tableName, indexName);
	LOG.info("indexInfo : "
				 + tableCaches.getTableInfo(dbName, tableName).getIndexs()
				 .toString());
		return 1.0;
	}

	/**
	 * Removes the table's indexes first, then its data under the empty-partition name, and only
	 * then drops it from the cache, so the index lookup still has cache entries to work from.
	 */
	private void dropTable(String eventName, String dbName, String tableName) {
		eventServer.dropIndexByTable(dbName, tableName, null);
		eventServer.dropData(dbName, tableName, EMPTYPARTITION);
		tableCaches.deleteTable(dbName, tableName);
	}

	/**
	 * Drops every index of the database through EventServer before removing the database from the
	 * cache.
	 */
	private void dropDb(String eventName, String dbName) {
		eventServer.dropIndexByDb(dbName);
		tableCaches.deleteDb(dbName);
	}

	/**
	 * An index missing from the cache returns normally, so dealEvent still publishes Finished.
	 * With no partitions, the whole index is dropped under the empty-partition name and removed
	 * from the cache. With partitions, each is dropped from last to first while the cache entry is
	 * kept, and progress is reported per partition.
	 */
	private void dropIndex(String eventName, String dbName, String tableName,
			String indexName, List<String> partitions) {
		LOG.info("drop Index " + dbName + " " + tableName + " " + indexName + " " + partitions);
		int total = 0, finish = 0;
		Index index = tableCaches.getIndexListByName(dbName, tableName,
				indexName);
		if (index == null) {
			LOG.info("============drop index : " + indexName + " is null");
			return;
		}

		if (partitions == null || partitions.size() == 0) {
			eventServer.dropIndex(dbName, tableName, index, EMPTYPARTITION);

			tableCaches.deleteIndex(dbName, tableName, indexName);

			return;
		}

		total = partitions.size();
		if (total > 0) {
			for (int i = partitions.size() - 1; i >= 0; i--) {
				eventServer.dropIndex(dbName, tableName, index,
						partitions.get(i));
				finish++;
				publicEventStatus(eventName, finish, total);
			}
		}
	}

	/**
	 * With no partition names, every data partition on disk is taken and the empty-partition data
	 * is dropped as well. Each partition, from last to first, loses its data and then each cached
	 * index's part for that partition. For example, ["a","b"] with two cached indexes gives
	 * dropData b, two index drops on b, then the same for a.
	 */
	private void dropPartition(String eventName, String dbName,
			String tableName, List<String> partitions) {
		int total = 0, finish = 0;
		boolean delEmpty = false;
		if (partitions == null || partitions.size() == 0) {
			partitions = FileUtil.getDataPartitions(dbName, tableName);
			delEmpty = true;
		}
		LOG.info("===========partitions : " + partitions.toString());

		List<Index> indexs = tableCaches.getTableInfo(dbName, tableName)
				.getIndexs();
		total = partitions.size();
		if (total > 0) {
			for (int i = partitions.size() - 1; i >= 0; i--) {
				eventServer.dropData(dbName, tableName, partitions.get(i));

				if (indexs != null && indexs.size() > 0) {
					for (Index index : indexs) {
						eventServer.dropIndex(dbName, tableName, index,
								partitions.get(i));
					}
				}
				finish++;
				publicEventStatus(eventName, finish, total);
			}
		} else {
			// Even when no partitions exist on disk, the empty-partition data is still dropped.
			delEmpty = true;
		}

		if (delEmpty) {
			eventServer.dropData(dbName, tableName, EMPTYPARTITION);
		}
	}

	private double alterTable(String dbName, String tableName) {
		tableCaches.alterTable(dbName, tableName);
		return 1.0;
	}

	private double alterDb(String dbName) {
		tableCaches.alterDb(dbName);
		return 1.0;
	}

	/**
	 * A missing index is logged and returns normally, so the event still ends as Finished. With no
	 * partition names, the whole index is dropped and rebuilt with a null partition. Otherwise
	 * each partition is dropped and then rebuilt.
	 */
	private void alterIndexRebuild(String eventName, String dbName,
			String tableName, String indexName, List<String> partitions) {
		int total = 0, finish = 0;
		Index index = tableCaches.getIndexListByName(dbName, tableName,
				indexName);
		if (index == null) {
			LOG.error("can not found the index[" + indexName + "]");
			return;
		}
	LOG.info("partitions : " + partitions);
		if (partitions == null || partitions.size() <= 0) {	
			eventServer.dropIndex(dbName, tableName, index, null);
			eventServer.indexBuild(dbName, tableName, index, null);
		} else {
			// Sorts the event's own list in place, and the loop then walks it from the highest
			// name down. For example, ["p2","p1","p3"] becomes p1, p2, p3 and is processed as p3,
			// p2, p1.
			Collections.sort(partitions);
			total = partitions.size();
			for (int i = total - 1; i >= 0; i--) {
				eventServer.dropIndex(dbName, tableName, index, partitions.get(i));
				eventServer.indexBuild(dbName, tableName, index, partitions.get(i));
				finish++;
				publicEventStatus(eventName, finish, total);
			}
		}
	}

	/**
	 * Unlike the drop handlers, partitions are processed in list order. Both return paths give
	 * 1.0, and dealEvent discards the value.
	 */
	private double metadataCheck(String eventName, String dbName,
			String tableName, List<String> partitions) {
		int total = 0, finish = 0;

		if (partitions == null || partitions.size() == 0) {
			partitions = FileUtil.getDataPartitions(dbName, tableName);
		}
		total = partitions.size();
		LOG.info("============== : partitions : " + partitions);
		if (total > 0) {
			for (String partition : partitions) {
			LOG.info("========== deal partitin : " + partition);
				eventServer.metadataCheck(dbName, tableName, partition);
				finish++;
				publicEventStatus(eventName, finish, total);
			}
			return 1.0;
		}

		return 1.0;
	}

	/**
	 * Same partition selection and progress reporting as metadataCheck, calling the recover
	 * operation on each partition instead.
	 */
	private double metadataRecover(String eventName, String dbName,
			String tableName, List<String> partitions) {
		int total = 0, finish = 0;

		if (partitions == null || partitions.size() == 0) {
			partitions = FileUtil.getDataPartitions(dbName, tableName);
		}
		total = partitions.size();
		LOG.info("============== : partitions : " + partitions);
		if (total > 0) {
			for (String partition : partitions) {
				eventServer.metadataRecover(dbName, tableName, partition);
				finish++;
				publicEventStatus(eventName, finish, total);
			}
			return 1.0;
		}

		return 1.0;
	}

	/**
	 * Falls back to all data partitions on disk when none are named, and merges each one in list
	 * order with throttled progress.
	 */
	private double smallfileMerge(String eventName, String dbName,
			String tableName, List<String> partitions) {
		int total = 0, finish = 0;

		if (partitions == null || partitions.size() == 0) {
			partitions = FileUtil.getDataPartitions(dbName, tableName);
		}
		total = partitions.size();
		if (total > 0) {
			for (String partition : partitions) {
				eventServer.smallfileMerge(dbName, tableName, partition);
				finish++;
				publicEventStatus(eventName, finish, total);
			}
			return 1.0;
		}

		return 1.0;
	}

	/**
	 * A zero total counts as fully complete rather than dividing by zero.
	 */
	private double getSuccRate(int finish, int total) {
		if (total != 0) {
			return (double) finish / total;
		}
		return 1.0;
	}
}
