/*
 * Event scoped to one database, naming it on top of EventBase.
 */
package com.cloudera.impala.idriller.event;

public class DBEvent extends EventBase {
	private String dbName;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
