/*
 * Walks one table's HDFS directory tree once, as its own thread, and sorts each file that belongs
 * to this host. Files newer than startTime are only counted. Files ending in ".rc_d" are deleted.
 * Files with no ZooKeeper record are counted. Files with fewer rows than the configured limit go
 * to FileInfoCache as small files. The rest are stable files that get an index build queued when
 * they lack indexes. Partition strings are built from the directory names passed during the
 * recursion, and the counters are logged when the scan finishes.
 */
package iie.idriller.loadserver.server.filemanager;

import com.cloudera.impala.catalog.HdfsPartition;
import com.cloudera.impala.idriller.interaction.ZKHandle;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.indexmanager.DiskSelectPolicy;
import iie.idriller.loadserver.server.indexmanager.IndexBuildTask;
import iie.idriller.loadserver.server.indexmanager.IndexBuilder;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.NetUtil;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @file_name FileScanTask.java
 * @description 遍历表下所有的RCFile，并将小文件加到FileInfoCache
 */
public class FileScanTask extends Thread
{
	private TableInfo 			tableInfo 		= null;
	private FileInfoCache		fileInfoCache	= null;
	private IndexBuilder 		indexBuilder 	= null;
	private ZKHandle 			zkHandle 		= null;
	private String 				tablePath		= null;
	private long				startTime;
	private ServerConfiguration serverConfiguration = null;
	private int newFileCount = 0;
	private int smallFileCount = 0;
	private int stableFileCount = 0;
	/**
	 * Row limit from the configuration. A file with fewer rows counts as small; a file with this
	 * many or more counts as stable.
	 */
	private int maxFileRecord = 0;
	private int total = 0;
	private int haveNoMetaData = 0;
	/**
	 * The local IP. A file belongs to this host only if its name contains this value. When the
	 * lookup fails it stays null and run() does nothing.
	 */
	private String hostIP = null;
	
	private final static Logger LOG=LoggerFactory.getLogger(FileScanTask.class);


	//在初始化时需要的参数
	public FileScanTask(ServerConfiguration serverConfiguration, TableInfo tableInfo, FileInfoCache fileInfoCache, IndexBuilder indexBuilder,
						ZKHandle zkHandle, long startTime)
	{
		this.serverConfiguration = serverConfiguration;
		this.tableInfo = tableInfo;
		this.fileInfoCache = fileInfoCache;
		this.indexBuilder = indexBuilder;
		this.zkHandle = zkHandle;
		this.startTime = startTime;
		
		maxFileRecord = (Integer) this.serverConfiguration.getValue(ServerConfiguration.STABLEFILE_RECORD_NUM);
		
		try 
		{
			hostIP = NetUtil.getLocalIp();
		} 
		catch (UnknownHostException e) 
		{
			LOG.error("Get HostIP failed!",e);
			this.hostIP = null;
		}
	}
	
	/**
	 * 遍历每张表下所有的rc文件。
	 * 1、若该文件属于这台机器，则可以管理；2、若该文件在StartTime之后有更新，则只计数不处理
	 */
	@Override
	public void run()
	{
		long t_start = System.currentTimeMillis();
		tablePath = tableInfo.getLocation();
		// Without an IP no file could match the host filter, so the scan is skipped, including its
		// summary logs.
		if(hostIP == null)
		{
			return;
		}
		try 
		{
			FileSystem fs = FileSystem.get(new org.apache.hadoop.conf.Configuration());
			org.apache.hadoop.fs.FileStatus fileStatus = fs.getFileStatus(new Path(tablePath));
			String currentPartition = "";
			// The table root is passed with isFirst true, so its own name is never added to
			// partition strings.
			traversalAllFiles(fs, tableInfo, fileStatus, currentPartition, true);
		} 
		catch (IOException e)
		{
			LOG.error("", e);
		}
		long t_end = System.currentTimeMillis();
		LOG.info("**** Scan table Path:" + tableInfo.getLocation() + " success.");
		LOG.info("Files total:[" + total + "] small File:[" + smallFileCount + "] stable:[" + stableFileCount + "] new:[" + newFileCount + "] timetaken:" + (t_end-t_start) / 1000.0 + " secs");
		LOG.info("Can not get MetaData from zk:[" + haveNoMetaData + "]");
	}
	
