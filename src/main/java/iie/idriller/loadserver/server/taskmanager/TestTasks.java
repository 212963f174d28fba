/*
 * Command-line helpers that publish test data to ZooKeeper through ZKHandle. main builds a
 * METADATA_CHECK TableEvent with no partition names and a fresh short id, then publishes it so a
 * running TaskManager checks every data partition of the table. main11 builds FileMetaData for one
 * file and publishes it under a partition path that is split into its levels. Each entry point
 * builds its own ZKHandle from a new ZkConfiguration.
 */
package iie.idriller.loadserver.server.taskmanager;

import com.cloudera.impala.idriller.conf.ZkConfiguration;
import com.cloudera.impala.idriller.event.EventType;
import com.cloudera.impala.idriller.event.TableEvent;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.cloudera.impala.idriller.util.CommonUtil;

import iie.idriller.loadserver.utils.FileUtil;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TestTasks {

	public static void main(String[] args) throws InterruptedException {
		String dbName = "default";
		String tableName = "metatest4";
		List<String> partitionName = null;
		ZKHandle handle = new ZKHandle(new ZkConfiguration());
		TableEvent mrEvent = new TableEvent();
		mrEvent.setType(EventType.METADATA_CHECK);
		mrEvent.setDbName(dbName);
		mrEvent.setTabName(tableName);
		// Null partition names make the TaskManager handler fall back to every data partition it
		// finds on disk.
		mrEvent.setAffectedPartitionNames(partitionName);
		mrEvent.setEventId(CommonUtil.getShortUUID());
		// Event time is stored in whole seconds since the epoch.
		mrEvent.setEventTime(System.currentTimeMillis() / 1000);
		
		handle.publishEvent(mrEvent);
	}
	public static void main12(String[] args) {
		ZKHandle handle = new ZKHandle(new ZkConfiguration());
		String path = "";
		handle.deletePathIfExist(path);
		
	}
	public static void main11(String[] args) throws InterruptedException {
		String dbName = "default";
		String tableName = "normal_test32";
		byte diskId = 2;
		String fileName = "abc.rc";
		String partitionStr = "i_86400_0_20/h_2_1_13";
		int rows = 23;
		String path = "";
		Map<String, List<String>> ranges = new HashMap<String, List<String>>();
		List<String> maxMin = new ArrayList<String>();
		maxMin.add("23");
		maxMin.add("24");
		// The ranges map is keyed by the string "2" and holds the two values 23 and 24, in that
		// order.
		ranges.put("2", maxMin);
		// Splitting on the platform separator gives two levels where the separator is '/', but one
		// unsplit level where it is a backslash.
		List<String> partitions = getPartitionsByName(partitionStr);
		ZKHandle handle = new ZKHandle(new ZkConfiguration());
		FileMetaData fileMetaData = new FileMetaData();
		fileMetaData.setDiskid(diskId);
		// Modification time in whole seconds, matching the event time used in main.
		fileMetaData.setLastModifiedtime(System.currentTimeMillis() / 1000);
		fileMetaData.setName(fileName);
		fileMetaData.setRanges(ranges);
		fileMetaData.setRows(rows);
		fileMetaData.setSize(FileUtil.getHdfsFileSize(path));
		fileMetaData.setNode(getLocalHostName());

		handle.publishFile(dbName, tableName, partitions, fileMetaData);
	}

	/**
	 * Returns an empty string instead of throwing when the host name cannot be resolved.
	 */
	private static String getLocalHostName() {
		String hostName;
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = addr.getHostName();
		} catch (Exception ex) {
			hostName = "";
		}
		return hostName;
	}
	
	private static List<String> getPartitionsByName(String partitionName){
		// Pattern.quote makes the separator match literally, because a backslash separator would
		// otherwise be read as a regex escape.
		String[] partitions = partitionName.split(Pattern.quote(File.separator));
		return Arrays.asList(partitions);
	}
}
