/*
 * Merges a partition's small RCFiles into one new RCFile on a single background worker thread,
 * which callers feed through a queue of merge tasks. For each task the worker copies every row of
 * the listed small files into the new file. It then replaces the small files' ZooKeeper entries
 * with one entry for the merged file, queues an index build when the table has indexes, and
 * removes the small files and their indexes. Before each poll, the worker also sweeps a map of
 * timestamped batches of files, deleting those whose wait time has passed. stop() empties that map
 * at once.
 */
package iie.idriller.loadserver.server.filemanager;

import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByRow;
import iie.idriller.loadserver.server.fileutil.RCFileWriter;
import iie.idriller.loadserver.server.indexmanager.DiskSelectPolicy;
import iie.idriller.loadserver.server.indexmanager.IndexBuildTask;
import iie.idriller.loadserver.server.indexmanager.IndexBuilder;
import iie.idriller.loadserver.server.indexmanager.IndexDelete;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.DataUtil;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.NetUtil;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件合并类
 */
public class FileMerge
{
	protected static final Logger LOG = LoggerFactory.getLogger(FileMerge.class);
	/**
	 * Unbounded queue filled by add() and drained only by MergeTaskThread, one task per loop pass.
	 */
	private BlockingQueue<MergeTask> mergeTaskQueue = new LinkedBlockingQueue<MergeTask>();
	/**
	 * Batches of files waiting to be deleted, keyed by a time in seconds. Both the worker sweep
	 * and stop() iterate it inside synchronized(DEL_FILE_MAP), so the two never delete the same
	 * batch at once.
	 */
	private ConcurrentHashMap<Long, ArrayList<FileStatus>> DEL_FILE_MAP = new ConcurrentHashMap<Long, ArrayList<FileStatus>>();	
	
	private static FileMerge fileMerge;
	/**
	 * Read by the worker at the top of each loop. Once set, the worker exits on its next pass,
	 * which can be up to a 60 second sleep later.
	 */
	private boolean stoped=false;
	private ServerConfiguration confInfo;
	/**
	 * Compared with the difference of two getCurrTimeStamp() values, so it must be in seconds.
	 */
	private int deleteSmallFileTime;//小文件被merge后删除的间隔(秒)
	/**
	 * Written by the worker thread to its own thread id, and passed to
	 * FileInfoCache.getNewFileName so merged file names come from this thread's id.
	 */
	private int threadId;
	private String node;
	
	private TableCaches tableCaches;
	private IndexBuilder indexBuilder;
	private DiskSelectPolicy diskSelectPolicy;
	private ZKHandle zkHandle;
	
	private FileMerge(ServerConfiguration confInfo) throws UnknownHostException
	{
		LOG.info("create file merge....");
		this.confInfo=confInfo;
		this.node=NetUtil.getHostName();
		this.deleteSmallFileTime=(Integer) this.confInfo.getValue(ServerConfiguration.DELETE_SMALL_FILE_TIME);
		
		this.tableCaches=TableCaches.getInstance();
		this.indexBuilder=IndexBuilder.getInstance();
		this.diskSelectPolicy=DiskSelectPolicy.getInstance();
		this.zkHandle = ZKHandlerFactory.getZKHandler(false);
		// Starts the single worker that runs both the delete sweep and the merges. Every merge
		// therefore runs one at a time, in queue order.
		new MergeTaskThread().start();
		
		// Daemon timer, so it does not keep the JVM alive. It logs the queue length and the count
		// of files waiting for deletion every 60 s, starting after 30 s.
		new Timer(true).schedule(new TimerTask()
        {	
        	@Override
            public void run()
            {
                LOG.info("Current MergeTask Queue Number[" + mergeTaskQueue.size() + "] DEL_FILE_MAP size is [" + getDeleteSmallFileNumber() + "]");
            }
        }, 30000, 60000);
		
	}
	
	/**
	 * Lazily builds the one shared instance. confInfo is used only on the first call; later calls
	 * return the existing instance and ignore their argument.
	 */
	public static synchronized FileMerge getInstance(ServerConfiguration confInfo) throws UnknownHostException
	{
		if(fileMerge==null)
			fileMerge=new FileMerge(confInfo);
		return fileMerge;
	}
	
	public boolean add(MergeTask mergeTask)
	{
		LOG.info("add mergs Task... ");
		return mergeTaskQueue.offer(mergeTask);
	}	
	
