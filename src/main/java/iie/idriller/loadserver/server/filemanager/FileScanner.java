/*
 * Gathers every table the metadata cache knows of, scans each one concurrently with its own
 * FileScanTask, and blocks until all scans end. The cache is a two-level map from database name to
 * table name to TableInfo, which run flattens into one list, skipping null or empty inner maps and
 * null entries. The ZooKeeper handle, configuration, file-info cache and index builder come from
 * the constructor and are handed to every task. With no tables it logs a warning and returns
 * before creating any pool.
 */
package iie.idriller.loadserver.server.filemanager;

import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.indexmanager.IndexBuilder;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileScanner extends Thread {
	/**
	 * 日志记录器
	 */
	final protected static Logger LOG = LoggerFactory.getLogger(FileScanner.class);
	/**
	 * 表元数据缓存
	 */
	private TableCaches tableCaches = null;
	private ZKHandle zkHandle;

	/**
	 * 引用索引创建线程
	 */
	private IndexBuilder indexBuilder;
	/**
	 * 引用文件信息
	 */
	private FileInfoCache fileInfoCache;
	/**
	 * 线程池
	 */
	private ExecutorService executorService;
	private ServerConfiguration serverConfiguration;

	/**
	 * The ZooKeeper handle is requested with the argument false, and the other shared objects come
	 * from their getInstance singletons.
	 */
	public FileScanner(TableCaches tableCaches) throws UnknownHostException {
		this.tableCaches = tableCaches;
		zkHandle = ZKHandlerFactory.getZKHandler(false);
		indexBuilder = IndexBuilder.getInstance();
		fileInfoCache = FileInfoCache.getInstance();
		serverConfiguration = ServerConfiguration.getInstance();
	}

	@Override
	public void run() {
		LOG.info("FileScanner Thread Start.......");
		List<TableInfo> tableInfos = Lists.newArrayList();
		Map<String, HashMap<String, TableInfo>> tableMaps = tableCaches.getTableMap();
		for (String db : tableMaps.keySet()) {
			HashMap<String, TableInfo> tMap = tableMaps.get(db);
			if (tMap != null && tMap.size() > 0) {
				for (String table : tMap.keySet()) {
					TableInfo tableInfo = tMap.get(table);
					if (tableInfo != null) {
						tableInfos.add(tableInfo);
					}
				}
			}
		}
		// Returning early also matters because Executors.newFixedThreadPool throws
		// IllegalArgumentException when asked for zero threads.
		if (tableInfos.size() <= 0) {
			LOG.warn("No tables exist,check tableCaches:" + tableMaps);
			return;
		}
		LOG.info("SMALLFILE SCAN START,TABLE TOTAL:" + tableInfos.size());
		// One thread per table, so every table is scanned at once; for example, 3 databases with 2
		// tables each give 6 threads.
		executorService = Executors.newFixedThreadPool(tableInfos.size());
		for (TableInfo tableInfo : tableInfos) {
			executorService
					.execute(new FileScanTask(serverConfiguration, tableInfo, fileInfoCache, indexBuilder, zkHandle, System.currentTimeMillis()));
		}
		// shutdown accepts no new tasks but lets those already submitted finish; the loop below
		// repeats until isTerminated is true, so the success line is logged only after every scan
		// has ended.
		executorService.shutdown();
		while (!executorService.isTerminated()) {
			;
		}
		LOG.info("Small File scan success.");
	}
}
