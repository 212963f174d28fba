/*
 * Mutable record of one file: its name, path, record count, whether it is being written, when it
 * was last used, a map of string ranges and a read-merge flag. Ordering is by record count,
 * largest first.
 */
package iie.idriller.loadserver.server.filemanager;

import java.util.List;
import java.util.Map;

public class FileStatus implements Comparable<FileStatus>{
	String filename;
	/**
	 * Starts false unless the full constructor sets it.
	 */
	boolean isWritting = false;
	int recordsNum;
	public String filepath;
	/**
	 * Stays 0 until setLastUseTime is called; neither constructor sets it.
	 */
	public long lastUseTime = 0;
	/**
	 * Public, like filepath, so other classes can change it without the setter.
	 */
	public Map<String, List<String>> ranges;
	boolean isReadMerge;

	public String getFilepath() {
		return filepath;
	}
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public boolean isWritting() {
		return isWritting;
	}
	public void setWritting(boolean isWritting) {
		this.isWritting = isWritting;
	}
	public int getRecordsNum() {
		return recordsNum;
	}
	public void setRecordsNum(int recordsNum) {
		this.recordsNum = recordsNum;
	}
	public Map<String, List<String>> getRanges() {
		return ranges;
	}
	public void setRanges(Map<String, List<String>> ranges) {
		this.ranges = ranges;
	}
	/**
	 * isReadMerge is always false after construction, and lastUseTime stays 0.
	 */
	public FileStatus(String filename, boolean isWritting, int recordsNum,
			String filePath, Map<String, List<String>> ranges) {
		this.filename = filename;
		this.isWritting = isWritting;
		this.recordsNum = recordsNum;
		this.filepath = filePath;
		this.ranges = ranges;
		this.isReadMerge = false;
	}
	/**
	 * Leaves the name, path and ranges null and recordsNum 0.
	 */
	public FileStatus() {
		this.isReadMerge = false;
	}
	public long getLastUseTime() {
		return lastUseTime;
	}
	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}
	public boolean isReadMerge() {
		return isReadMerge;
	}
	public void setReadMerge(boolean isReadMerge) {
		this.isReadMerge = isReadMerge;
	}
	/**
	 * Descending order: the result is 1 when this file has fewer records, so sorting counts 5, 20
	 * and 10 gives 20, 10, 5. Equal counts compare as 0.
	 */
	@Override
	public int compareTo(FileStatus other) {
		if(this.recordsNum == other.getRecordsNum()) {
			return 0;
		}
		return this.recordsNum < other.getRecordsNum()? 1 : -1;
	}
	
	@Override
	public String toString() {
		return "FileStatus [filename=" + filename + ", isWritting=" + isWritting + ", recordsNum=" + recordsNum + ", filepath=" + filepath + ", lastUseTime=" + lastUseTime + ", ranges=" + ranges + ", isReadMerge=" + isReadMerge + "]";
	}
	
}