	private void traversalAllFiles(FileSystem fs, TableInfo tableInfo, org.apache.hadoop.fs.FileStatus fileStatus, String currentPartition, boolean isFirst)
    {
		try
		{
			if(fileStatus == null)
			{
				LOG.error("File Scan Task traversalAllFiles Error:" + fileStatus);
				return;
			}
			Path path = fileStatus.getPath();
			if(fileStatus.isFile()) //处理文件
			{
				// Files from other hosts are skipped before any counting, so total covers only
				// this host's files.
				if(fileStatus.getPath().getName().contains(hostIP) == false)//本机过滤，每个文件均需要带有ip
				{
					return;
				}
				total ++;
				String partitions = "";
				// Drops the leading separator added during the recursion. For example, "/p=1/q=2"
				// becomes "p=1/q=2", and the table root gives "".
				if(currentPartition != "" && currentPartition.length() >=1)
				{
					partitions = currentPartition.substring(1);
				}
				else
				{
					partitions = currentPartition;
				}
				LOG.info("Table:[" + this.tableInfo.getDbName() + "." + this.tableInfo.getTableName() + "] partition:[" + partitions + "] File:[" + path.getName() + "]");
				// Files changed after startTime are only counted, so files still being written are
				// left alone.
				if (fileStatus.getModificationTime() > this.startTime) //新生成的文件
				{
					newFileCount ++;
					return;
				}
				if(path.getName().endsWith(".rc_d")) //已经被合并过的文件直接删除
				{
					fs.delete(path, true);
					return;
				}

				//从zk中读取文件的元数据信息
				HdfsPartition.FileDescriptor fileDescriptor = zkHandle.getFile(tableInfo.getDbUUID(), tableInfo.getTableUUID(), partitions, path.getName());
				// A missing record only increments haveNoMetaData. The file is neither cached nor
				// indexed.
				if(fileDescriptor == null) //获取的元数据为空，统计这部分元数据不一致的情况
				{
					this.haveNoMetaData ++;
					return;
				}
				String rcFilePath = FileUtil.getRCFilePath(tableInfo.getDbName(), tableInfo.getTableName(), partitions, path.getName());
				FileStatus fileS = new FileStatus(path.getName(), false , fileDescriptor.getRows(), rcFilePath, fileDescriptor.getRanges());
				// Small files return here without an index check, so indexes are built for them
				// only after a merge.
				if(fileDescriptor.getRows() < maxFileRecord) //为小文件，后续需要对小文件进行合并操作
				{
					this.fileInfoCache.addFile(tableInfo.getDbName(), tableInfo.getTableName(), partitions, fileS);
					smallFileCount ++;
					return; //小文件先不进行索引操作
				}
				
				//检查索引是否存在，如不存在则需要重建索引
				if(fileDescriptor.getIndexes() == null && this.tableInfo.getIndexs() != null && this.tableInfo.getIndexs().size() > 0)
				{
					String luPath = FileUtil.getLucenePath(DiskSelectPolicy.getInstance().getDiskNumByPartitions(partitions), 
							this.tableInfo.getDbName(), this.tableInfo.getTableName(), null, partitions, path.getName());
					String bfPath = FileUtil.getBFPath(this.tableInfo.getDbName(), this.tableInfo.getTableName(), null, partitions, path.getName());
					IndexBuildTask indexBuildTask = new IndexBuildTask(rcFilePath, luPath, bfPath, this.tableInfo.getIndexs(), 
																						fileDescriptor.getRows(), partitions);
					this.indexBuilder.addTask(indexBuildTask);
				}
				this.stableFileCount ++;
				return;
			}
			else if(fileStatus.isDirectory()) //递归本层的子文件夹
			{
				// Each child gets the current directory's name appended, unless this is the root.
				// For example, under root/p=1 the children receive "/p=1".
				for(org.apache.hadoop.fs.FileStatus childStatus : fs.listStatus(path))
				{
					String childPartition = currentPartition;
					if(isFirst == false)
					{
						childPartition  = currentPartition + File.separator + path.getName();
					}
					traversalAllFiles(fs, tableInfo, childStatus, childPartition, false);
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends only the subtree in this call. The parent's loop goes on with the
			// next sibling.
			LOG.error("File Scan Task traversalAllFiles Error:", e);
		}			
    }
}