	/**
	 * Deletes every pending batch right away, whatever its age, rather than waiting for
	 * deleteSmallFileTime.
	 */
	public void stop() 
	{
		this.stoped = true;
		synchronized(DEL_FILE_MAP) 
		{
			Iterator<Map.Entry<Long,ArrayList<FileStatus>>> iterator= this.DEL_FILE_MAP.entrySet().iterator();
			while (iterator.hasNext()) 
			{
				Map.Entry<Long,ArrayList<FileStatus>> entry = iterator.next();
				ArrayList<FileStatus> value = entry.getValue();
				deleteSmallFile(value);
				LOG.info("MergeThread stop Delete delete SmallFile:[" + value + "]");
				iterator.remove();
			}
		}
	}
	
	
	
	/**
	 * Sums list sizes across all batches for the status log. For example, batches of 3 and 2 files
	 * give 5, and null lists count as 0.
	 */
	private int getDeleteSmallFileNumber()
	{
		int total=0;
		if(DEL_FILE_MAP==null || DEL_FILE_MAP.size()<=0)
		{
			return total;
		}
		for(Long key : DEL_FILE_MAP.keySet())
		{
			if(DEL_FILE_MAP.get(key) != null)
			{
				total += DEL_FILE_MAP.get(key).size();
			}
		}
		return total;
	}
	
	/**
	 * Whole seconds since the epoch, the same unit as the DEL_FILE_MAP keys and
	 * deleteSmallFileTime.
	 */
	private long getCurrTimeStamp()
	{
		return System.currentTimeMillis()/1000;
	}
	
