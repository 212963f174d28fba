/*
 * Callback told by name when a child node appears or disappears.
 */
package com.cloudera.impala.idriller.interaction;

public interface IAddRemoveListener {
	void added(String name);

	void removed(String name);
}
