/*
 * Table event that also carries the name of one index.
 */
package com.cloudera.impala.idriller.event;

public class IndexEvent extends TableEvent {
	private String indexName;

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
}
