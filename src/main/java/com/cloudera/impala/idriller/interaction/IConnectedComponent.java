package com.cloudera.impala.idriller.interaction;

/**
 * Told when the ZooKeeper session it depends on is lost and when a new one is up.
 */
public interface IConnectedComponent {
	void disconnect();

	void reconnect();
}
