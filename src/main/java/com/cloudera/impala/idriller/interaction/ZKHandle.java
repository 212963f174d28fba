/*
 * Keeps one ZooKeeper session for a load server and stores files, events and load-server
 * registrations as JSON under the configured root. Every operation goes through the private read,
 * write, children, ensurePath and deletePathIfExist helpers. When the session expires, connect
 * swaps in a new one behind the same handle. sessionChanged then rewrites the ephemeral
 * registrations held in loadServers and re-arms each watch held in childWatches before telling the
 * components. A child watch compares the child set each time it fires and reports the difference
 * as added and removed callbacks. Events carry their class name, so getEvent can rebuild the right
 * subclass.
 */
package com.cloudera.impala.idriller.interaction;

import com.cloudera.impala.catalog.HdfsPartition;
import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.conf.ZkConfiguration.PathDef;
import com.cloudera.impala.idriller.event.EventBase;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.cloudera.impala.idriller.meta.NodeConfigInfo;
import com.cloudera.impala.idriller.meta.StatusMsg;
import com.cloudera.impala.idriller.util.CommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.EventType;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The load server's view of ZooKeeper. Under the root path it keeps:
 * files/dbUUID/tableUUID/[partition levels/]fileName (data: FileMetaData JSON), with one child per
 * index built for the file (data: its size); events/eventName (data: the event JSON), with one
 * child per host holding its StatusMsg; loadservers/host, one ephemeral node per load server.
 * Partition level nodes carry no data, which tells them from file nodes. ZooKeeper errors are
 * thrown as IllegalStateException.
 */
public class ZKHandle {
	private static final Logger LOG = LoggerFactory.getLogger(ZKHandle.class);
	/**
	 * Serialises FileMetaData, StatusMsg, NodeConfigInfo and events; a Gson instance can be shared
	 * between threads.
	 */
	private static final Gson GSON = new Gson();
	/**
	 * Extra JSON property holding the event's runtime class name; publishEvent adds it and
	 * getEvent reads it.
	 */
	private static final String EVENT_CLASS = "eventClass";

	private final ZkConfiguration conf;
	private final String root;
	/**
	 * volatile because connect may replace the session on ZooKeeper's event thread while other
	 * threads are using the handle.
	 */
	private volatile ZooKeeper zk;
	/**
	 * Components added by registerChildListener or registerLoadServer. Copy-on-write lets the
	 * event thread iterate while new ones are added. A component added twice is told twice.
	 */
	private final List<IConnectedComponent> components = new CopyOnWriteArrayList<IConnectedComponent>();
	/**
	 * Maps each load server's ZooKeeper path to its JSON data, so the ephemeral nodes can be
	 * created again after expiry.
	 */
	private final Map<String, String> loadServers = new ConcurrentHashMap<String, String>();
	/**
	 * Watches are never removed, so every one is re-armed after expiry.
	 */
	private final List<ChildWatch> childWatches = new CopyOnWriteArrayList<ChildWatch>();

	public ZKHandle(ZkConfiguration conf) {
		this.conf = conf;
		this.root = conf.getZkRootPath();
		// Connects eagerly; a failed or timed-out connection surfaces from the constructor as
		// IllegalStateException.
		connect();
	}

	private void connect() {
		// Lets connect block until the first SyncConnected. Later SyncConnected events count down
		// a latch that is already open, which has no effect.
		final CountDownLatch connected = new CountDownLatch(1);
		try {
			// This is the session's default watcher, so it gets the connection-state changes; node
			// watches go to ChildWatch.
			zk = new ZooKeeper(conf.getZkConnect(), conf.getSessionTimeout(), new Watcher() {
				public void process(WatchedEvent event) {
					if (event.getState() == KeeperState.SyncConnected) {
						connected.countDown();
					}
					// Runs for every state, including states that arrive after the latch has
					// opened.
					sessionChanged(event.getState());
				}
			});
			// Waits at most the session timeout for the connection, e.g. 30000 ms by default.
			if (!connected.await(conf.getSessionTimeout(), TimeUnit.MILLISECONDS)) {
				throw new IllegalStateException("no ZooKeeper session with " + conf.getZkConnect());
			}
		} catch (Exception e) {
			// The timeout exception thrown just above is caught here as well and wrapped a second
			// time.
			throw new IllegalStateException("connect to ZooKeeper " + conf.getZkConnect() + " failed", e);
		}
	}

