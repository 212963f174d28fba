/*
 * Package-private holder for a list of files from one table, the time of its last merge and a
 * running total of records. The constructor sets the total directly and addTotalnum adds to it.
 */
package iie.idriller.loadserver.server.filemanager;

import java.util.ArrayList;

class MergeStatus{
	ArrayList<FileStatus> filepathList;
	long lastMergeTime;
	String tablename;
	int totalnum;
	/**
	 * No bounds check: totalnum is an int, so a sum above Integer.MAX_VALUE wraps to a negative
	 * value.
	 */
	public void addTotalnum(int n) {
		totalnum += n;
	}
	public int getTotalnum() {
		return totalnum;
	}
	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}
	public ArrayList<FileStatus> getFilepathList() {
		return filepathList;
	}
	public void setFilepathList(ArrayList<FileStatus> filepathList) {
		this.filepathList = filepathList;
	}
	public long getLastMergeTime() {
		return lastMergeTime;
	}
	public void setLastMergeTime(long lastMergeTime) {
		this.lastMergeTime = lastMergeTime;
	}
	public String getTablename() {
		return tablename;
	}
	public void setTablename(String tablename) {
		this.tablename = tablename;
	}
	public MergeStatus(ArrayList<FileStatus> filepathList, long lastMergeTime,
			String tablename, int total) {
		this.filepathList = filepathList;
		this.lastMergeTime = lastMergeTime;
		this.tablename = tablename;
		this.totalnum = total;
	}
	@Override
	public String toString() {
		// The file list prints through each FileStatus's own toString.
		return "[fileList:" + filepathList + ",table:" + tablename + ",total:" + totalnum + "]";
	}
	
}
