/*
 * Keeps process-wide caches of open Lucene SearcherManagers and loaded bloom-filter MultiFilters,
 * keyed by database, table and file name. The get methods return a cached entry or open a new one.
 * The add methods close and replace an entry eagerly, and the del methods close and drop it. Each
 * cache has a FIFO queue; once the queue reaches maxsize, the oldest key is closed and removed
 * before a new one is stored. Every public method is synchronized on the single instance, so maps
 * and queues change under one lock.
 */
package iie.idriller.loadserver.server.indexmanager;

import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.indexmanager.bloomfilter.MultiFilter;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadBuffer {

	private static ReadBuffer readBuffer = null;

	/**
	 * Keys are db_table_file, with no part for partition, index name or disk, so calls differing
	 * only in those share one cache entry.
	 */
	private String split = "_";
	/**
	 * Each of the two caches holds up to 512 keys before the oldest is evicted.
	 */
	private int maxsize = 512;

	private ServerConfiguration serverConfiguration = null;
	private Map<Integer, String> diskToPath = null;

	private Map<String, SearcherManager> luReaderMap = new HashMap<String, SearcherManager>();
	private Map<String, MultiFilter> bfReaderMap = new HashMap<String, MultiFilter>();

	/**
	 * Insertion order of keys, used for FIFO eviction; the del methods leave keys here, so the
	 * queues can hold keys no longer in the maps.
	 */
	private Queue<String> luQueue = new LinkedList<String>();
	private Queue<String> bfQueue = new LinkedList<String>();

	private SearcherFactory fac = new SearcherFactory();

	protected static final Logger LOG = LoggerFactory.getLogger(IndexSearcher.class);

	private ReadBuffer() {
		serverConfiguration = ServerConfiguration.getInstance();
		diskToPath = serverConfiguration.getDiskNumToPath();
	}

	/**
	 * Lazily creates the singleton, reading the disk-number-to-path map from ServerConfiguration
	 * once.
	 */
	public synchronized static ReadBuffer getInstance() {
		if (readBuffer == null)
			readBuffer = new ReadBuffer();
		return readBuffer;
	}

	public synchronized IndexSearcher getLuceneReader(String db, String tableName, String partitionsName,
			String indexName, String fileName, String diskId) throws IOException {
		String filePath = "";
		String key = db + split + tableName + split + fileName;
		// A cache hit returns a searcher acquired from the stored manager, which raises its
		// reference count.
		if (luReaderMap.containsKey(key)) {
			return luReaderMap.get(key).acquire();

		}
		try {
			// diskId is parsed with Integer.valueOf, so a non-numeric id throws an unchecked
			// NumberFormatException that the catch below does not handle; the path is disk
			// root/db/table/index/partition/file.
			filePath = diskToPath.get(Integer.valueOf(diskId)) + File.separator + db + File.separator + tableName + File.separator + indexName + File.separator + partitionsName + File.separator + fileName;
			// The manager opens before any eviction, so a failed open leaves the cache unchanged.
			SearcherManager searcherManager = openSearcherManager(filePath);
			// evict the oldest cached reader once the cache is full
			if (luQueue.size() >= maxsize) {
				String key1 = luQueue.poll();
				// The null check skips keys already removed by delLuReader.
				if (luReaderMap.get(key1) != null) {
					luReaderMap.get(key1).close();
					luReaderMap.remove(key1);
				}
			}
			luReaderMap.put(key, searcherManager);
			luQueue.add(key);
			return searcherManager.acquire();

		} catch (IOException e) {
			LOG.error("open Lucene file " + filePath + " failed!", e);
		}
		// An IOException while opening is logged and reported as null rather than thrown.
		return null;

	}

	/**
	 * The directory is closed again when no manager can be opened on it.
	 */
	private SearcherManager openSearcherManager(String filePath) throws IOException {
		Directory dir = FSDirectory.open(Paths.get(filePath));
		try {
			return new SearcherManager(dir, fac);
		} catch (IOException e) {
			dir.close();
			throw e;
		}
	}

	public synchronized MultiFilter getBloomFilterReader(String db, String tableName, String partitionsName,
			List<String> indexName, String fileName) throws IOException {
		String key = db + split + tableName + split + fileName;
		if (bfReaderMap.containsKey(key)) {
			// The cached MultiFilter is returned as the same shared object, with no reference
			// counting.
			return bfReaderMap.get(key);
		} else {
			List<String> filePaths = Lists.newArrayList();
			for (int i = 0; i < indexName.size(); i++) {
				String filePath = FileUtil.getBFPath(db, tableName, indexName.get(i),
						partitionsName, fileName);
				filePaths.add(filePath);
			}
			// One path per index name comes from FileUtil.getBFPath, and all of them are loaded
			// into one MultiFilter.
			MultiFilter bFilter = MultiFilter.loadAll(filePaths);
			if (bfQueue.size() >= maxsize) {
				String key1 = bfQueue.poll();
				if (bfReaderMap.get(key1) != null) {
					bfReaderMap.get(key1).close();
					bfReaderMap.remove(key1);
				}
			}
			bfReaderMap.put(key, bFilter);
			bfQueue.add(key);
			return bFilter;
		}
	}

	/**
	 * Opens the manager eagerly and closes and replaces any cached entry for the same key;
	 * nothing is returned or acquired.
	 */
	public synchronized void addLuceneReader(String db, String tableName, String partitionsName,
			String indexName, String luceneFileName, int diskId) {
		String filePath = "";
		String key = db + split + tableName + split + luceneFileName;
		try {
			if (luReaderMap.containsKey(key)) {
				luReaderMap.remove(key).close();
			}
			// Here diskId is already an int, unlike getLuceneReader's String form.
			filePath = diskToPath.get(diskId) + File.separator + db + File.separator + tableName + File.separator + indexName + File.separator + partitionsName + File.separator + luceneFileName;
			SearcherManager searcherManager = openSearcherManager(filePath);
			if (luQueue.size() >= maxsize) {
				String key1 = luQueue.poll();
				if (luReaderMap.get(key1) != null) {
					luReaderMap.get(key1).close();
					luReaderMap.remove(key1);
				}
			}
			luReaderMap.put(key, searcherManager);
			luQueue.add(key);

		} catch (IOException e) {
			LOG.error("open Lucene file " + filePath + " failed!", e);
		}

	}

	/**
	 * Reloads the bloom filters for the file, closing and replacing any cached entry for the key.
	 */
	public synchronized void addBloomFilterReader(String db, String tableName, String partitionsName,
			String[] indexNames, String bfFileName) throws IOException {
		String key = db + split + tableName + split + bfFileName;
		if (bfReaderMap.containsKey(key)) {
			bfReaderMap.remove(key).close();
		}
		
			List<String> filePaths = Lists.newArrayList();
			for (int i = 0; i < indexNames.length; i++) {
				String filePath = FileUtil.getBFPath(db, tableName, indexNames[i], partitionsName,
						bfFileName);
				filePaths.add(filePath);
			}
			// A load failure propagates to the caller after any old entry for the key has already
			// been removed and closed.
			MultiFilter bFilter = MultiFilter.loadAll(filePaths);
			if (bfQueue.size() >= maxsize) {
				String key1 = bfQueue.poll();
				if (bfReaderMap.get(key1) != null) {
					bfReaderMap.get(key1).close();
					bfReaderMap.remove(key1);
				}
			}
			bfReaderMap.put(key, bFilter);
			bfQueue.add(key);
		}
	
	/**
	 * indexName plays no part in the key, and the key stays in luQueue after removal.
	 */
	public synchronized void delLuReader(String db, String tableName, String indexName, String fileName) throws IOException{
		String key = db + split + tableName + split + fileName;
		if (luReaderMap.containsKey(key)) {
			luReaderMap.get(key).close();
			luReaderMap.remove(key);
		}
	}

	/**
	 * Closes and drops only the map entry; bfQueue keeps the key until eviction polls it.
	 */
	public synchronized void delBfReader(String db, String tableName, String filename) {
		String key = db + split + tableName + split + filename;
		if (bfReaderMap.containsKey(key)) {
			bfReaderMap.get(key).close();
			bfReaderMap.remove(key);
		}
	}
}