	/**
	 * A lost session is reported to the components; an expired one is replaced, and the ephemeral
	 * nodes and child watches are set up again before the components hear of it.
	 */
	private void sessionChanged(KeeperState state) {
		// A Disconnected session can come back on its own as SyncConnected, and that calls no
		// reconnect; only Expired leads to the reconnect steps below.
		if (state == KeeperState.Disconnected || state == KeeperState.Expired) {
			for (IConnectedComponent component : components) {
				component.disconnect();
			}
		}
		if (state == KeeperState.Expired) {
			// Runs on the old session's event thread and blocks it until the new session connects.
			connect();
			// Ephemeral nodes die with the expired session, so each registration is written again
			// from loadServers.
			for (Map.Entry<String, String> server : loadServers.entrySet()) {
				createEphemeral(server.getKey(), server.getValue());
			}
			// Watches die with the session. arm sets a new watch and replaces the known set with
			// the current children, so the next comparison starts from what exists after
			// reconnecting.
			for (ChildWatch watch : childWatches) {
				watch.arm();
			}
			for (IConnectedComponent component : components) {
				component.reconnect();
			}
		}
	}

	/* ------------------------------ files ------------------------------ */

	public void publishFile(String dbUUID, String tableUUID, List<String> partitions, FileMetaData fileMetaData) {
		// Overwrites the node if the file is already published. Missing parents, including
		// partition levels, are created with empty data.
		write(filePath(dbUUID, tableUUID, partitions, fileMetaData.getName()), GSON.toJson(fileMetaData));
	}

	public void unpublishFile(String dbUUID, String tableUUID, List<String> partitions, String fileName) {
		// Also deletes the index children under the file node.
		deletePathIfExist(filePath(dbUUID, tableUUID, partitions, fileName));
	}

	public FileMetaData getFile(String dbUUID, String tableUUID, List<String> partitions, String fileName) {
		String data = read(filePath(dbUUID, tableUUID, partitions, fileName));
		return data == null ? null : GSON.fromJson(data, FileMetaData.class);
	}

	/**
	 * partition is a spec such as "a/b"; null, "" or "empty" means no partition level.
	 */
	public HdfsPartition.FileDescriptor getFile(String dbUUID, String tableUUID, String partition, String fileName) {
		// levels turns "a/b" into [a, b], so the path ends in .../tableUUID/a/b/fileName.
		String path = filePath(dbUUID, tableUUID, levels(partition), fileName);
		String data = read(path);
		// The spec is rebuilt from the levels, so null and "empty" both give "".
		return data == null ? null : descriptor(path, data, String.join("/", levels(partition)));
	}

	/**
	 * Every published file of the table, at any partition depth.
	 */
	public List<HdfsPartition.FileDescriptor> getFilesByTable(String dbUUID, String tableUUID) {
		List<HdfsPartition.FileDescriptor> files = new ArrayList<HdfsPartition.FileDescriptor>();
		// Starts at the table node with an empty spec; collectFiles adds one level to the spec for
		// each data-less child it enters.
		collectFiles(filePath(dbUUID, tableUUID, null, null), "", files);
		return files;
	}

	/**
	 * Records an index built for a published file; a file that is not published gets none.
	 */
	public void createIndex(String dbUUID, String tableUUID, List<String> partitions, String fileName,
			String indexName, int size) {
		String path = filePath(dbUUID, tableUUID, partitions, fileName);
		// read returns null only for a missing node, so a data-less partition-level node also
		// passes this check.
		if (read(path) == null) {
			LOG.warn("index " + indexName + " not recorded: file " + path + " is not published");
			return;
		}
		// The index becomes a child of the file node, with its size as decimal text, e.g. "1024".
		// collectFiles never descends into a file node, so index children are not mistaken for
		// files.
		write(path + "/" + indexName, String.valueOf(size));
	}

