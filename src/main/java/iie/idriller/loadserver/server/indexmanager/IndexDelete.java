/*
 * Removes Lucene (.lu) and bloom-filter (.bf) index data for a database, table, partition or
 * single data file. Lucene index directories sit under
 * <disk>/iDriller/<dbUUID>/<tableUUID>/<index>[/<partition>] on each configured data disk, and an
 * external mv process moves them into the configured move-target directory instead of deleting
 * them. Bloom-filter data lives in the Hadoop file system and is deleted through FileSystem. Names
 * are turned into UUIDs through the shared TableCaches singleton, and a lookup that finds nothing
 * ends the call with false before any file is touched. Only the two partition-level methods also
 * drop the index entry in ZooKeeper, and only after the files were removed.
 */
package iie.idriller.loadserver.server.indexmanager;

import com.cloudera.impala.idriller.interaction.ZKHandle;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.filemanager.FileStatus;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.IndexTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.ShellCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类用于删除索引文件，提供删除的接口，外部调用接口进行索引的删除
 * 
 */
public class IndexDelete
{
	protected static final Logger LOG = LoggerFactory.getLogger(IndexDelete.class);
	private ServerConfiguration conf = ServerConfiguration.getInstance();
	/**
	 * Read once when the instance is built; every Lucene directory this class removes ends up in
	 * this directory.
	 */
	private String moveTargetPath = conf.getMoveTargetPath();
	private TableCaches tableCaches = TableCaches.getInstance();

	/**
	 * 删除dbName数据库对应的所有lu索引
	 * @param dbName
	 * @return boolean
	 */
	public boolean deleteLuIndexByDb(String dbName ){
		boolean result = false;
		// The database UUID, not its name, is the directory name on disk; an unknown database
		// leaves the result false and nothing is moved.
		String dbUuid = tableCaches.getDBuuid(dbName);
		if( dbUuid != null ) {
			result = removePath(dbUuid);
		}
		return result;
	}
	
	/**
	 * 删除数据库中 table 的索引，当 indexName==null 时，删除 db_name 下 table_name 表所属的索引文件；
	 * 当 indexName != null 时 ,删除当前索引
	 * @param dbName
	 * @param tableName
	 * @param indexName
	 * @return boolean
	 */
	public boolean deleteLuIndexByTable( String dbName, String tableName, String indexName ) {
		boolean result = false;
		String path = null;
		TableInfo table = tableCaches.getTableInfo(dbName, tableName);

		if( table != null ) {
			if( indexName == null){
				// Without an index name the whole table directory, with every index under it, is
				// moved.
				path = table.getDbUUID() + File.separator + table.getTableUUID();
			}else{
				path = table.getDbUUID() + File.separator + table.getTableUUID() + File.separator
					+ indexName;
			}
			// Only files are touched here; ZooKeeper metadata is left as it is.
			result = removePath(path);
		}
		return result;
	}
	
	/**
	 * 删除lu索引,根据分区进行删除
	 * @param dbName
	 * @param tableName
	 * @param partitionNames
	 * @param indexName
	 * @return boolean
	 */
	public synchronized boolean delLuIndexByPartition(String dbName, String tableName,String partitionNames, String indexName){
		boolean result = false;
		String path = null;
		ZKHandle zk = ZKHandlerFactory.getZKHandler(false);

		TableInfo tableInfo = tableCaches.getTableInfo(dbName, tableName);
		if(  indexName != null && tableInfo != null ) {
			path = tableInfo.getDbUUID() + File.separator + tableInfo.getTableUUID() + File.separator
				+ indexName;
			// The literal "empty", null and "" all mean no partition: the .lu directories directly
			// under the index directory are moved and the index is dropped for the whole table.
			// With a partition such as dt=1 the path becomes <dbUUID>/<tableUUID>/<index>/dt=1 and
			// only that partition's entry is dropped.
			if( !"empty".equals(partitionNames) && partitionNames != null && !"".equals(partitionNames)) {
				path = path + File.separator + partitionNames;
				result = removeFileInPath(path);
				// ZooKeeper is changed only when at least one .lu directory was moved, so the
				// metadata still lists the index if nothing could be moved.
				if(result){
					zk.dropIndexOnPartition(tableInfo.getDbUUID(),tableInfo.getTableUUID(), partitionNames, indexName);
				}else{
					LOG.info("delete partitions["+partitionNames + "] error in dbName[" + dbName + "] tableName [" + tableName + "]");
				}
			}else{
				result = removeFileInPath(path);
				if(result){
					zk.dropIndexByTable(tableInfo.getDbUUID(), tableInfo.getTableUUID(), indexName);
				}else{
					LOG.info("delete partitions["+partitionNames + "] error in dbName[" + dbName + "] tableName [" + tableName + "]");
				}
			}
		}else{
			return false;
		}
		return result;
	}

