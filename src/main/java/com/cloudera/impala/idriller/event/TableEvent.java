/*
 * Database event narrowed to one table, with the names of the partitions it touches.
 */
package com.cloudera.impala.idriller.event;

import java.util.List;

public class TableEvent extends DBEvent {
	private String tabName;
	private List<String> affectedPartitionNames;

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public List<String> getAffectedPartitionNames() {
		return affectedPartitionNames;
	}

	public void setAffectedPartitionNames(List<String> affectedPartitionNames) {
		this.affectedPartitionNames = affectedPartitionNames;
	}
}