	public void dropIndexOnPartition(String dbUUID, String tableUUID, String partition, String indexName) {
		List<HdfsPartition.FileDescriptor> files = new ArrayList<HdfsPartition.FileDescriptor>();
		// The spec has to match what collectFiles records, so that dropIndex can rebuild each
		// file's path from it.
		String spec = String.join("/", levels(partition));
		// Collects the files in this partition and in every deeper level below it.
		collectFiles(filePath(dbUUID, tableUUID, levels(partition), null), spec, files);
		dropIndex(dbUUID, tableUUID, files, indexName);
	}

	public void dropIndexByTable(String dbUUID, String tableUUID, String indexName) {
		dropIndex(dbUUID, tableUUID, getFilesByTable(dbUUID, tableUUID), indexName);
	}

	private void dropIndex(String dbUUID, String tableUUID, List<HdfsPartition.FileDescriptor> files,
			String indexName) {
		for (HdfsPartition.FileDescriptor file : files) {
			// Rebuilds each file's path from its spec, e.g. spec "a/b" and file f give
			// .../tableUUID/a/b/f/indexName. deletePathIfExist ignores a file that lacks the
			// index.
			deletePathIfExist(filePath(dbUUID, tableUUID, levels(file.getPartitionSpec()), file.getFileName()) + "/"
					+ indexName);
		}
	}

	private void collectFiles(String path, String spec, List<HdfsPartition.FileDescriptor> files) {
		for (String child : children(path)) {
			String childPath = path + "/" + child;
			String data = read(childPath);
			// Partition levels have empty data and file nodes hold JSON, so empty or missing data
			// means recurse. A node removed between listing and reading gives null and is walked
			// as an empty level.
			if (data == null || data.isEmpty()) {
				// e.g. spec "" with child a gives "a", then "a" with child b gives "a/b".
				collectFiles(childPath, spec.isEmpty() ? child : spec + "/" + child, files);
			} else {
				files.add(descriptor(childPath, data, spec));
			}
		}
	}

	private HdfsPartition.FileDescriptor descriptor(String path, String data, String spec) {
		HdfsPartition.FileDescriptor descriptor = new HdfsPartition.FileDescriptor(
				GSON.fromJson(data, FileMetaData.class), spec);
		List<String> indexes = new ArrayList<String>();
		List<Integer> sizes = new ArrayList<Integer>();
		// Every child of a file node is an index whose data is its size.
		for (String index : children(path)) {
			String size = read(path + "/" + index);
			// An index deleted after the listing reads as null and is skipped, which keeps indexes
			// and sizes the same length.
			if (size != null) {
				indexes.add(index);
				// Integer.valueOf throws NumberFormatException on data that is not a decimal
				// number.
				sizes.add(Integer.valueOf(size));
			}
		}
		// Both lists become null rather than empty when the file has no index.
		descriptor.setIndexes(indexes.isEmpty() ? null : indexes);
		descriptor.setIndexSizes(indexes.isEmpty() ? null : sizes);
		return descriptor;
	}

	/**
	 * e.g. "a/b" gives [a, b], and "a//b" gives [a, "", b]; filePath later drops the empty level.
	 */
	private static List<String> levels(String partition) {
		List<String> levels = new ArrayList<String>();
		if (partition != null && !partition.isEmpty() && !partition.equals("empty")) {
			for (String level : partition.split("/")) {
				levels.add(level);
			}
		}
		return levels;
	}