	/**
	 * 删除bloom索引
	 * @param dbName
	 * @param tableName
	 * @param partitionNames
	 * @param indexName
	 * @return boolean
	 */
	public synchronized boolean delBfIndexByPartition(String dbName, String tableName,String partitionNames, String indexName){
		boolean result = false;
		ZKHandle zk = ZKHandlerFactory.getZKHandler(false);

		TableInfo tableInfo = tableCaches.getTableInfo(dbName, tableName);
		if( indexName == null || tableInfo == null ) {
			return false;
		}

		// The result is the outcome of the last .bf directory deleted, so with no such directory
		// it stays false and ZooKeeper is left unchanged.
		result = delbfInPath(dbName, tableName, indexName, partitionNames);

		if( result ) {
			// Here only "empty" and null select the whole-table drop; an empty string takes the
			// partition branch and is passed to ZooKeeper as the partition name.
			if( "empty".equals(partitionNames) || partitionNames == null){
				zk.dropIndexByTable(tableInfo.getDbUUID(), tableInfo.getTableUUID(), indexName);
			}else{
				zk.dropIndexOnPartition(tableInfo.getDbUUID(),tableInfo.getTableUUID(), partitionNames, indexName);
			}
		}else {
			LOG.info("delete partitions["+partitionNames + "] error in dbName[" + dbName + "] tableName [" + tableName + "]");
			result = false;
		}

		return result;
		
	}

	/**
	 * 删除bloom索引
	 * @param dbName
	 * @param tableName
	 * @param indexName
	 * @return boolean
	 */
	public synchronized boolean delBfIndexByTable(String dbName, String tableName,String indexName){
		// Deletes the table's bloom-filter path for this index recursively, with no partition
		// part; ZooKeeper is not updated.
		return delbfByPath(dbName, tableName, indexName, null);
	}

