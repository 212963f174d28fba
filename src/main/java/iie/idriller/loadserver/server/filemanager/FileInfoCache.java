/*
 * Keeps the status of RC files being written, nested as "db#table" key, then partition, then file
 * name, behind a lazily built singleton. getFile and creatFile register a new file as being
 * written; addFile and releaseFile mark it idle with its record count and ranges, or drop it once
 * it holds enough records; delFile removes files unless one of them is still being written. The
 * constructor starts a daemon thread that sweeps the cache each minute. The sweep prunes empty
 * entries, and either groups idle files into MergeTasks for FileMerge (when REALTIME_MERGE_ON is
 * 1) or drops files idle longer than forceMergeTime. Every access locks fileCaches, and the
 * readMerge flag marks files already claimed for a merge group.
 */
package iie.idriller.loadserver.server.filemanager;

import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.TaskType;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.NetUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileInfoCache {
	/**
	 * Joins db and table into the outer key; the sweep recovers them by splitting the key on it
	 * and taking parts 0 and 1.
	 */
	private String split = "#";
	private static final String FILENAME_SPLIT = "_";
	private String fileSplit = File.separator;
	private static ServerConfiguration serverConfiguration;
	private TableCaches tableCaches; 
	private FileMerge fileMerge;
	/**
	 * The default 100 is replaced in the constructor by STABLEFILE_RECORD_NUM; it is the count at
	 * which releaseFile drops a file and at which a merge group is complete.
	 */
	private int maxRecordNum = 100;
	private int maxTime;
	/**
	 * Compared with differences of System.currentTimeMillis(), so it is read in milliseconds.
	 */
	private int forceMergeTime;// 强制合并时间
	/**
	 * 1 turns on merging and the creation of fileMerge; any other value makes the sweep only drop
	 * idle files.
	 */
	private int merge ;
	// Tab=db#table, partition, fileName, filestatus
	Map<String, HashMap<String, HashMap<String, FileStatus>>> fileCaches = new HashMap<String, HashMap<String, HashMap<String, FileStatus>>>();
	private static final Logger LOG = LoggerFactory.getLogger(FileInfoCache.class);
	private static FileInfoCache fileInfoCache;
	
	private FileInfoCache() throws UnknownHostException{
		this.serverConfiguration = ServerConfiguration.getInstance();
		this.tableCaches = TableCaches.getInstance();
		this.maxRecordNum = (int) serverConfiguration.getValue(ServerConfiguration.STABLEFILE_RECORD_NUM);
		this.forceMergeTime = (int) serverConfiguration.getValue(ServerConfiguration.FORCE_MERGE_TIME);
		this.merge = (int) serverConfiguration.getValue(ServerConfiguration.REALTIME_MERGE_ON);
		
		// As a daemon thread, the sweep does not keep the JVM alive.
		CheckFiles checkFiles = new CheckFiles(); 
		checkFiles.setDaemon(true);
		checkFiles.start();
		if(merge == 1) {
			fileMerge = FileMerge.getInstance(serverConfiguration);
		}
	}
	
	/**
	 * The first call builds the instance, which also starts the sweep thread; later calls return
	 * the same object.
	 */
	public static synchronized FileInfoCache getInstance() throws UnknownHostException{
		if(fileInfoCache==null){
			fileInfoCache = new FileInfoCache();
		}
		return fileInfoCache;
	}
	
	/**
	 * Both branches do the same work, so the merge flag only changes the log text: a fresh name is
	 * registered as being written, with zero records and empty ranges.
	 */
	public FileStatus getFile(String db, String table, String partitions, int threadId, boolean merge) throws UnknownHostException{
		synchronized (this.fileCaches) {
			// Creates any missing nested maps, so the get chain when the file is stored cannot
			// return null.
			checkMap(db, table, partitions);
			String newfile = "";
			FileStatus fileStatus = null;
			if(merge){
				newfile = getNewFileName(threadId);
				LOG.info("Return new File for Merge Thread:" + newfile);
				fileStatus = new FileStatus();
				String filepath = FileUtil.getRCFilePath(db, table, partitions, newfile);
				fileStatus.setFilename(newfile);
				fileStatus.setFilepath(filepath);
				fileStatus.setWritting(true);
				fileStatus.setRecordsNum(0);
				Map<String, List<String>> ranges = new HashMap<String, List<String>>();
				fileStatus.setRanges(ranges);
				fileStatus.setLastUseTime(System.currentTimeMillis());
				this.fileCaches.get(db + this.split + table).get(partitions).put(newfile, fileStatus);
				return fileStatus;
			}else{
				newfile = getNewFileName(threadId);
				LOG.info("Retrun new File:" + newfile);
				fileStatus = new FileStatus();
				String filepath = FileUtil.getRCFilePath(db, table, partitions, newfile);
				fileStatus.setFilename(newfile);
				fileStatus.setFilepath(filepath);
				fileStatus.setWritting(true);
				fileStatus.setRecordsNum(0);
				Map<String, List<String>> ranges = new HashMap<String, List<String>>();
				fileStatus.setRanges(ranges);
				fileStatus.setLastUseTime(System.currentTimeMillis());
				this.fileCaches.get(db + this.split + table).get(partitions).put(newfile, fileStatus);
				return fileStatus;
			}
		}
	}

	/**
	 * For threadId 3 the name is the local IP, "_", the current millis, "_3.rc". Two calls in the
	 * same millisecond with the same threadId give the same name, and the later put replaces the
	 * earlier entry.
	 */
	public static String getNewFileName(int threadId) throws UnknownHostException {
		return NetUtil.getLocalIp() + FILENAME_SPLIT + System.currentTimeMillis() + FILENAME_SPLIT + threadId + ".rc";
	}

	/**
	 * 把文件交给FileInfoCache
	 * 此文件状态标为非正在写后
	 * 放入缓存
	 * @param db
	 * @param table
	 * @param partitions
	 * @param fileStatus
	 */
	public void addFile(String db, String table, String partitions, FileStatus fileStatus) {
		synchronized(this.fileCaches){
			try{
				checkMap(db, table, partitions);
				// Once not writing, the file can be claimed for merging and is no longer protected
				// from delFile.
				fileStatus.setWritting(false);
				this.fileCaches.get(db + this.split + table).get(partitions).put(fileStatus.getFilename(), fileStatus);
				LOG.info("Cache file:"+fileStatus.getFilepath()+" success.");
			}catch(Exception e){
				LOG.error("Cache File:"+fileStatus.getFilepath()+",error:" + e);
			}
		}
	}

	/**
	 * Unlike getFile, this does not call checkMap, so the table and partition entries must already
	 * exist, or the put throws NullPointerException.
	 */
	public FileStatus creatFile(String db, String table, String partitions,String filename) {
		FileStatus fileStatus = new FileStatus();
		fileStatus.setFilename(filename);
		fileStatus.setRecordsNum(0);
		String filepath = FileUtil.getRCFilePath(db, table, partitions, filename);
		fileStatus.setFilepath(filepath);
		Map<String, List<String>> ranges = new HashMap<String, List<String>>();
		fileStatus.setRanges(ranges);
		fileStatus.setWritting(true);
		fileStatus.setLastUseTime(System.currentTimeMillis());
		synchronized (this.fileCaches) {
			this.fileCaches.get(db + this.split + table).get(partitions).put(filename, fileStatus);
		}
		return fileStatus;
	}
	public void releaseFile(String db, String table, String filename, String partitions, int recordNum, Map<String, List<String>> ranges) {
		synchronized(this.fileCaches){
			try{
				checkMap(db, table, partitions);
				String key = db + this.split + table;
				Map<String, FileStatus> parMap = this.fileCaches.get(key).get(partitions);
				// A count of -1, or one at or above maxRecordNum, takes the file out of the cache.
				// With maxRecordNum 100, a count of 100 removes the file, while 99 keeps it as an
				// idle small file.
				if (recordNum >= maxRecordNum || recordNum == -1) {
					parMap.remove(filename);
				}else {
					// If the file is not cached, get returns null and the NullPointerException is
					// caught below and logged with its stack trace.
					parMap.get(filename).setRecordsNum(recordNum);
					parMap.get(filename).setWritting(false);
					parMap.get(filename).setRanges(ranges);
				}
			}catch(Exception e){
				LOG.error("Release file from fileCaches ERROR:" + filename +" recordNum:"+recordNum+" partitions:"+partitions+" ranges:"+ranges);
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw,true);
				e.printStackTrace(pw);
				pw.flush();
				sw.flush();
				LOG.error(sw.toString());
			}
		}
	}
	
	/**
	 * Returns true and does nothing when the table or partition is not cached. Names that are not
	 * in the cache are ignored. If any listed file is being written, nothing is removed and false
	 * is returned.
	 */
	public boolean delFile(String db, String table, String partitions, String [] files) {
		String key = db + this.split + table;
		synchronized (this.fileCaches) {
			// Once the first clause holds, the negated clause is false, so the test is simply that
			// both the table key and the partition exist.
			if(this.fileCaches.containsKey(key) && (!this.fileCaches.containsKey(key) || this.fileCaches.get(key).containsKey(partitions))){
				boolean candelete = true;
				for(int i=0;i<files.length;i++){
					if(this.fileCaches.get(key).get(partitions).get(files[i])!=null && this.fileCaches.get(key).get(partitions).get(files[i]).isWritting()){
						candelete = false;
						break;
					}
				}
				if(candelete){
					for(int i=0;i<files.length;i++){
						this.fileCaches.get(key).get(partitions).remove(files[i]);
						LOG.info("remove file:"+files[i]+" from table["+key+"] partitions["+partitions+"]");
					}
					return true;
				}else{
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Does no locking of its own; every caller here already holds the fileCaches monitor.
	 */
	private void checkMap(String db, String table, String partitions) {
		String key = db + this.split + table;
		if(!this.fileCaches.containsKey(key)){
			this.fileCaches.put(key, new HashMap<String, HashMap<String, FileStatus>>());
		}
		if(!this.fileCaches.get(key).containsKey(partitions)){
			this.fileCaches.get(key).put(partitions, new HashMap<String, FileStatus>());
		}
	}
	
	/**
	 * 将小文件进行分组，满足合并文件时的条件
	 * 整合后的小文件数大于最大文档数
	 * @param maxDocNum
	 * @param fileStatusList
	 * @return ArrayList<ArrayList<FileStatus>>
	 */
	public static ArrayList<ArrayList<FileStatus>> groupSmallFileByNumDoc(int maxDocNum, List<FileStatus> fileStatusList) {
		
		// Sorts the caller's list in place. Each file at the head that is under maxDocNum starts a
		// team and pulls files from the tail until the sum reaches maxDocNum or the pointers meet.
		// With max 100 and counts [10,20,30,90], 10 takes 90 to make 100. Then 20 takes 30 for 50
		// and stops at the meeting point, giving [[10,90],[20,30]]. The last team may stay below
		// the limit.
		ArrayList<ArrayList<FileStatus>> teams = new ArrayList<ArrayList<FileStatus>>();
		int docNumSum = 0; //记录文档数之和
		int headPost = 0;  //指向头部的指针
		Collections.sort(fileStatusList);//按文档数目从小到大排列
		int size = fileStatusList.size();
		int tailPost = size-1;  //指向尾部的指针

		for ( ; headPost <= tailPost; headPost++) {
			
			docNumSum = fileStatusList.get(headPost).getRecordsNum();
			// A file already at or above maxDocNum forms a team by itself.
			if (docNumSum < maxDocNum) {
				//step 1.
				ArrayList<FileStatus> team = new ArrayList<FileStatus>();
				team.add(fileStatusList.get(headPost));
				teams.add(team); //初始化小组成员
				
				//step 2.
				while (true) {
					// Stops when the tail reaches the head, so no file joins two teams.
					if (headPost == tailPost) break;
					team.add(fileStatusList.get(tailPost  ));//向末尾索取成员
					docNumSum += fileStatusList.get(tailPost).getRecordsNum();
					tailPost--; //尾指针前移
					if (docNumSum >= maxDocNum) break;
				}
			}else {
				ArrayList<FileStatus> team = new ArrayList<FileStatus>();
				team.add(fileStatusList.get(headPost));
				teams.add(team); //初始化小组成员
			}
		}
		
		return teams;
	}

	/**
	 * The table key must already be cached, since it is not created here. Idle, unclaimed files
	 * are claimed and summed; each time the sum reaches maxRecordNum, that group leaves the cache
	 * and is returned. With a limit of 100 and files of 60, 50 and 30, [60,50] is returned and 30
	 * is released. Map order decides which files group together.
	 */
	public List<List<FileStatus>> getSmallFileByPartition(String dbName, String tblName, String partitionName) {
		synchronized (this.fileCaches) {
			List<List<FileStatus>> result = new ArrayList<List<FileStatus>>();
			List<FileStatus> mergeList = new ArrayList<FileStatus>();
			HashMap<String, FileStatus> fileStatusMap = this.fileCaches.get(dbName + this.split + tblName).get(partitionName);
			int total = 0;
			if (fileStatusMap == null || fileStatusMap.size() <= 0) return result;
			// 遍历键的副本，循环中会从map中移除已分组的文件
			for (String key : new ArrayList<String>(fileStatusMap.keySet())) {
				FileStatus fileStatus = fileStatusMap.get(key);
				if (!fileStatus.isWritting() && !fileStatus.isReadMerge()) {
					fileStatus.setReadMerge(true);
					total += fileStatus.getRecordsNum();
					mergeList.add(fileStatus);
				
				}
				if (total >= maxRecordNum) {
					for (FileStatus fs : mergeList) {
						fileStatusMap.remove(fs.getFilename());
					}
					result.add(mergeList);
					mergeList = new ArrayList<FileStatus>();
					total = 0;
				} 
			}
		
			// Files left in an incomplete group are unclaimed, so a later call or the sweep can
			// take them.
			for (FileStatus fs : mergeList) {
				fs.setReadMerge(false);
			}
			return result;
		}
	}

	class CheckFiles extends Thread{
		final int INTERVAL = 60000; //1min
		@Override
		public void run() {
			while(true){
				// The whole sweep holds the lock, so every other method of this cache waits until
				// it ends.
				synchronized (fileCaches) {
					int parsize = 0;
					int filesize = 0;
					Iterator<Map.Entry<String, HashMap<String, HashMap<String, FileStatus>>>> iterator = fileCaches.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, HashMap<String, HashMap<String, FileStatus>>> tabEntry = iterator.next();
						HashMap<String, HashMap<String, FileStatus>> partitions = tabEntry.getValue();
						// Tables with no partitions are removed while iterating, through the
						// iterator.
						if(partitions==null||partitions.size()==0){
							iterator.remove();
							continue;
						}
						Iterator<Map.Entry<String, HashMap<String, FileStatus>>> parIterator = partitions.entrySet().iterator();
						while (parIterator.hasNext()) {
							Map.Entry<String, HashMap<String, FileStatus>> entry = parIterator.next();
							HashMap<String, FileStatus> filesmap = entry.getValue();
							if(filesmap==null||filesmap.keySet().size()==0){
								parIterator.remove();
								continue;
							}else{
								if(merge==1){
									// 超过最大文档数，或者空闲时间超过强制合并时间，则进行merge操作
									ArrayList<FileStatus> fSList = Lists.newArrayList();
									int total = 0;
									long lastUseTime = 0;
									Collection<FileStatus> fileStatusList = filesmap.values();
									for (FileStatus fileStatus : fileStatusList) {
										if (!fileStatus.isWritting && !fileStatus.isReadMerge) {
											fileStatus.setReadMerge(true);
											total += fileStatus.getRecordsNum();
											fSList.add(fileStatus);
										}
										// Takes the newest use time over all files, writing ones
										// included, so a partition counts as idle only when every
										// file is idle.
										if (fileStatus.getLastUseTime() > lastUseTime) {
											lastUseTime = fileStatus.getLastUseTime();
										}
									}
									
									// The limit is reached across all idle files, so they are
									// grouped. Only teams that reach the limit are merged below.
									if (total >= maxRecordNum) {
										ArrayList<ArrayList<FileStatus>> teams = groupSmallFileByNumDoc(maxRecordNum, fSList);
										if (teams != null && teams.size() > 0) {
											for (ArrayList<FileStatus> team : teams) {
												int sum = 0;
												for (int i=0; i<team.size(); i++) {
													sum += team.get(i).getRecordsNum();
												}
												// Only teams reaching maxRecordNum are removed and
												// handed to FileMerge; other teams stay in
												// filesmap.
												if (sum >= maxRecordNum) {
													for (int i=0; i<team.size(); i++) {
														filesmap.remove(team.get(i).getFilename());
													}
													// The arguments are the merge type, the team, db and
													// table from the split key, the partition, and the
													// team's record total.
													MergeTask mergeTask = new MergeTask(TaskType.common_merge, team , tabEntry.getKey().split(split)[0], tabEntry.getKey().split(split)[1], entry.getKey(), sum);
													fileMerge.add(mergeTask);
												}
											}
										}
									} else if (System.currentTimeMillis()-lastUseTime > forceMergeTime) {
										//空闲超过强制合并时间，并且fSList.size()>=2，强制合并
										if (fSList.size() > 1) {
											for (int i=0;i< fSList.size();i++) {
												filesmap.remove(fSList.get(i).getFilename());
											}
											MergeTask mergeTask = new MergeTask(TaskType.force_merge, fSList , tabEntry.getKey().split(split)[0], tabEntry.getKey().split(split)[1], entry.getKey(), total);
											fileMerge.add(mergeTask);
										} else {
											//从缓存中移除小文件
											for (int i=0;i< fSList.size();i++) {
												filesmap.remove(fSList.get(i).getFilename());
											}
										}
									}
									// Unclaimed after the pass, so files that stay cached unmerged can be
									// grouped again later; the merged ones have left the cache.
									for (FileStatus fileStatus : fSList) {
										fileStatus.setReadMerge(false);
									}
								} else {
									// With merging off, idle files past forceMergeTime are
									// dropped, so the cache does not grow without limit.
									Iterator<Map.Entry<String, FileStatus>> fileMapIterator = filesmap.entrySet().iterator();
									while (fileMapIterator.hasNext()) {
										FileStatus fileStatus = fileMapIterator.next().getValue();
										if (!fileStatus.isWritting) {
											if(System.currentTimeMillis()-fileStatus.getLastUseTime()>forceMergeTime){
												fileMapIterator.remove();
											}
										}
									}
								}
								// Checked again because the removals above may have emptied the
								// partition.
								if(filesmap==null||filesmap.keySet().size()==0){
									parIterator.remove();
									continue;
								}
								// Counts only partitions that are still cached, for the log line
								// below.
								parsize++;
								filesize += filesmap.keySet().size();
							}
						}
					}
					LOG.info("Current small Files: TABLE["+fileCaches.keySet()+"] PARTITION ["+parsize+"] FILES ["+filesize+"]");
					// Wakes any thread waiting on the fileCaches monitor once the sweep is done.
					fileCaches.notifyAll();
				}
				try{
				    // Sleeps outside the lock, so other methods can run between sweeps. An
				    // interrupt is only logged, and the loop goes on.
				    Thread.sleep(INTERVAL);
				}catch(Exception e){
				    LOG.error("",e);
				}
			}
		}
	}
}
