/*
 * Mutable bean for one column entry: an id, a name, a value type and an enable flag, each read and
 * written through an accessor named after its underscore field.
 */
package com.cloudera.impala.catalog;

/**
 * One entry of a table's "_cols_ids" parameter, e.g.
 * {"_id":0,"_name":"id","_valueType":"INT","_enable":true}; a json-lib bean.
 */
public class FieldInfo {
	private int _id;
	private String _name;
	private String _valueType;
	/**
	 * Read through is_enable, not a get_ accessor.
	 */
	private boolean _enable;

	public int get_id() {
		return _id;
	}

	public void set_id(int id) {
		this._id = id;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String name) {
		this._name = name;
	}

	public String get_valueType() {
		return _valueType;
	}

	public void set_valueType(String valueType) {
		this._valueType = valueType;
	}

	public boolean is_enable() {
		return _enable;
	}

	public void set_enable(boolean enable) {
		this._enable = enable;
	}
}
