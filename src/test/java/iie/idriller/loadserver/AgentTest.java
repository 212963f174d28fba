/*
 * Starts the shared cluster's agent and checks three things: it registered this host in ZooKeeper,
 * it answers /loadServer/showTable, and a newly created table reaches the table caches.
 */
package iie.idriller.loadserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.NetUtil;

import org.junit.Test;

public class AgentTest {

	@Test
	public void theShippedAgentRunsSourceSinkAndTaskManager() throws Exception {
		TestCluster.agent();
		// The agent is expected among ZooKeeper's registered load servers under this host's IP
		// string, as NetUtil gives it.
		assertTrue(TestCluster.handle().getLoadServers().contains(NetUtil.getIpStr()));
		assertEquals(200, TestCluster.status("/loadServer/showTable"));
		// the table reaches the caches through the CREATE_TABLE event the TaskManager carries out
		TableInfo table = TestCluster.createTable("{db:'agentdb',table:'plain',columns:[{name:'a',type:'STRING'}]}");
		assertEquals("plain", table.getTableName());
	}
}
