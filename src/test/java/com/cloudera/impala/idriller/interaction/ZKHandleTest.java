/*
 * Integration tests of ZKHandle against a ZooKeeper started once for the class through
 * TestCluster. The first test publishes files under nested, single and no partition levels and
 * attaches indexes. It then checks lookups by level list and by joined spec, listing by table,
 * index drops by partition and by table, and unpublishing. The second test listens for new event
 * nodes and publishes events. It checks that a per-host handler gets an event until that host
 * records a status, while another host still gets it. Both tests share the static handle built in
 * startZooKeeper.
 */
package com.cloudera.impala.idriller.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cloudera.impala.catalog.HdfsPartition;
import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.event.DefaultEventHandler;
import com.cloudera.impala.idriller.event.EventStatus;
import com.cloudera.impala.idriller.event.EventTest;
import com.cloudera.impala.idriller.event.EventType;
import com.cloudera.impala.idriller.event.IndexEvent;
import com.cloudera.impala.idriller.event.TableEvent;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.cloudera.impala.idriller.meta.StatusMsg;

import iie.idriller.loadserver.TestCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZKHandleTest {
	/**
	 * Built once, after ZooKeeper is running.
	 */
	private static ZKHandle handle;

	@BeforeClass
	public static void startZooKeeper() throws Exception {
		// ZooKeeper must be up before ZKHandle is constructed, hence this order.
		TestCluster.zookeeper();
		handle = new ZKHandle(new ZkConfiguration());
	}

	/**
	 * Every file gets the same range for column id 1, so range checks below expect ["10", "20"].
	 */
	private static FileMetaData file(String name, int rows) {
		FileMetaData meta = new FileMetaData();
		meta.setName(name);
		meta.setRows(rows);
		Map<String, List<String>> ranges = new HashMap<String, List<String>>();
		ranges.put("1", Arrays.asList("10", "20"));
		meta.setRanges(ranges);
		return meta;
	}

	@Test
	public void filesAndTheirIndexesAtEveryPartitionLevel() {
		handle.publishFile("db", "tb", Arrays.asList("p=1", "q=2"), file("a.rc", 5));
		handle.publishFile("db", "tb", Arrays.asList("p=2"), file("b.rc", 7));
		// A null level list publishes at the table's top level. Later checks address that file as
		// "empty" and expect it listed with spec "".
		handle.publishFile("db", "tb", null, file("c.rc", 1));
		handle.createIndex("db", "tb", Arrays.asList("p=1", "q=2"), "a.rc", "lu", 300);
		handle.createIndex("db", "tb", Arrays.asList("p=2"), "b.rc", "lu", 200);
		handle.createIndex("db", "tb", Arrays.asList("p=2"), "b.rc", "bf", 100);
		// an index of a file that is not published is not recorded
		handle.createIndex("db", "tb", Arrays.asList("p=9"), "x.rc", "lu", 1);

		// getFile takes either a level list or a spec string with levels joined by '/', as the
		// "p=1/q=2" lookups below show.
		assertEquals(5, handle.getFile("db", "tb", Arrays.asList("p=1", "q=2"), "a.rc").getRows());
		HdfsPartition.FileDescriptor b = handle.getFile("db", "tb", "p=2", "b.rc");
		assertEquals(7, b.getRows());
		assertEquals("p=2", b.getPartitionSpec());
		assertEquals(Arrays.asList("10", "20"), b.getRanges().get("1"));
		// b.rc carries both the lu and bf indexes.
		assertEquals(2, b.getIndexes().size());
		assertEquals(1, handle.getFile("db", "tb", "empty", "c.rc").getRows());
		// The index call on the unpublished x.rc did not create the file either.
		assertNull(handle.getFile("db", "tb", "p=9", "x.rc"));

		Map<String, String> specs = new HashMap<String, String>();
		for (HdfsPartition.FileDescriptor file : handle.getFilesByTable("db", "tb")) {
			specs.put(file.getFileName(), file.getPartitionSpec());
		}
		assertEquals("p=1/q=2", specs.get("a.rc"));
		assertEquals("", specs.get("c.rc"));
		// Expects a.rc, b.rc and c.rc only; x.rc is absent.
		assertEquals(3, specs.size());

		// Dropping by partition touches only files under p=2, so a.rc keeps lu.
		handle.dropIndexOnPartition("db", "tb", "p=2", "lu");
		assertEquals(Arrays.asList("bf"), handle.getFile("db", "tb", "p=2", "b.rc").getIndexes());
		assertEquals(Arrays.asList("lu"), handle.getFile("db", "tb", "p=1/q=2", "a.rc").getIndexes());
		handle.dropIndexByTable("db", "tb", "lu");
		// Once a file's last index is gone, getIndexes is expected to give null rather than an
		// empty list.
		assertNull(handle.getFile("db", "tb", "p=1/q=2", "a.rc").getIndexes());

		handle.unpublishFile("db", "tb", Arrays.asList("p=1", "q=2"), "a.rc");
		assertNull(handle.getFile("db", "tb", Arrays.asList("p=1", "q=2"), "a.rc"));
		// b.rc and c.rc remain.
		assertEquals(2, handle.getFilesByTable("db", "tb").size());
	}

	@Test
	public void eventsReachListenersAndCarryOneStatusPerHost() throws Exception {
		final BlockingQueue<String> added = new LinkedBlockingQueue<String>();
		// Returns the children present at registration; names added later go to the listener, so
		// ev1 must reach the queue but not this snapshot.
		List<String> present = handle.registerChildListener(new EventTest(), ZkConfiguration.PathDef.EVENTS,
				new IAddRemoveListener() {
					public void added(String name) {
						added.add(name);
					}

					public void removed(String name) {
					}
				});
		IndexEvent event = new IndexEvent();
		event.setType(EventType.DROP_INDEX);
		event.setDbName("db");
		event.setTabName("tb");
		event.setIndexName("lu");
		event.setAffectedPartitionNames(Arrays.asList("p=1"));
		event.setEventId("ev1");
		handle.publishEvent(event);
		// Waits up to ten seconds for the listener to report the event id.
		assertEquals("ev1", added.poll(10, TimeUnit.SECONDS));
		assertTrue(!present.contains("ev1"));

		DefaultEventHandler host1 = new DefaultEventHandler("host1", handle);
		// Expects the stored event back as its concrete subtype with type, index name and
		// partitions intact.
		IndexEvent read = (IndexEvent) host1.catched("ev1");
		assertEquals("lu", read.getIndexName());
		assertEquals(Arrays.asList("p=1"), read.getAffectedPartitionNames());
		assertEquals(EventType.DROP_INDEX, read.getType());

		StatusMsg status = new StatusMsg();
		status.setStatus(EventStatus.Finished);
		// After host1 records Finished, catched for host1 gives null. host2, which has no status,
		// still gets the event, and an unknown id gives null.
		host1.updateLocalStatus("ev1", status);
		// The status is expected back as text containing the status name.
		assertTrue(handle.getEventStatus("ev1", "host1").contains("Finished"));
		assertNull(host1.catched("ev1"));
		assertNotNull(new DefaultEventHandler("host2", handle).catched("ev1"));
		assertNull(host1.catched("missing"));

		// Deleting the event node under the configured root must make getEvent give null.
		handle.deletePathIfExist(new ZkConfiguration().getZkRootPath() + "/events/ev1");
		assertNull(handle.getEvent("ev1"));
		// another event class comes back as itself
		TableEvent check = new TableEvent();
		check.setType(EventType.METADATA_CHECK);
		// No id is set before publishing; the test reads it from the event afterwards.
		handle.publishEvent(check);
		assertEquals(TableEvent.class, handle.getEvent(check.getEventId()).getClass());
		// The listener is expected to report this second event too.
		assertTrue(new ArrayList<String>(Collections.singleton(added.poll(10, TimeUnit.SECONDS))).contains(check.getEventId()));
	}
}
