/*
 * Gson-serialised bean of one published RC file. ZKHandle stores it as a file node's data and
 * reads it back into a FileDescriptor, and toString lists every field.
 */
package com.cloudera.impala.idriller.meta;

import java.util.List;
import java.util.Map;

/**
 * The metadata of one published RC file. ranges maps an interval partition field's column id to
 * [min, max].
 */
public class FileMetaData {
	private String name;
	private int rows;
	private long size;
	/**
	 * A byte, so the disk number can range from -128 to 127.
	 */
	private byte diskid;
	/**
	 * Only set and printed; there is no getter.
	 */
	private long lastModifiedtime;
	private String node;
	private Map<String, List<String>> ranges;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public byte getDiskid() {
		return diskid;
	}

	public void setDiskid(byte diskid) {
		this.diskid = diskid;
	}

	public void setLastModifiedtime(long lastModifiedtime) {
		this.lastModifiedtime = lastModifiedtime;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public Map<String, List<String>> getRanges() {
		return ranges;
	}

	public void setRanges(Map<String, List<String>> ranges) {
		this.ranges = ranges;
	}

	@Override
	public String toString() {
		return "FileMetaData[name=" + name + ", rows=" + rows + ", size=" + size + ", diskid=" + diskid
				+ ", lastModifiedtime=" + lastModifiedtime + ", node=" + node + ", ranges=" + ranges + "]";
	}
}
