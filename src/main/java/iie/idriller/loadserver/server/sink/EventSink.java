/*
 * Flume sink that takes one event per transaction from its channel and routes it by the database,
 * table and code headers: a commit code flushes that table's buffered partition data, and any
 * other code has its Avro body decoded into string rows, handed to DataPartition and added to
 * RecordCounter. The calls must run in order: configure, then start, then process. configure
 * creates the counter. start loads the table cache, builds the partition writer, launches the
 * background threads and finally starts the counter. stop shuts the same pieces down again.
 */
package iie.idriller.loadserver.server.sink;

import com.google.common.collect.Lists;

import iie.idriller.loadserver.constant.IDrillerCore;
import iie.idriller.loadserver.constant.IDrillerDefault;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.counter.RecordCounter;
import iie.idriller.loadserver.server.datanodemanager.DatanodeManager;
import iie.idriller.loadserver.server.dataoperator.DataPartition;
import iie.idriller.loadserver.server.filemanager.FileMerge;
import iie.idriller.loadserver.server.filemanager.FileScanner;
import iie.idriller.loadserver.server.index.datalife.DataLifeThread;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.server.taskmanager.TaskManagerThread;
import iie.idriller.loadserver.utils.AvroUtil;
import iie.idriller.loadserver.utils.DataUtil;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.flume.Channel;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.sink.AbstractSink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EventSink of idriller load server
 * 读取channel中的实时数据并进行处理；可选地启动文件扫描线程处理批量数据
 */
public class EventSink extends AbstractSink implements Configurable {
	private static final Logger logger = LoggerFactory.getLogger(EventSink.class);
	private TableCaches tableCaches = null;
	private DataPartition dataPartition = null;
	private RecordCounter recordCounter = null;
	private FileMerge fileMerge = null;
	/**
	 * Running total returned by the counter for whichever table was written last; it is
	 * overwritten on every event and only feeds the log line.
	 */
	private long size = 0l;
	private DataLifeThread datalifeThread = null;
	/**
	 * Kept as a field so stop can interrupt the task manager thread started in start.
	 */
	private Thread taskmanager = null;

	@Override
	public Status process() throws EventDeliveryException {
		Channel channel = getChannel();
		// Each call handles at most one event, inside its own begin/commit-or-rollback/close
		// cycle.
		Transaction transaction = channel.getTransaction();
		transaction.begin();
		try {
			Event event = channel.take();
			// Empty channel: the empty transaction is committed and BACKOFF tells the sink runner
			// to wait before polling again.
			if (event == null) {
				transaction.commit();
				return Status.BACKOFF;
			}
			// get db table name
			String dbName = event.getHeaders().get(IDrillerDefault.EVENT_DATABASE_NAME);
			String tblName = event.getHeaders().get(IDrillerDefault.EVENT_TABLE_NAME);
			String event_code = event.getHeaders().get(IDrillerDefault.EVENT_CORE_NAME);
			// A malformed event is committed, not rolled back, so it leaves the channel; a
			// rollback would put it back and it would fail the same check on every retry.
			if (dbName == null || tblName == null || event_code == null || !event_code.matches("\\d+")) {
				logger.error("DbName, TblName or event code is missing: " + dbName + "@" + tblName + "@" + event_code);
				transaction.commit();
				return Status.BACKOFF;
			}
			// The digit check does not bound the value, so "99999999999" passes it but parseInt
			// throws; the outer handler then rolls the event back.
			int code = Integer.parseInt(event_code);

			TableInfo table = tableCaches.getTableInfo(dbName, tblName);
			// An event for a table missing from the cache is logged and dropped by committing.
			if (table == null) {
				logger.error("Not found table");
				transaction.commit();
				return Status.BACKOFF;
			}

			// A commit-code event carries no rows and only flushes the data already buffered for
			// this table.
			if (code == IDrillerCore.COMMIT_DATA_CORE) {// flush command 
				dataPartition.flush(dbName, tblName);
				transaction.commit();
				return Status.READY;
			}

			// The body is an Avro array of records for this table's fields; each decoded element
			// is one row, given as a list of field values.
			Schema arraySchema = AvroUtil.getArraySchema(tableCaches.getTableInfo(dbName, tblName).getFields(), tblName);
			List<List<Object>> objects = AvroUtil.deserialize(event.getBody(), arraySchema);
			List<String[]> records = Lists.newArrayList();
			// A null or empty decode leaves records empty, so putData still runs and the counter
			// adds 0.
			if (objects != null && objects.size() > 0) {
				for (int i = 0; i < objects.size(); i++) {
					String[] record = DataUtil.objectList2StringArray(objects.get(i), tableCaches.getTableInfo(dbName, tblName));
					records.add(record);
				}
			}

			int rNum = records.size();
			// write data to the partitions
			dataPartition.putData(dbName, tblName, records);
			// counter the record number
			size = recordCounter.addAndGet(dbName, tblName, rNum);
			logger.info(dbName + "." + tblName + " size>>>>>>>>>>>>>>>>>>>>>>>>>>>" + size);
			transaction.commit();
			return Status.READY;

		} catch (Exception e) {
			logger.error("process cause error: ", e);
			transaction.rollback();
			return Status.BACKOFF;
		} finally {
			// Reached on every path, including the early returns, so each transaction is always
			// closed.
			transaction.close();
		}
	}

	@Override
	public void configure(Context context) {
		// The counter is created here so that it already exists when start calls
		// recordCounter.start.
		recordCounter = new RecordCounter();
		recordCounter.configure();
	}

	@Override
	public synchronized void start() {
		tableCaches = TableCaches.getInstance();
		ServerConfiguration serverConfiguration = ServerConfiguration.getInstance();
		datalifeThread = new DataLifeThread();
        TaskManagerThread taskManagerThread = new TaskManagerThread();
		// Any startup failure ends the JVM with status -1, so the sink never runs
		// half-initialised.
		try {
			// initialize the data partition
			dataPartition = new DataPartition(serverConfiguration);
			//	start data life thread
			Thread datalife = new Thread(datalifeThread);
			datalife.start();

			// register this datanode
			DatanodeManager datanodeManager = DatanodeManager.getInstance();
			datanodeManager.register();
			//start task manager thread
			taskmanager = new Thread(taskManagerThread);
			taskmanager.start();
			// datanode的内部merge开关
			if((Integer) serverConfiguration.getValue(ServerConfiguration.REALTIME_MERGE_ON) == 1){
				fileMerge = FileMerge.getInstance(serverConfiguration);
			}
			// 批量数据导入的开关，启动一个扫描线程
			if((Integer) serverConfiguration.getValue(ServerConfiguration.FILE_SCAN_ON) == 1){
				FileScanner fileScanner = new FileScanner(tableCaches);
				fileScanner.start();
			}
		} catch (Exception e) {
			logger.error("init loadServer failed!", e);
			// something go wrong，we must exit
			System.exit(-1);
		}
		// start counter thread
		recordCounter.start();
		super.start();
	}

	@Override
	public synchronized void stop() {
		dataPartition.stop();
		// fileMerge is null when the realtime-merge flag was off.
		if(fileMerge != null)
			fileMerge.stop();
		recordCounter.stop();
		datalifeThread.close();
		taskmanager.interrupt();
		super.stop();
	}

}
