/*
 * Package-private value bundle for one merge job: the task type, the files, the database, the
 * table, a partition string and a final count, all held in public fields set by the constructor.
 */
package iie.idriller.loadserver.server.filemanager;

import iie.idriller.loadserver.server.prototype.TaskType;

import java.util.ArrayList;

class MergeTask {
	public TaskType tasktype;
	public ArrayList<FileStatus> fileStatusList;
	public String dbName;
	public String tablename;
	public String pars;
	public int num;
	public MergeTask(TaskType tasktype,
			ArrayList<FileStatus> fileStatusList,  String dbName, String tablename, String partitions,int finalnum) {
		this.tasktype = tasktype;
		this.fileStatusList = fileStatusList;
		this.dbName = dbName;
		this.tablename = tablename;
		// finalnum is stored as num and partitions as pars.
		num = finalnum;
		pars = partitions;
	}
	
	
}
