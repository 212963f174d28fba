/*
 * Registers this host with ZooKeeper as a load server, identified by its IP string, and lists
 * every registered load server through the same ZKHandle. One lazily created instance is shared,
 * and the synchronized getInstance guards its creation.
 */
package iie.idriller.loadserver.server.datanodemanager;

import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.interaction.IConnectedComponent;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.NodeConfigInfo;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.utils.NetUtil;

import java.net.UnknownHostException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatanodeManager implements IConnectedComponent {
	private static DatanodeManager datanodeManager = null;

	private ZKHandle zkHandle = new ZKHandle(new ZkConfiguration());

	private String hostportString;

	private ServerConfiguration serverConfiguration = ServerConfiguration
			.getInstance();

	private static Logger LOG = LoggerFactory.getLogger(DatanodeManager.class);

	/**
	 * The IP lookup can throw UnknownHostException; getInstance passes it on and leaves the
	 * instance null, so a later call tries again.
	 */
	private DatanodeManager() throws UnknownHostException {
		hostportString = NetUtil.getIpStr();
	}

	public static synchronized DatanodeManager getInstance()
			throws UnknownHostException {
		if (datanodeManager == null) {
			datanodeManager = new DatanodeManager();
		}
		return datanodeManager;
	}

	/**
	 * Passes itself as the IConnectedComponent callback and sends a fresh NodeConfigInfo with the
	 * registration.
	 */
	public void register() {
		NodeConfigInfo nodeConfigInfo = new NodeConfigInfo();
		zkHandle.registerLoadServer(this, hostportString, nodeConfigInfo);
		LOG.info("register datanode[" + hostportString + "] to zookeeper...");
	}

	public List<String> getAllNode() {
		return zkHandle.getLoadServers();
	}

	public void disconnect() {

	}

	public void reconnect() {

	}
}