	/**
	 * 删除bloom索引
	 * @param dbName
	 * @return boolean
	 */
	public synchronized boolean delBfIndexByDb(String dbName){
		// Same recursive delete with only the database given, so FileUtil.getBFPath gets null for
		// table, index and partition.
		return delbfByPath(dbName, null, null, null);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//内部接口，不能被外部调用

	/**
	 * 删除path路径下的所有文件
	 * @param path
	 * @return boolean
	 */
	private boolean removePath(String path){
		boolean result = false;
		boolean shellResult = false;
		List<String> dataPath = conf.getDataPath();
		if (dataPath != null) {
			for (String diskPath : dataPath) {
				// The same relative path is tried on each data disk, e.g. disk /data1 and path
				// db/tbl give /data1/iDriller/db/tbl.
				String diskFilePath = diskPath + File.separator + "iDriller" + File.separator + path;
				LOG.info("delete Path >>>>>>>>>:"
						+ diskFilePath);
				File file = new File(diskFilePath);
				// A path that resolves outside, or exactly onto, that disk's iDriller directory is
				// skipped for this disk.
				if (!isWithin(new File(diskPath + File.separator + "iDriller"), file)) {
					LOG.error("delete file path " + diskFilePath + " is outside of " + diskPath);
					continue;
				}
				if (file.exists() && file.isDirectory()) {
					try{
						shellResult = moveToTarget(diskFilePath, moveTargetPath + File.separator);
						if(!shellResult){
							LOG.error("delete file path " + diskFilePath + " error...");
						}
					}catch(IOException e){
						LOG.error("delete file path " + diskFilePath + " error : " + e);
						shellResult = false;
					}
					// Once any disk's move succeeds the result stays true, so the method returns
					// true if at least one disk had the directory and moved it, and false if none
					// did.
					if( shellResult || result ) {
						result = true;
					}else{
						result = false;
					}
				} else {
					LOG.info("the file : " + diskFilePath
							+ " you want to delete does not exist.");
				}
			}
		}
		return result;
	}
	
	/**
	 * 删除path路径下后缀为lu字符串的文件夹
	 * @param path
	 * @return boolean
	 */
	private boolean removeFileInPath( String path ){
		boolean result = false;
		boolean shellResult = false;
		List<String> dataPath = conf.getDataPath();
		if( dataPath != null ){
			for( String diskPath : dataPath ) {
				String diskFilePath = diskPath + File.separator + "iDriller" + File.separator + path;
				LOG.info("delete Path >>>>>>>>>:"
						+ diskFilePath);
				File file = new File(diskFilePath);
				if (!isWithin(new File(diskPath + File.separator + "iDriller"), file)) {
					LOG.error("delete file path " + diskFilePath + " is outside of " + diskPath);
					continue;
				}
				// A missing path is only logged; listFiles then returns null and the check below
				// skips the disk.
				if (!file.exists() || !file.isDirectory()) {
					LOG.info("the file : " + diskFilePath
							+ " you want to delete does not exist.");
				}
				File[] childrenFiles = file.listFiles();
				if( childrenFiles == null || childrenFiles.length <= 0 ) {
					continue;
				}
				for (File f : childrenFiles) {
					// Only subdirectories whose names end in .lu are moved; plain files and other
					// directories under the path stay in place.
					if (f.isDirectory() && f.getName().endsWith(".lu")) {
						String filePath = f.getPath();
						try {
							shellResult = moveToTarget(filePath, moveTargetPath + File.separator);
							if(!shellResult) {
								LOG.error("delete file path " + filePath
										+ " error...");
							}
						} catch (IOException e) {
							LOG.error("delete file path " + filePath
									+ " error : " + e);
							shellResult = false;
						}
						// As in removePath, one successful move on any disk makes the whole result
						// true.
						if( shellResult || result  ){
							result = true;
						}else {
							result = false;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Both paths are made absolute and normalized, so . and .. segments are resolved before the
	 * prefix test. Path.startsWith compares whole name elements, so /data1/iDriller2 is not inside
	 * /data1/iDriller. A path equal to the base is refused, so the iDriller directory itself is
	 * never moved by this class.
	 */
	private static boolean isWithin(File base, File file) {
		java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
		java.nio.file.Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(basePath) && !filePath.equals(basePath);
	}

	private static boolean moveToTarget(String source, String targetDir) throws IOException {
		// -f stops mv from prompting, --backup=numbered keeps an entry of the same name already in
		// the target as a numbered backup instead of overwriting it, and -- makes a source
		// starting with '-' count as a path; stderr is merged into stdout.
		Process process = new ProcessBuilder("mv", "-f", "--backup=numbered", "--", source, targetDir)
				.redirectErrorStream(true).start();
		try (InputStream in = process.getInputStream()) {
			// The output is read to the end and discarded so the child cannot block on a full pipe
			// while waitFor waits for it.
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
			}
		}
		try {
			// Exit status 0 means the move worked; an interrupt restores the thread's interrupt
			// flag and comes out as an IOException, which callers log and treat as a failed move.
			return process.waitFor() == 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	/**
	 * 删除dbName/tableName/idexName/partitionNames 下的bloomfilter
	 * @param dbName
	 * @param tableName
	 * @param indexName
	 * @param partitionNames
	 * @return boolean
	 */
	private static boolean delbfByPath(String dbName, String tableName,String indexName,String partitionNames){
		boolean result = false;
		Configuration conf = new Configuration();
		FileSystem fs = null;

		String bfPath = FileUtil.getBFPath(dbName, tableName, indexName, partitionNames, null);

		LOG.info("delete fbPath>>>>>>>>>>>>>>>>:" + bfPath);
		try {
			fs = FileSystem.get(conf);
			// Deletes recursively the whole path that FileUtil.getBFPath builds from the parts
			// given; an IOException gives false.
			result = fs.delete(new Path(bfPath), true);
		} catch (IOException e) {
			result = false;
			LOG.error("delete bloomfilter index in hdfs error: " + e);
		}
		return result;
	}

	/**
	 * 删除dbName/tableName/idexName/partitionNames 下以.bf结尾的文件夹
	 * @param dbName
	 * @param tableName
	 * @param indexName
	 * @param partitionNames
	 * @return boolean
	 */
	private static boolean delbfInPath(String dbName, String tableName,String indexName,String partitionNames){
		boolean result = false;
		Configuration conf = new Configuration();
		FileSystem fs = null;

		String bfPath = FileUtil.getBFPath(dbName, tableName, indexName, partitionNames, null);

		LOG.info("delete fbPath>>>>>>>>>>>>>>>>:" + bfPath);
		try {
			fs = FileSystem.get(conf);
			// Only direct children are listed, and each child directory whose path ends in .bf is
			// deleted recursively; a path that cannot be listed raises an IOException and gives
			// false.
			RemoteIterator<LocatedFileStatus> files = fs.listLocatedStatus(new Path(bfPath));
			while(files.hasNext()){
				LocatedFileStatus file = files.next();
				if (file.isDirectory() && file.getPath().toString().endsWith(".bf")) {
					result = fs.delete(file.getPath(), true);
				}
			}
		} catch (IOException e) {
			result = false;
			LOG.error("delete bloomfilter index in hdfs error: " + e);
		}
		return result;
	}

	/**
	 * For each data file in fileList and each index in indexs, removes the index data built for
	 * that one file. Other files and indexes are still tried after a failure, but the result turns
	 * false if a bloom-filter delete threw or a Lucene move failed. Null lists mean there is
	 * nothing to do and give true; an unknown table gives false.
	 */
	public boolean delIndexOfRCFile(String dbName, String tableName, String partitions, ArrayList<Index> indexs, ArrayList<FileStatus> fileList) {

		boolean result=true;
		if(indexs==null || fileList==null)
			return result;
		TableInfo tableInfo=tableCaches.getTableInfo(dbName, tableName);
		if(tableInfo==null)
			return false;

		for(int i=0;i<fileList.size();i++){
			FileStatus fileStatus=fileList.get(i);
			for( int j=0; j < indexs.size() ; j++){
				String indexPath="";
				Index index=indexs.get(j);

				switch(index.getIndexType())
				{
				case BLOOMFILTER:
					indexPath=FileUtil.getBFPath(dbName, tableName, index.getIndexName(), partitions,fileStatus.getFilename());
					try {
						// The per-file bloom-filter path is deleted only if it exists, so a
						// missing one counts as success.
						FileSystem fs= FileSystem.get(new Configuration());
						if( fs.exists(new Path(indexPath)) )
							fs.delete(new Path(indexPath),true);
					} catch (Exception e) {
						LOG.error("delete bloomfilter index in hdfs error:", e);
						result=false;
					}
					break;
				case LUCENE:
					// The Lucene directory name is the data file name with .rc replaced by .lu,
					// e.g. 000001.rc becomes 000001.lu. It sits under the partition directory when
					// one is given, and removePath moves it from every data disk.
					if(partitions!=null && partitions!="")
						indexPath=tableInfo.getDbUUID()+ File.separator+ tableInfo.getTableUUID()+File.separator + index.getIndexName()+ File.separator +partitions+ File.separator + fileStatus.getFilename().replace(".rc", ".lu");
					else
						indexPath=tableInfo.getDbUUID()+ File.separator+ tableInfo.getTableUUID()+ File.separator + index.getIndexName()+ File.separator + fileStatus.getFilename().replace(".rc", ".lu");
					// A path not moved makes the result false, and the loop continues with the
					// next file and index.
					if(!removePath(indexPath))
						result=false;
					break;
				// Index types other than bloom filter and Lucene have nothing to remove here.
				default:
					break;
				}
			}
		}
		return result;
	}
}