	/**
	 * Builds root/files/db/table[/level...][/fileName], e.g. root /iDriller, db d, table t, levels
	 * [a] and file f give /iDriller/files/d/t/a/f. Null, empty and "empty" levels are skipped, and
	 * a null fileName gives the directory path.
	 */
	private String filePath(String dbUUID, String tableUUID, List<String> partitions, String fileName) {
		StringBuilder sb = new StringBuilder(root).append('/').append(PathDef.FILES.getName()).append('/')
				.append(dbUUID).append('/').append(tableUUID);
		if (partitions != null) {
			for (String level : partitions) {
				if (level != null && !level.isEmpty() && !level.equals("empty")) {
					sb.append('/').append(level);
				}
			}
		}
		if (fileName != null) {
			sb.append('/').append(fileName);
		}
		return sb.toString();
	}

	/* ------------------------------ events ------------------------------ */

	/**
	 * Writes the event under the events path, named by its id (one is given when it has none).
	 */
	public void publishEvent(EventBase event) {
		// The generated id is written back into the event, so the caller can see the node name.
		if (event.getEventId() == null) {
			event.setEventId(CommonUtil.getShortUUID());
		}
		JsonObject json = GSON.toJsonTree(event).getAsJsonObject();
		// Gson keeps no type information, so the class name is stored for getEvent to choose the
		// subclass.
		json.addProperty(EVENT_CLASS, event.getClass().getName());
		// Publishing the same id again overwrites the event data and keeps the hosts' status
		// children.
		write(eventPath(event.getEventId()), json.toString());
	}

	/**
	 * The event read back as the class it was published as; null when there is none.
	 */
	public EventBase getEvent(String name) {
		String data = read(eventPath(name));
		if (data == null) {
			return null;
		}
		JsonObject json = new JsonParser().parse(data).getAsJsonObject();
		try {
			return (EventBase) GSON.fromJson(json, Class.forName(json.get(EVENT_CLASS).getAsString()));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("unknown event class in " + name, e);
		}
	}

	/**
	 * The StatusMsg JSON a host wrote for an event, or null.
	 */
	public String getEventStatus(String name, String host) {
		// The status node is named after the host, so each host has at most one status per event.
		return read(eventPath(name) + "/" + host);
	}

	public void setEventStatus(String name, String host, StatusMsg statusMsg) {
		// A later write overwrites the host's earlier status.
		write(eventPath(name) + "/" + host, GSON.toJson(statusMsg));
	}

	private String eventPath(String name) {
		return root + "/" + PathDef.EVENTS.getName() + "/" + name;
	}

	/**
	 * Returns the children under the path now, then calls added / removed for every later change.
	 */
	public List<String> registerChildListener(IConnectedComponent component, PathDef pathDef,
			IAddRemoveListener listener) {
		components.add(component);
		// e.g. the EVENTS path watches /iDriller/events under the default root.
		ChildWatch watch = new ChildWatch(root + "/" + pathDef.getName(), listener);
		childWatches.add(watch);
		// Hands back a copy rather than the watch's own known set.
		return new ArrayList<String>(watch.arm());
	}

	private class ChildWatch implements Watcher {
		private final String path;
		private final IAddRemoveListener listener;
		/**
		 * Replaced on each arm, never changed in place, so process can keep the previous set as
		 * its "before".
		 */
		private Set<String> known = new HashSet<String>();

		ChildWatch(String path, IAddRemoveListener listener) {
			this.path = path;
			this.listener = listener;
		}

		/**
		 * Sets the watch and returns the children it saw.
		 */
		synchronized Set<String> arm() {
			// Creates the watched path if it is missing, since getChildren fails on a missing
			// node.
			ensurePath(path);
			try {
				// ZooKeeper watches fire once, so each arm reads the children and sets a new watch
				// in the same call.
				known = new HashSet<String>(zk.getChildren(path, this));
			} catch (Exception e) {
				throw new IllegalStateException("watch " + path + " failed", e);
			}
			return known;
		}

		public void process(WatchedEvent event) {
			// Any other event type is ignored and sets no new watch.
			if (event.getType() != EventType.NodeChildrenChanged) {
				return;
			}
			Set<String> before;
			Set<String> now;
			// The swap and re-arm happen under the lock so an arm from sessionChanged cannot
			// interleave with them; the callbacks run outside the lock.
			synchronized (this) {
				before = known;
				now = arm();
			}
			// e.g. before {a, b} and now {b, c}: c is reported as added, then a as removed.
			for (String name : now) {
				if (!before.contains(name)) {
					notify(name, true);
				}
			}
			for (String name : before) {
				if (!now.contains(name)) {
					notify(name, false);
				}
			}
		}

