/*
 * Consumes batches of records from a Disruptor ring buffer for one table partition and writes them
 * to an RCFile, diverting binary columns to a side file and, when realtime indexing is on, feeding
 * Lucene and bloom filter writers. initHandler must run first. createFile opens the writers lazily
 * on the first add and resumes the row count and ranges kept by FileInfoCache. Once the row limit
 * is reached, the next record closes the file as stable and opens a new one. closeFile publishes
 * rows, size and interval-partition min/max to ZK and the cache, then either publishes the
 * realtime index sizes or queues a deferred index build.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lmax.disruptor.EventHandler;

import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.filemanager.FileInfoCache;
import iie.idriller.loadserver.server.filemanager.FileStatus;
import iie.idriller.loadserver.server.fileutil.BinaryFileWriter;
import iie.idriller.loadserver.server.fileutil.LuceneWriter;
import iie.idriller.loadserver.server.fileutil.RCFileWriter;
import iie.idriller.loadserver.server.indexmanager.DiskSelectPolicy;
import iie.idriller.loadserver.server.indexmanager.IndexBuildTask;
import iie.idriller.loadserver.server.indexmanager.IndexBuilder;
import iie.idriller.loadserver.server.indexmanager.bloomfilter.MultiFilter;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.FieldTypeEnum;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.PartitionTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.ConcurrentDateUtil;
import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RingBufferHandler implements EventHandler<RecordEvent> {
	private static final Logger LOG = LoggerFactory
			.getLogger(RingBufferHandler.class);

	private TableInfo tableInfo;
	private String partitionValues;
	private ServerConfiguration serverConfiguration;
	
	private IndexBuilder indexBuilder = null;
	private RCFileWriter rcWriter = null;
	private BinaryFileWriter binaryWriter;
	private FileInfoCache fCache;
	private FileStatus fileStatus;
	private DiskSelectPolicy diskSelectPolicy = DiskSelectPolicy.getInstance();
	Configuration conf = new Configuration();
	
	private ZKHandle zkHandle;
	/**
	 * The stored value of a binary column becomes binaryPath + "+" + the position returned by the
	 * binary writer.
	 */
	private static String binarySep = "+";

	/**
	 * Rows in the current file, seeded from the cache in createFile, so a reopened file keeps
	 * counting from its earlier total.
	 */
	private int totalCount = 0;
	/**
	 * Overwritten from configuration in initHandler; it is the rollover and stability threshold
	 * and the bloom filter sizing.
	 */
	private int maxRecordNums = 1000000;
	private boolean hasBinary = false;
	/**
	 * Both flags come from configuration and are compared only against 1 and 0, so any other value
	 * disables both code paths.
	 */
	private int isIndexRealtimeBuild = 0;
	private int isRealTimeMergeOn = 0;
	private ArrayList<Integer> binaryIndex = Lists.newArrayList();

	private String node;
	private long lastModifiedTime;
	/**
	 * Chosen from the partition values; written into the file metadata and into realtime Lucene
	 * paths.
	 */
	private byte diskid;

	private String bfDataPath;
	private String binaryPath;

	private ArrayList<Index> indexs; 

	/***
	 * Key: field index of an interval partition field.
	 * Value: [0-min, 1-max] of the values written to the current file.
	 */
	private Map<String, List<String>> ranges = new HashMap<String, List<String>>();
	/**
	 * Both maps are keyed by index name, filled only by createFile when realtime build is on, and
	 * emptied by closeFile.
	 */
	private Map<String, LuceneWriter> luWriterMap = Maps.newHashMap();
	private Map<String, MultiFilter> bfWriterMap = Maps.newHashMap();

	public void initHandler(TableInfo tableInfo, String partitionValues, 
			ServerConfiguration serverConfiguration) throws Exception {
		this.tableInfo = tableInfo;
		this.partitionValues = partitionValues;
		this.serverConfiguration = serverConfiguration;

		// The casts require Integer and String configuration values; any other type throws
		// ClassCastException here.
		maxRecordNums = (Integer) this.serverConfiguration.getValue(ServerConfiguration.STABLEFILE_RECORD_NUM);
		bfDataPath = (String) this.serverConfiguration.getValue(ServerConfiguration.BF_DATA_FOLDER);
		zkHandle = ZKHandlerFactory.getZKHandler(false);
		fCache = FileInfoCache.getInstance();
		// The host name is published as the node that holds each file.
		node = InetAddress.getLocalHost().getHostName();
		diskid = (byte) diskSelectPolicy.getDiskNumByPartitions(partitionValues);

		isIndexRealtimeBuild = (Integer) this.serverConfiguration.getValue(ServerConfiguration.INDEX_REALTIME_BUILD);
		isRealTimeMergeOn = (Integer) this.serverConfiguration.getValue(ServerConfiguration.REALTIME_MERGE_ON);
		indexs = this.tableInfo.getIndexs();
		// Collects the positions of binary columns so onEvent can swap each such value for a
		// reference into the binary file.
		for (Field field : tableInfo.getFields()) {
			if (field.getType() == FieldTypeEnum.TYPE_BINARY) {
				hasBinary = true;
				binaryIndex.add(field.getFieldIndex());
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEvent(RecordEvent event, long sequence, boolean endOfBatch)
			throws Exception {
		// Flags are matched by RecordProcessEnum ordinal. Flush, close, commit and timeout all
		// close the current file, marked stable only when the row limit has been reached. Any
		// other flag is ignored.
		int flag = event.getOptFlag();
		if (flag == RecordProcessEnum.RECORD_ADD.ordinal()) {
			// After any close, rcWriter is null, so the next add reopens a file through the cache.
			if (rcWriter == null)
				createFile();
			ArrayList<String[]> records = event.getRecordValues();
			for (String[] record : records) {
				// The check runs before each record. With a limit of 3 and 3 rows written, the
				// fourth record first closes the file as stable and opens a new one.
				if (judgeChangeFile())
					changeFile();
				if (hasBinary) {
					for (Integer i : binaryIndex) {
						// ISO-8859-1 maps each char to one byte, so the bytes carried in the
						// string are written back unchanged.
						String position = binaryWriter.write(record[i].getBytes(ServerConstant.CHARSET_ISO_8859_1));
						record[i] = binaryPath + binarySep + position;
					}
				}
				// Ranges are updated before the append. A value that fails to parse is only
				// logged, and the record is still written.
				updateMaxMinForIntervalPartition(record);
				rcWriter.append(record);
				// Index writers receive the record after binary values have been replaced by
				// references.
				if (isIndexRealtimeBuild == 1 && indexs!=null && indexs.size()>0) {
					if(luWriterMap.size()>0){
						for( LuceneWriter luceneWriter : luWriterMap.values()){
							luceneWriter.appendFullRecord(record);
						}
					}
					if(bfWriterMap.size()>0){
						for( MultiFilter multiFilter : bfWriterMap.values()){
							multiFilter.add(record);
						}
					}
				}
				totalCount++;
			}
		} else if (flag == RecordProcessEnum.RECORD_FLUSH.ordinal()) {
			boolean isStable = false;
			if (totalCount >= maxRecordNums) {
				isStable = true;
			}
			closeFile(isStable);
		} else if (flag == RecordProcessEnum.RECORD_CLOSE.ordinal()) {
			boolean isStable = false;
			if (totalCount >= maxRecordNums) {
				isStable = true;
			}
			closeFile(isStable);
		}else if (flag == RecordProcessEnum.RECORD_COMMIT.ordinal()) {
			boolean isStable = false;
			if (totalCount >= maxRecordNums) {
				isStable = true;
			}
			closeFile(isStable);
		}else if(flag == RecordProcessEnum.RECORD_TIMEOUT.ordinal()){
			boolean isStable = false;
			if (totalCount >= maxRecordNums) {
				isStable = true;
			}
			closeFile(isStable);
		}
	}
	
	
	/**
	 * Keeps one [min, max] pair per interval-partition field, keyed by the field index as a
	 * string. The first value seen is stored as both min and max, and a null or \N first value is
	 * stored as two empty strings. Later values are compared numerically, not as text. For
	 * example, ["5","5"] becomes ["3","5"] after "3", then ["3","9"] after "9". Timestamps are
	 * stored as epoch seconds.
	 */
	public void updateMaxMinForIntervalPartition(String[] records) {
		if (this.tableInfo.getPartitions() != null && this.tableInfo.getPartitions().size() > 0) {
			for (Partition partition : this.tableInfo.getPartitions()) {
				if (partition.getPartitionType() == PartitionTypeEnum.INTERVAL) {
					String dateStr = "";
					final int index = partition.getPartitionField().getFieldIndex();
					try {
						if (!ranges.containsKey(index + "")) {
							List<String> maxMin = Lists.newArrayList();
							// A null or \N first value is recorded as empty bounds. A later null
							// or \N value skips the update entirely.
							if(records[index]!=null && !records[index].equals("\\N")){
								if (partition.getPartitionField().getType() == FieldTypeEnum.TYPE_TIMESTAMP) {
									// Everything from the first dot onward is dropped, so
									// fractional seconds are ignored before parsing.
									dateStr = records[index].contains(".") ? records[index].substring(0, records[index].indexOf(".")) 
											: records[index];
									long t = ConcurrentDateUtil.parse(dateStr).getTime() / 1000;
									maxMin.add(t + "");
									maxMin.add(t + "");
								} else {
									maxMin.add(records[index]);
									maxMin.add(records[index]);
								}
							}else{
								maxMin.add("");
								maxMin.add("");
							}
							ranges.put(index + "", maxMin);
						} else if(records[index]!=null && !records[index].equals("\\N")){
							List<String> maxMin = ranges.get(index + "");
							long currentTimeStamp = 0;
							switch (partition.getPartitionField().getType()) {
							case TYPE_TINYINT:
							case TYPE_SMALLINT:
							case TYPE_INT:
							case TYPE_INTEGER:
							case TYPE_BIGINT:
								if ( Long.parseLong(records[index]) > Long.parseLong(maxMin.get(1))) {
									maxMin.set(1, records[index]);
								}
								if ( Long.parseLong(records[index]) < Long.parseLong(maxMin.get(0))) {
									maxMin.set(0, records[index]);
								}
								break;
							case TYPE_DECIMAL:
							case TYPE_DOUBLE:
							case TYPE_REAL:
							case TYPE_FLOAT:
								if (Double.parseDouble(records[index]) > Double.parseDouble(maxMin.get(1))) {
									maxMin.set(1, records[index]);
								}
								if (Double.parseDouble(records[index]) < Double.parseDouble(maxMin.get(0))) {
									maxMin.set(0, records[index]);
								}
								break;
							case TYPE_TIMESTAMP:
								dateStr = records[index].contains(".") ? records[index].substring(0,records[index].indexOf(".")) 
										: records[index];
								currentTimeStamp = ConcurrentDateUtil.parse(dateStr).getTime() / 1000;
								if (currentTimeStamp > Long.parseLong(maxMin.get(1))) {
									maxMin.set(1, currentTimeStamp + "");
								}
								if (currentTimeStamp < Long.parseLong(maxMin.get(0))) {
									maxMin.set(0, currentTimeStamp + "");
								}
								break;
							// Other field types keep the first value as both bounds.
							default:
								break;
							}
							ranges.put(index + "", maxMin);
						}
					} catch (Exception e) {
						LOG.error("updateMaxMinForIntervalPartition failed! with index[" + index + "] value[" + records[index] + "]"
								 + " dateStr=" + dateStr, e);
					}
				}
			}
		}
	}

	/**
	 * Valid only after createFile has set fileStatus.
	 */
	public String getCurrentShardname(){
		return fileStatus.getFilename();
	}
	public boolean judgeChangeFile() {
		if (totalCount >= maxRecordNums) return true;
		return false;
	}

	/**
	 * A size-triggered rollover always closes the file as stable before opening the next one.
	 */
	public void changeFile() throws Exception {
		closeFile(true);
		createFile();
	}

	/**
	 * Writers are closed before the HDFS size is read, so the published size is final. rcWriter
	 * becomes null here, so the next add reopens a file, and with no file open this does nothing.
	 */
	public void closeFile(boolean isStable) throws IOException {
		if (rcWriter == null) {
			return;
		}
		LOG.info("CLOSE FILE IN HANDLER:" + fileStatus.getFilepath());
		rcWriter.close();
		rcWriter = null;
		if (binaryWriter != null) {
			binaryWriter.close();
			binaryWriter = null;
		}
		// Modification time is stored in seconds.
		lastModifiedTime = System.currentTimeMillis() / 1000;
		FileMetaData fileMetaData = new FileMetaData();
		fileMetaData.setDiskid(diskid);
		fileMetaData.setLastModifiedtime(lastModifiedTime);
		fileMetaData.setName(fileStatus.getFilename());
		fileMetaData.setRanges(ranges);
		fileMetaData.setRows(totalCount);
		fileMetaData.setSize(FileUtil.getHdfsFileSize(fileStatus.getFilepath()));
		fileMetaData.setNode(node);
		// The partition string is split on the platform file separator, so "a/b" gives ["a","b"]
		// on Unix. Null, empty or "empty" means no partition levels.
		List<String> zkPartitions = Lists.newArrayList();
		if (partitionValues != null && !partitionValues.isEmpty()
				&& !partitionValues.equals("empty")) {
			zkPartitions = Arrays.asList(partitionValues.split(Pattern.quote(File.separator)));
		}
		// If no ZK handle exists yet, a new one is obtained before publishing.
		if(zkHandle!=null){
			zkHandle.publishFile(tableInfo.getDbUUID(), tableInfo.getTableUUID(), zkPartitions, fileMetaData);
		}else{
			zkHandle = ZKHandlerFactory.getZKHandler(false);
			zkHandle.publishFile(tableInfo.getDbUUID(), tableInfo.getTableUUID(), zkPartitions, fileMetaData);
		}
		
		
		LOG.info("Publish FileMetaData of RCFile[" + fileStatus.getFilename()
				+ "] to ZK with FileMetaData:" + fileMetaData);
		// The final count and ranges are handed back to the cache, which createFile reads when
		// this file is reopened.
		fCache.releaseFile(tableInfo.getDbName(), tableInfo.getTableName(),
				fileStatus.getFilename(), partitionValues, totalCount, ranges);
		LOG.info("Update Filestatus of RCFile["
				+ fileStatus.getFilename() + "] to FileInfoCaches with recordsNum="
				+ totalCount + ", ranges=" + ranges);
		
		// Each Lucene writer is closed before its on-disk size is read, so the published size is
		// complete. The size is truncated to int.
		if(isIndexRealtimeBuild == 1 && this.indexs!=null && this.indexs.size()>0){
			if(luWriterMap.size()>0){
				for(String indexName:luWriterMap.keySet()){
					luWriterMap.get(indexName).close();
					int filebytes = (int)FileUtil.getLuceneFileSize(luWriterMap.get(indexName).getFilePath());
					zkHandle.createIndex(tableInfo.getDbUUID(), tableInfo.getTableUUID(), zkPartitions, fileStatus.getFilename(), indexName, filebytes);
					LOG.info("publish index[" + indexName + "] for rcFile[" + fileStatus.getFilename() + "] to zk.");
				}
				luWriterMap.clear();
			}
			if(bfWriterMap.size()>0){
				for(String indexName:bfWriterMap.keySet()){
					// Each bloom filter is stored and then closed before its file size is read and
					// published.
					bfWriterMap.get(indexName).store();
					bfWriterMap.get(indexName).close();
					int filebytes = (int)FileUtil.getBFFileSize(bfWriterMap.get(indexName).getStorePath());
					zkHandle.createIndex(tableInfo.getDbUUID(), tableInfo.getTableUUID(), zkPartitions, fileStatus.getFilename(), indexName, filebytes);
					LOG.info("publish index[" + indexName + "] for rcFile[" + fileStatus.getFilename() + "] to zk.");
				}
				bfWriterMap.clear();
			}
		}
		// Deferred indexing queues a build task for every closed file when realtime merge is off.
		// When merge is on, it queues one only for stable files. Paths are built with a null index
		// name, so they cover the whole file.
		if(isIndexRealtimeBuild == 0 && this.indexs!=null && this.indexs.size()>0){
			if(isRealTimeMergeOn == 0 || (isRealTimeMergeOn == 1 && isStable == true)){
				String luPath = FileUtil.getLucenePath(
						diskid, 
						tableInfo.getDbName(), 
						tableInfo.getTableName(), 
						null, 
						partitionValues, 
						fileStatus.getFilename());

				String bfPath = FileUtil.getBFPath(
						tableInfo.getDbName(), 
						tableInfo.getTableName(), 
						null,
						partitionValues, 
						fileStatus.getFilename());
				IndexBuildTask indexBuildTask = new IndexBuildTask(
						fileStatus.getFilepath(),
						luPath,
						bfPath,
						tableInfo.getIndexs(),
						totalCount,
						partitionValues);
				// indexBuilder is set in createFile under the same condition (indexes present,
				// realtime build off), so it has been obtained by the time this runs.
				indexBuilder.addTask(indexBuildTask);
				LOG.info("Put the stable RCFile[" + fileStatus.getFilename()
						+ "] into the indexBuildTaskQueue.");
			}
		}
	}

	
	
	@SuppressWarnings("unchecked")
	public void createFile() throws Exception {
		// The current thread id, cast to int, is passed to the cache along with the partition. The
		// returned status gives the file path, name, prior row count and ranges.
		fileStatus = fCache.getFile(
				tableInfo.getDbName(), 
				tableInfo.getTableName(), 
				partitionValues, 
				(int)Thread.currentThread().getId(), 
				false);
		
		// Restoring count and ranges lets a file closed early by a flush keep growing toward the
		// limit when it is reopened.
		totalCount = fileStatus.getRecordsNum();
		ranges = fileStatus.getRanges();
		
		rcWriter= new RCFileWriter(tableInfo, new Path(fileStatus.getFilepath()), conf);
		// Each open file gets its own binary file, whose path is derived from the RCFile name.
		if (hasBinary) {
			binaryWriter = new BinaryFileWriter(0, (short)tableInfo.getReplication());
			binaryPath = FileUtil.getBinaryPath(
					tableInfo.getDbName(), 
					tableInfo.getTableName(),
					partitionValues, 
					fileStatus.getFilename());
			binaryWriter.open(binaryPath);
		}
		if (this.indexs != null && this.indexs.size()>0) {
			if(isIndexRealtimeBuild == 1) {
				for(Index index:indexs){
					// Indexes marked for deferred rebuild get no realtime writer.
					if(index.isDeferredReBuild()){
						continue;
					}
					switch (index.getIndexType()) {
					case LUCENE:
						String luPath = FileUtil.getLucenePath(
								diskid, 
								tableInfo.getDbName(), 
								tableInfo.getTableName(), 
								index.getIndexName(), 
								partitionValues, 
								fileStatus.getFilename());
						LuceneWriter luceneWriter = new LuceneWriter(index, luPath);
						luWriterMap.put(index.getIndexName(), luceneWriter);
						break;
					case BLOOMFILTER:
						String bfPath = FileUtil.getBFPath(
								tableInfo.getDbName(), 
								tableInfo.getTableName(),
								index.getIndexName(),
								partitionValues, 
								fileStatus.getFilename());
						
						List<Integer> columnIndexs = new ArrayList<Integer>();
						for(Field field:index.getFields()){
							columnIndexs.add(field.getFieldIndex());
						}
						// Column positions are sorted before being passed to MultiFilter, so the
						// field order declared in the index does not affect them.
						Collections.sort(columnIndexs);
						// Each bloom filter is sized by the row limit of a file.
						MultiFilter multiFilter = new MultiFilter(columnIndexs, bfPath, maxRecordNums, 0.01);
						bfWriterMap.put(index.getIndexName(), multiFilter);
						break;
					default:
						break;
					}
				}
				// indexes are built in real time, no index builder is needed
				return;
			}
			// The builder is a shared singleton, fetched once and reused across files.
			if(indexBuilder==null){
				indexBuilder = IndexBuilder.getInstance();
			}
		}
	}
}