	/**
	 * 删除合并后的小文件
	 * @param value
	 */
	public void deleteSmallFile(ArrayList<FileStatus> value)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			FileSystem fs = FileSystem.get(new org.apache.hadoop.conf.Configuration());
			for (int i = 0; i < value.size(); i++)
			{
				fs.delete(new Path(value.get(i).getFilepath()), true);
				sb.append(value.get(i).getFilename());
				sb.append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			LOG.info("Delete Small File[" + sb.toString() + "] success.");
		}
		catch (IOException e)
		{
			LOG.error("Delete Small File[" + sb.toString() + "] Failed!", e);
		}
	}
	
	/**
	 * Removes each file's entry from ZooKeeper under the given database and table. The partition
	 * string is split on "/", so "a/b" becomes the path list [a, b]. A null list does nothing.
	 */
	public void deleteMetaData(String dbUUID,String tableUUID,String partitions,List<FileStatus> fileStatuss)
	{
		if(fileStatuss == null)
		{
			return;
		}
		for (int i = 0; i < fileStatuss.size(); i++)
		{
			//删除元数据先
			zkHandle.unpublishFile(dbUUID, tableUUID, Arrays.asList(partitions.split("/")), fileStatuss.get(i).getFilename());
			LOG.info("delete from zk[" + dbUUID + "/" + tableUUID + "/" + partitions + "/" + fileStatuss.get(i).getFilename() + "] success..");
		}
	}
	
	
	/**
	 * Runs one merge in four steps: write the merged RCFile, swap the metadata in ZooKeeper, queue
	 * the index build, then delete the small files. Any exception aborts the remaining steps and
	 * reaches the worker's catch.
	 */
	public void mergeFile(MergeTask mergeTask,int threadId) throws Exception
	{
		LOG.info("start mergs file ");
		TableInfo tableInfo=this.tableCaches.getTableInfo(mergeTask.dbName, mergeTask.tablename);
		// The new file's path and name are fixed here. The Lucene and bloom-filter paths below are
		// derived from that same name.
		FileStatus fileStatus=getFile(mergeTask.dbName, mergeTask.tablename, mergeTask.pars,threadId);
		// The disk is chosen from the partition string. The same diskId goes into the Lucene path
		// and into the published metadata, so the two agree.
		int diskId=diskSelectPolicy.getDiskNumByPartitions(mergeTask.pars);
		
		String  luPath=FileUtil.getLucenePath(diskId, mergeTask.dbName, mergeTask.tablename, null, mergeTask.pars, fileStatus.getFilename());
		String bfPath = FileUtil.getBFPath(mergeTask.dbName, mergeTask.tablename, null, mergeTask.pars, fileStatus.getFilename());
		
		RCFileWriter rcFileWriter = new RCFileWriter(tableInfo,new Path(fileStatus.getFilepath()), new org.apache.hadoop.conf.Configuration());
		
		ArrayList<FileStatus> fileList = mergeTask.fileStatusList;
		String smallFileList = getSmallFileNames(fileList);
		
		long t1 = System.currentTimeMillis();
		try
		{
			// Rows are appended file by file in list order. Each reader is closed even if reading
			// fails partway.
			for (int i = 0; i < fileList.size(); i++)
			{
				RCFileReaderByRow rcFileReaderByRow = new RCFileReaderByRow(null, new Path(fileList.get(i).getFilepath()), new org.apache.hadoop.conf.Configuration(), null);
				try
				{
					String[] record = null;
					while((record = rcFileReaderByRow.read()) != null)
					{
						rcFileWriter.append(record);
					}
				}
				finally
				{
					rcFileReaderByRow.close();
				}
			}
		}
		finally
		{
			// Closing the writer in finally releases it even when a small file fails to read. The
			// exception still propagates, so no metadata is changed for a failed merge.
			rcFileWriter.close();
		}
		long t2 =System.currentTimeMillis();
		LOG.info("File_Merge_Thread has merged File[" + smallFileList + "] to new File:" + fileStatus.filename + " Use Time: " + (t2 - t1)/1000 + " sec");
		
		ArrayList<Partition> partitions = tableInfo.getPartitions();
		
		//先删除元数据然后再填充元数据
		deleteMetaData(tableInfo.getDbUUID(), tableInfo.getTableUUID(), mergeTask.pars, fileList);
		// The old entries are unpublished before the merged file is published, so ZooKeeper never
		// lists both the small files and the merged file together.
		FileMetaData fileMetaData=generateNewFileMetaData(fileList, fileStatus, diskId, partitions);
		zkHandle.publishFile(tableInfo.getDbUUID(),tableInfo.getTableUUID(), Arrays.asList(mergeTask.pars.split("/")), fileMetaData);
		
		//创建索引
		ArrayList<Index> indexs=tableInfo.getIndexs();
		// Tables with no indexes skip the index build entirely. The row count given to the task
		// comes from the metadata, not from counting written rows.
		if(indexs !=null && indexs.size()>0)
		{
			IndexBuildTask indexBuildTask=new IndexBuildTask(fileStatus.getFilepath(),luPath,bfPath,indexs, fileMetaData.getRows(), mergeTask.pars);
			indexBuilder.addTask(indexBuildTask);
			LOG.info("File_Merge_Thread add File[" + fileStatus.getFilename() + "] to IndexBuildTaskQueue.");
		}
		
		//合并完成后删除小文件及其索引
		deleteFileAndIndex(mergeTask.dbName, mergeTask.tablename, mergeTask.pars, indexs, fileList);
		LOG.info("File_Merge_Thread delete Small File[" + smallFileList + "] and index");
		
	}

	/**
	 * 删除小文件和索引
	 * @param dbName
	 * @param tablename
	 * @param pars
	 * @param indexs
	 * @param fileList
	 */
	private void deleteFileAndIndex(String dbName, String tablename,
			String pars, ArrayList<Index> indexs, ArrayList<FileStatus> fileList)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			FileSystem fs = FileSystem.get(new org.apache.hadoop.conf.Configuration());
			for (int i = 0; i < fileList.size(); i++)
			{
				fs.delete(new Path(fileList.get(i).getFilepath()), true);
				new IndexDelete().delIndexOfRCFile(dbName, tablename, pars, indexs, fileList);
				sb.append(fileList.get(i).getFilename());
				sb.append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			LOG.info("Delete Small File[" + sb.toString() + "] success.");
		}
		catch (IOException e)
		{
			LOG.error("Delete Small File[" + sb.toString() + "] Failed!", e);
		}
		
	}

	/**
	 * Builds the merged file's ZooKeeper record. The size is read back from HDFS after writing,
	 * and the ranges of all small files are combined by DataUtil.getNewRangMap using the table's
	 * partitions.
	 */
	private FileMetaData generateNewFileMetaData(ArrayList<FileStatus> fileList, FileStatus fileStatus,
			int diskId, ArrayList<Partition> partitions) throws IOException
	{
		FileMetaData fileMetaData=new FileMetaData();
		
		fileMetaData.setDiskid((byte) diskId);		
		fileMetaData.setLastModifiedtime(System.currentTimeMillis()/1000);
		fileMetaData.setName(fileStatus.getFilename());
		fileMetaData.setNode(this.node);
		fileMetaData.setSize(FileUtil.getHdfsFileSize(fileStatus.getFilepath()));
		// Rows are the sum of the small files' recorded counts. For example, files with 100, 200
		// and 50 records give 350.
		int rows = 0;
		List<Map<String, List<String>>> rangMaps=Lists.newArrayList();
		for (int i = 0; i < fileList.size(); i++)
		{
			rangMaps.add(fileList.get(i).getRanges());
			rows += fileList.get(i).getRecordsNum();
		}
		Map<String, List<String>> newRangeMap=DataUtil.getNewRangMap(rangMaps, partitions);
		fileMetaData.setRanges(newRangeMap);
		fileMetaData.setRows(rows);
		return fileMetaData;
	}
	
	

	/**
	 * Only describes a new file and touches no storage. The path comes from db, table and
	 * partitions plus a name taken from FileInfoCache for this thread id.
	 */
	public FileStatus getFile(String db, String table, String partitions,int threadId) throws UnknownHostException 
	{
		String newfile = FileInfoCache.getNewFileName(threadId);
		LOG.info("Return new File for Merge Thread:" + newfile);
		FileStatus fileStatus = new FileStatus();
		String filepath = FileUtil.getRCFilePath(db, table, partitions, newfile);
		fileStatus.setFilename(newfile);
		fileStatus.setFilepath(filepath);
		// Marked as being written, with zero records and empty ranges, because the file is filled
		// only after this returns.
		fileStatus.setWritting(true);
		fileStatus.setRecordsNum(0);
		Map<String, List<String>> ranges = new HashMap<String, List<String>>();
		fileStatus.setRanges(ranges);
		fileStatus.setLastUseTime(System.currentTimeMillis());
		return fileStatus;
	}
	
	//小文件合并完成后进行重命名
	@Deprecated
	private ArrayList<FileStatus> renameToDelete(ArrayList<FileStatus> fileList)
	{
		ArrayList<FileStatus> newList=Lists.newArrayList();
		if(fileList==null || fileList.size()<=0)
		{
			return newList;
		}
		
		String fileName="";
		
		try
		{
			FileSystem fs=FileSystem.get(new org.apache.hadoop.conf.Configuration());
			for (int i = 0; i < fileList.size(); i++)
			{
				fileName=fileList.get(i).getFilename();
				String filePath=fileList.get(i).getFilepath();
				fs.rename(new Path(filePath), new Path(filePath.replace(".rc", ".rc_d")));
				FileStatus fStatus=new FileStatus();
				fStatus.setFilename(fileName.replace(".rc", ".rc_d"));
				fStatus.setFilepath(filePath.replace(".rc", ".rc_d"));
				newList.add(fStatus);
			}
		}
		catch (IOException e)
		{
			LOG.error("renameToDelete rename file[" + fileName + "] to delete file failed!",e);
		}
		return newList;
	}
	
	/**
	 * Joins the names with commas and no trailing separator, for example "a,b,c". An empty list
	 * gives "".
	 */
	private String getSmallFileNames(List<FileStatus> fileStatuss)
    {
    	StringBuffer sb = new StringBuffer();
    	for(int i = 0 ;i <fileStatuss.size();i++)
    	{
    		if(i == 0)
    		{
    			sb.append(fileStatuss.get(i).getFilename());
    		}
    		else
    		{
    			sb.append(",");
    			sb.append(fileStatuss.get(i).getFilename());
    		}
    	}
    	return sb.toString();
    }
	
	
	private class MergeTaskThread extends Thread
	{
		@Override
		public void run()
		{
			LOG.info("MergeTaskThread start...........");
			// The id is truncated from long to int.
			threadId=(int) Thread.currentThread().getId();
			
			while(true)
			{
				try
				{			
					if(stoped)
					{
						LOG.info("Load Server stoped.FileMerge break.");
						break;
					}
					// Holds the lock only for the sweep, so stop() can run between sweeps and
					// merges.
					synchronized(DEL_FILE_MAP)
					{
						Iterator<Map.Entry<Long,ArrayList<FileStatus>>> iterator= DEL_FILE_MAP.entrySet().iterator();
						while (iterator.hasNext()) 
						{
							Map.Entry<Long,ArrayList<FileStatus>> entry = iterator.next();
							long key = entry.getKey();//delete timestamp
							ArrayList<FileStatus> value = entry.getValue();
							// A batch is deleted once it is at least deleteSmallFileTime seconds
							// old. For example, with key 1000 and a limit of 300, it goes at time
							// 1300 or later.
							if((getCurrTimeStamp()-key) >= deleteSmallFileTime)//delete Small File
							{
								deleteSmallFile(value);
								LOG.info("Time to Delete delete SmallFile:[" + value + "]");
								iterator.remove();
							}
						}
					}
					// poll() does not block. An empty queue leads to a 60 second sleep, so a task
					// added during the sleep waits until the sleep ends.
					MergeTask mergeTask=mergeTaskQueue.poll();
					if(mergeTask!=null)
					{
						mergeFile(mergeTask,threadId);
					}
					else
					{
						Thread.sleep(60000);
					}
				}
				catch(Exception e)
				{
					// Any failure, including one from mergeFile, is logged and the loop continues
					// with the next pass. A failed task is not requeued.
					LOG.error("", e);
				}
			}
		}
	}

}