		/**
		 * A listener that fails on one child does not keep the others from being reported.
		 */
		private void notify(String name, boolean added) {
			try {
				if (added) {
					listener.added(name);
				} else {
					listener.removed(name);
				}
			} catch (RuntimeException e) {
				LOG.error("listener of " + path + " failed on " + name, e);
			}
		}
	}

	/* ------------------------------ load servers ------------------------------ */

	public void registerLoadServer(IConnectedComponent component, String hostport, NodeConfigInfo info) {
		components.add(component);
		String path = root + "/" + PathDef.LOADSERVERS.getName() + "/" + hostport;
		loadServers.put(path, GSON.toJson(info));
		createEphemeral(path, loadServers.get(path));
	}

	public List<String> getLoadServers() {
		return children(root + "/" + PathDef.LOADSERVERS.getName());
	}

	private void createEphemeral(String path, String data) {
		// Creates the parent, e.g. /iDriller/loadservers, as a persistent node.
		ensurePath(path.substring(0, path.lastIndexOf('/')));
		// Removes any old node with the same name, such as one left by the previous session, so
		// create does not fail with NodeExists.
		deletePathIfExist(path);
		try {
			zk.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
		} catch (Exception e) {
			throw new IllegalStateException("register " + path + " failed", e);
		}
	}

	/* ------------------------------ nodes ------------------------------ */

	/**
	 * Deletes the node and everything under it; an empty path is left alone.
	 */
	public void deletePathIfExist(String path) {
		if (path == null || path.isEmpty()) {
			return;
		}
		// Children are deleted first because ZooKeeper refuses to delete a node that has children.
		for (String child : children(path)) {
			deletePathIfExist(path + "/" + child);
		}
		try {
			// Version -1 deletes the node whatever its version.
			zk.delete(path, -1);
		} catch (KeeperException.NoNodeException e) {
			// already gone
		} catch (Exception e) {
			throw new IllegalStateException("delete " + path + " failed", e);
		}
	}

	private List<String> children(String path) {
		try {
			return zk.getChildren(path, false);
		} catch (KeeperException.NoNodeException e) {
			return new ArrayList<String>();
		} catch (Exception e) {
			throw new IllegalStateException("list " + path + " failed", e);
		}
	}

	private String read(String path) {
		try {
			byte[] data = zk.getData(path, false, null);
			// Null data reads as "" and a missing node as null; callers take null to mean not
			// found.
			return data == null ? "" : new String(data, StandardCharsets.UTF_8);
		} catch (KeeperException.NoNodeException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("read " + path + " failed", e);
		}
	}

	private void write(String path, String data) {
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		try {
			// An existing node is overwritten, with version -1 matching any version.
			if (zk.exists(path, false) != null) {
				zk.setData(path, bytes, -1);
				return;
			}
			// The parent path is everything before the last slash.
			ensurePath(path.substring(0, path.lastIndexOf('/')));
			zk.create(path, bytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			// Another client created the node between exists and create; the retry now takes the
			// setData branch.
			write(path, data);
		} catch (Exception e) {
			throw new IllegalStateException("write " + path + " failed", e);
		}
	}

	/**
	 * Creates each missing prefix with empty data, e.g. /a/b/c checks /a, then /a/b, then /a/b/c.
	 * Empty parts from leading or double slashes are skipped.
	 */
	private void ensurePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.isEmpty()) {
				continue;
			}
			sb.append('/').append(part);
			try {
				if (zk.exists(sb.toString(), false) == null) {
					zk.create(sb.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}
			} catch (KeeperException.NodeExistsException e) {
				// created meanwhile
			} catch (Exception e) {
				throw new IllegalStateException("create " + sb + " failed", e);
			}
		}
	}
}
