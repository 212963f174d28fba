/*
 * Expires data files that this host wrote once they outlive their table's data life time. Each
 * execute pass first empties the local move-target directory, then walks every cached database and
 * table, unpublishes expired files through the ZK handle, and queues their HDFS paths (data,
 * binary and bloom-filter) and local Lucene directories in two maps. Both maps use the same key,
 * built from the database UUID, the table UUID and the partition spec when there is one. The HDFS
 * paths are then deleted and the Lucene directories moved into the target directory, which the
 * next pass clears.
 */
package iie.idriller.loadserver.server.index.datalife;

import com.cloudera.impala.catalog.HdfsPartition;
import com.cloudera.impala.idriller.interaction.ZKHandle;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.IndexTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.NetUtil;
import iie.idriller.loadserver.utils.ShellCommand;
import iie.idriller.loadserver.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLifeExecutor {
	
	private Logger LOG = LoggerFactory.getLogger(DataLifeExecutor.class);

	private TableCaches tableCache = null;
	
	private ServerConfiguration conf = null;
	
	/**
	 * Local Lucene directories queued for moving, grouped by the same key as delHDFSFilePath; it
	 * is created anew in each execute, so it is null before the first one.
	 */
	private Map<String ,List<String>> delLuFilePath = null;
	
	/**
	 * HDFS paths to delete, keyed by dbUUID/tableUUID plus /partitionSpec when the file has one;
	 * filled through getHDFSFileToDel and cleared by moveHdfsFile.
	 */
	private Map<String ,List<String>> delHDFSFilePath = null;
	
	/**
	 * Separates the host, creation time and remaining parts of a file name; used both for the
	 * ownership test and in getFileCreateTime.
	 */
	private final String FILE_SPLIT="_";
	
	private String fileSeparator = File.separator;
	
	/**
	 * Local directory that receives moved Lucene directories; its contents are removed at the
	 * start of the next execute.
	 */
	private String moveToPath = null;
	
	private String ip = null;
	
	
	public DataLifeExecutor() {
		delHDFSFilePath = new HashMap<String ,List<String>>();
		this.tableCache = TableCaches.getInstance();
		this.conf = ServerConfiguration.getInstance();
		this.moveToPath = conf.getMoveTargetPath();
		try {
			// If the local address cannot be resolved, ip stays null and setFileToDel returns
			// without queuing anything.
			ip = NetUtil.getLocalIp();
		} catch (UnknownHostException e) {
			LOG.error("get LocalIp error");
		}
	}
	
	public void execute() {
		LOG.info("begin dataLife execute...");
		delLuFilePath = new HashMap<String ,List<String>>();
		LOG.info("start delete file in "+moveToPath+".....");
		// Clearing the target first means directories moved later in this pass survive until the
		// next pass.
		deleteFile();
		LOG.info("start setFileToDel()....");
		this.setFileToDel();
		LOG.info("start moveHdfsFile()....");
		this.moveHdfsFile();
		// Only the local move is guarded here; an exception from the earlier steps propagates to
		// the caller.
		try {
			LOG.info("start moveLuFile()....");
			this.moveLuFile();
		} catch (Exception e) {
			LOG.error("delete file in Physical error : " + e);
		}
	}
	
	private void setFileToDel() {
		Set<String> dbList = tableCache.getDBsInCache();
		LOG.info(">>>>>>>>>>>>>>>>dbList" + dbList);
		ZKHandle zk = ZKHandlerFactory.getZKHandler(false);
		List<HdfsPartition.FileDescriptor> files = null;
		// One timestamp for the whole pass, so every file is judged against the same moment.
		long nowTime = System.currentTimeMillis();
		String key = null;
		String filePath = null;
		String bnPath = null;
		String fileName = null;
		String dbName = null;
		String tblName = null;
		List<String> partitionList = null;
		
		if (dbList == null || ip == null)
			return;
		
		for (String db : dbList) {
			dbName = db;
			Set<String> tblNames = tableCache.getTabNameInCache(dbName);
			LOG.info(">>>>>>>>>>>>>>>>tblNames" + tblNames);
			if (tblNames != null && tblNames.size() > 0) {
				for (String tbl : tblNames) {
					tblName = tbl;
					TableInfo tableInfo = tableCache.getTableInfo(dbName, tblName);
					// A life time of zero or less turns expiry off for the table.
					if (tableInfo.getDataLifeTime() <= 0)
						continue;
					files = zk.getFilesByTable(tableInfo.getDbUUID(), tableInfo.getTableUUID());
					if (files == null || files.size() <= 0)
						continue;
					for (HdfsPartition.FileDescriptor file : files) {
						fileName = file.getFileName();
						LOG.info(">>>>>>>>>>>>>>>>fileName:  " + fileName);

						// expired: older than dataLifeTime * 10 seconds, and written by this host
						if ( nowTime - getFileCreateTime(fileName) > tableInfo.getDataLifeTime() * 10 * 1000 && fileName.startsWith(ip + FILE_SPLIT)) {

							// For a partitioned file, partitionList holds the spec split by the
							// file separator for unpublishFile; for an unpartitioned one it is
							// null.
							if (file.getPartitionSpec() != null && !file.getPartitionSpec().equals("")) {
								partitionList = StringUtil.getParList(file.getPartitionSpec(), fileSeparator);
								// Example: database UUID d1, table UUID t1 and partition spec p=1
								// give key d1/t1/p=1 on Unix; without a spec the key is d1/t1.
								key = tableInfo.getDbUUID() + fileSeparator + tableInfo.getTableUUID() + fileSeparator + file.getPartitionSpec();
							} else {
								partitionList = null;
								key = tableInfo.getDbUUID() + fileSeparator + tableInfo.getTableUUID();
							}
							LOG.info(">>>>>>>>>>>>>>>>key : " + key);
							filePath = FileUtil.getRCFilePath(dbName, tblName, file.getPartitionSpec(), fileName);
							LOG.info(">>>>>>>>>>>>>>>>filePath : " + filePath);
							this.getHDFSFileToDel(key).add(filePath);

							bnPath = FileUtil.getBinaryPath(dbName, tblName, file.getPartitionSpec(), fileName);
							LOG.info(">>>>>>>>>>>>>>>>bnPath : " + bnPath);
							this.getHDFSFileToDel(key).add(bnPath);
							
							// delete zk file
							zk.unpublishFile(tableInfo.getDbUUID(), tableInfo.getTableUUID(), partitionList, fileName);
							LOG.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>");
							
							// With no indexes, only the data and binary files are queued and the
							// loop moves on to the next file.
							if (tableInfo.getIndexs() == null || tableInfo.getIndexs().size() <= 0)
								continue;
							for (Index index : tableInfo.getIndexs()) {
								if (index.getIndexType() == IndexTypeEnum.LUCENE) {
									// Lucene output may sit under any configured data path, so
									// every path is probed.
									List<String> paths = conf.getDataPath();
									for (String path : paths) {
										String tPath = null;
										if (file.getPartitionSpec() != null	&& !file.getPartitionSpec().equals("")) {
											tPath = "iDriller" + fileSeparator + tableInfo.getDbUUID()
													+ fileSeparator + tableInfo.getTableUUID() + fileSeparator
													+ index.getIndexName() + fileSeparator + file.getPartitionSpec();
										} else {
											tPath = "iDriller" + fileSeparator + tableInfo.getDbUUID()
													+ fileSeparator + tableInfo.getTableUUID() + fileSeparator
													+ index.getIndexName();
										}
										// Every ".rc" in the name becomes ".lu". The Lucene output
										// is looked for as a directory under each configured data
										// path, and only existing directories are queued for
										// moveLuFile.
										String luPath = path + fileSeparator + tPath + fileSeparator + fileName.replace(".rc", ".lu");
										File luFile = new File(luPath);
										LOG.info(">>>>>>>>>>>>>>>>luPath : " + luPath);
										if (luFile.exists() && luFile.isDirectory()) {
											if (!delLuFilePath.containsKey(key)) {
												delLuFilePath.put(key, new ArrayList<String>());
											}
											delLuFilePath.get(key).add(luPath);
										}
									}
								} else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
									// Bloom-filter files live on HDFS, so they join the same
									// delete list as the data file.
									String bfPath = FileUtil.getBFPath(dbName, tblName, index.getIndexName(),file.getPartitionSpec(), fileName);
									LOG.info(">>>>>>>>>>>>>>>>bfPath : " + bfPath);
									this.getHDFSFileToDel(key).add(bfPath);
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void moveLuFile() {
		LOG.info("start move file...");
		int successSize = 0;
		int falseSize = 0;
		int totalSize = delLuFilePath.size();
		
		if (delLuFilePath != null && delLuFilePath.size() > 0) {
			for (String key : delLuFilePath.keySet()) {
				List<String> paths = delLuFilePath.get(key);
				for (String path : paths) {
					// With -f mv does not prompt, and --backup=numbered keeps an existing entry of
					// the same name in the target as a numbered backup instead of replacing it, so
					// same-named directories from different data paths all survive.
					String shellCommand = "mv "+path+" -f --backup=numbered "+moveToPath+"/";
					try {
						boolean result = ShellCommand.executShell(shellCommand);
						if (result) successSize ++;
						else {
							LOG.error("move path "+path+" error");
							falseSize ++;
						}
					} catch (IOException e) {
						LOG.error("execute shell "+shellCommand+" error:"+e);
						falseSize ++;
					}
				}
			}
		}
		// Cleared so the next pass does not try to move the same paths again.
		if (delLuFilePath != null) delLuFilePath.clear();
		LOG.info("total ["+totalSize+"] file to be delete ,success ["+successSize+"] false ["+falseSize+"]");
		LOG.info("end move file ...");
	}
	
	private void moveHdfsFile() {
		LOG.info("start move file in hdfs...");
		int successSize = 0;
		int falseSize = 0;
		int totalSize = delHDFSFilePath.size();
		
		if (delHDFSFilePath != null && delHDFSFilePath.size() > 0) {
			for (String key : delHDFSFilePath.keySet()) {
				List<String> paths = delHDFSFilePath.get(key);
				if (paths != null && paths.size() > 0) {
					for (String path : paths) {
						// Each path is deleted recursively; an IOException is logged inside
						// delHDFSFileByPath and does not stop the loop.
						delHDFSFileByPath(path);
					}
				}
			}
		}
		if (delHDFSFilePath != null) delHDFSFilePath.clear();
		LOG.info("total ["+totalSize+"] file to be delete ,success ["+successSize+"] false ["+falseSize+"]");
		LOG.info("end move file ...");
	}
	
	private void deleteFile(){
		
			// The glob removes the entries inside moveToPath and leaves the directory itself in
			// place.
			String shellCommand = "rm -rf "+moveToPath+"/*";
			try {
				boolean result = ShellCommand.executShell(shellCommand);
				if (!result) {
					LOG.error("remove file in "+moveToPath+" error...");
				}
			} catch (IOException e) {
				LOG.error("remove file in "+moveToPath+" error...");
			}
	}
	
	/**
	 * Resolves the default file system from a new Hadoop Configuration on each call and deletes
	 * the path recursively; returns false on IOException or when delete reports nothing removed.
	 */
	private boolean delHDFSFileByPath(String path) {
			boolean result = false;
			Configuration conf = new Configuration();
			FileSystem fs = null;
			try {
				fs = FileSystem.get(conf);
				result = fs.delete(new Path(path), true);
			} catch (IOException e) {
				result = false;
				LOG.info("delete binary file in hdfs error: " + e);
			} 
			return result;
	}
	
	/**
	 * Reads the creation time from names with exactly three underscore-separated parts, for
	 * example h_1000_x.rc yields 1000. Any other shape yields Long.MAX_VALUE, so nowTime minus it
	 * is negative and the file never counts as expired; a non-numeric middle part throws
	 * NumberFormatException.
	 */
	private long getFileCreateTime(String fileName){
		String[] f = fileName.split(FILE_SPLIT);
		if(f.length == 3){
			return Long.valueOf(f[1]);
		}
		return Long.MAX_VALUE;
	}
	
	/**
	 * Returns the list for key, creating and storing an empty one on first use so callers can add
	 * to it directly.
	 */
	private List<String> getHDFSFileToDel(String key){
		List<String> result = delHDFSFilePath.get(key);
		if(result == null){
			result = new ArrayList<String>();
			delHDFSFilePath.put(key, result);
		}
		return result;
	}
}
