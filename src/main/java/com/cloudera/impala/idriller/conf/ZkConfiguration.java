package com.cloudera.impala.idriller.conf;

import iie.idriller.loadserver.utils.PropertyUtil;

import java.util.Properties;

/**
 * ZooKeeper settings, read from zookeeper.properties on the classpath: zk.connect,
 * zk.session.timeout (ms) and zk.root.path.
 */
public class ZkConfiguration {

	/**
	 * The nodes kept under the root path.
	 */
	public enum PathDef {
		EVENTS("events"), FILES("files"), LOADSERVERS("loadservers");

		private final String name;

		PathDef(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final Properties properties = PropertyUtil.loadProperties("/zookeeper.properties");

	public String getZkConnect() {
		return properties.getProperty("zk.connect", "127.0.0.1:2181");
	}

	public int getSessionTimeout() {
		return Integer.parseInt(properties.getProperty("zk.session.timeout", "30000"));
	}

	public String getZkRootPath() {
		return properties.getProperty("zk.root.path", "/iDriller");
	}
}
