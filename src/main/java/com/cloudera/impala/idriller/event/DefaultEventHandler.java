package com.cloudera.impala.idriller.event;

import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.StatusMsg;

/**
 * Claims events for one host and writes that host's status under each event node.
 */
public class DefaultEventHandler {
	private final String host;
	private final ZKHandle handle;

	public DefaultEventHandler(String host, ZKHandle handle) {
		this.host = host;
		this.handle = handle;
	}

	/**
	 * The event, or null when it no longer exists or this host already has a status for it.
	 */
	public EventBase catched(String name) {
		if (handle.getEventStatus(name, host) != null) {
			return null;
		}
		return handle.getEvent(name);
	}

	public void updateLocalStatus(String name, StatusMsg statusMsg) {
		handle.setEventStatus(name, host, statusMsg);
	}
}
