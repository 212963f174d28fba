package com.cloudera.impala.idriller.event;

import com.cloudera.impala.idriller.interaction.IConnectedComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component that owns an event listener; it only logs the session changes.
 */
public class EventTest implements IConnectedComponent {
	private static final Logger LOG = LoggerFactory.getLogger(EventTest.class);

	public void disconnect() {
		LOG.warn("event listener lost its ZooKeeper session");
	}

	public void reconnect() {
		LOG.info("event listener has a new ZooKeeper session");
	}
}
