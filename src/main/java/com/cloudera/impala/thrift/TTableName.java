/*
 * Immutable pair of database and table name, printed as db.table, e.g. sales.orders.
 */
package com.cloudera.impala.thrift;

public class TTableName {
	private final String db_name;
	private final String table_name;

	public TTableName(String db_name, String table_name) {
		this.db_name = db_name;
		this.table_name = table_name;
	}

	@Override
	public String toString() {
		return db_name + "." + table_name;
	}
}
