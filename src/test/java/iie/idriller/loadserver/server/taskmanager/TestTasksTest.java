/*
 * Checks that TestTasks.main publishes exactly one new event, a TableEvent for metatest4, and that
 * this host carries it out to Finished. events() registers a child listener on the events path
 * with empty callbacks and uses only the list of current event names it returns. That list is
 * taken before and after main, and the difference between the two is the new event.
 */
package iie.idriller.loadserver.server.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.event.EventTest;
import com.cloudera.impala.idriller.event.TableEvent;
import com.cloudera.impala.idriller.interaction.IAddRemoveListener;
import com.cloudera.impala.idriller.interaction.ZKHandle;

import iie.idriller.loadserver.TestCluster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestTasksTest {

	private static List<String> events(ZKHandle handle) {
		return handle.registerChildListener(new EventTest(), ZkConfiguration.PathDef.EVENTS, new IAddRemoveListener() {
			public void added(String name) {
			}

			public void removed(String name) {
			}
		});
	}

	@Test
	public void itsMetadataCheckEventIsCarriedOut() throws Exception {
		TestCluster.createTable("{db:'default',table:'metatest4',columns:[{name:'a',type:'STRING'}]}");
		ZKHandle handle = TestCluster.handle();
		List<String> before = events(handle);
		TestTasks.main(new String[0]);
		List<String> added = new ArrayList<String>(events(handle));
		added.removeAll(before);
		assertEquals(1, added.size());
		TableEvent event = (TableEvent) handle.getEvent(added.get(0));
		assertEquals("metatest4", event.getTabName());
		assertTrue(TestCluster.awaitStatus(added.get(0)).contains("Finished"));
	}
}
