/*
 * Chooses which configured disk directory receives index or shard data. One lazily created
 * instance loads a disk-number-to-path map from ServerConfiguration into static state, and disk
 * numbers are used as 1 through the map size. A path is chosen round-robin with a free-space
 * check, by hashing a partition string, or by direct lookup. The static cursor curIndex is shared
 * by the round-robin and partition methods. deletePathFromMap and diskCheck shrink the map, and
 * every later selection sees the smaller map.
 */
package iie.idriller.loadserver.server.indexmanager;

import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.HashUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskSelectPolicy {
    private static final Logger LOG = LoggerFactory.getLogger(DiskSelectPolicy.class);
    private static DiskSelectPolicy dsp = null;
    /**
     * Filled by the constructor; because it is static, every method, including the static
     * diskCheck, works on this one map, so removals affect all callers.
     */
    private static Map<Integer, String> diskMap = null;
    /**
     * Last disk number handed out; it is 0 before the first pick, so the first round-robin call
     * starts at disk 1.
     */
    private static int curIndex = 0;
    private static double diskMaxUsed = 0.85;
    /**
     * Bytes per megabyte, used to turn File.getUsableSpace results into MB.
     */
    private static final int MB = 1048576;
    /**
     * Minimum usable space, in megabytes, that getShardPath requires before it accepts a disk.
     */
    private static final long MAX_SPACE = 1024;

    private static final int SLEEP_TIME = 30 * 1024;

    private DiskSelectPolicy() {
        ServerConfiguration serverConf = ServerConfiguration.getInstance();
        diskMap = serverConf.getDiskNumToPath();
        LOG.info("DiskPaths:" + diskMap.size());
        for (Integer i : diskMap.keySet()) {
            LOG.info(i + "=" + diskMap.get(i));
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance and read the
     * configuration once.
     */
    public static synchronized DiskSelectPolicy getInstance() {
        if (dsp == null) {
            dsp = new DiskSelectPolicy();
        }
        return dsp;
    }

    public String getPathByDiskNum(int diskNum) {
        return diskMap.get(diskNum);
    }

    /**
     * Returns a disk number in 1..N, where N is the current map size. Deterministic for a real
     * partition string, random otherwise. The path is not checked for existence or space.
     */
    public int getDiskNumByPartitions(String partitions) {
        String par = partitions;
        int diskIndex = 1 ;
        // 判断数据是否为分区表
        if (partitions == null || partitions.isEmpty() || partitions.equals("empty")) {
            // A missing, empty or literal "empty" partition gets a uniformly random disk, so
            // unpartitioned data spreads across disks.
            diskIndex = new Random().nextInt(diskMap.keySet().size()) + 1;
        } else {
            // The same partition string always lands on the same disk while the map size is
            // unchanged, e.g. hash 10 with 4 disks gives 10 % 4 + 1 = 3.
            diskIndex = HashUtil.crc32Hash(par.getBytes(ServerConstant.CHARSET_UTF_8)) % diskMap.keySet().size() + 1;
        }
        return diskIndex;
    }

    /**
     * Round-robin: starts after curIndex and wraps to 1. Returns the first existing path with at
     * least MAX_SPACE MB (1024 MB) usable. disNum counts the disks not yet rejected. When it
     * reaches zero, the map size is re-read and the thread waits SLEEP_TIME (30720 ms) before
     * scanning again, so this blocks until a disk qualifies, or returns null when interrupted.
     */
    public String getShardPath() {
        int disNum = diskMap.keySet().size();
        String diskPath;
        while (true) {
            if (disNum == 0) {
                LOG.warn("Please clean all your Disk !");
                try {
                    // 等待 调用另一个线程清除的时间
                    disNum = diskMap.keySet().size();
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                continue;
            }
            // Wraps after the highest number: with 3 disks, a cursor of 3 becomes 1, so
            // consecutive calls try 1, 2, 3, 1, and so on.
            if (curIndex >= diskMap.keySet().size()) {
                curIndex = 1;
            } else {
                curIndex++;
            }
            diskPath = diskMap.get(curIndex);
            // A number with no entry, such as one removed by deletePathFromMap, gives a null path
            // and is counted as a rejected disk.
            File file = diskPath == null ? null : new File(diskPath);
            if (file != null && file.exists()) {
                long space = file.getUsableSpace() / MB;
                if (space >= MAX_SPACE) {
                    LOG.info("the disk '" + diskPath + "' has " + space + "MB space");
                    return diskMap.get(curIndex);
                } else {
                    LOG.warn("the disk '" + diskPath + "' has only " + space + "M space , it will not write index into the disk;");
                    disNum--;
                }
            } else {
                LOG.error("the disk '" + diskPath + "' is not exists");
                disNum--;
            }
        }
    }

    /**
     * Returns the disk number most recently chosen by getShardPath or getShardPathByPartition, or
     * 0 if neither has chosen one yet.
     */
    public int getCurrentDiskNum() {
        return curIndex;
    }

    /**
     * Builds a new list of the paths in map iteration order, so changing the list does not change
     * the map.
     */
    public List<String> getPaths() {
        ArrayList<String> pathsArrayList = new ArrayList<String>();
        for (Integer i : diskMap.keySet()) {
            pathsArrayList.add(diskMap.get(i));
        }
        return pathsArrayList;
    }

    /**
     * typeIndex must be positive, since it is a divisor. A null partition falls back to the
     * round-robin getShardPath.
     */
    public String getShardPathByPartition(String partition, int typeIndex) {
        int diskIndex;
        if (partition != null) {
            String diskPath = null;
            // Groups typeIndex consecutive hash residues onto one disk, giving an index in 0..N-1.
            // For example, with 4 disks, typeIndex 2 and abs(hash) 13: 13 % 8 = 5, 5 / 2 = 2, so
            // disk 3.
            diskIndex = Math.abs(partition.hashCode()) % (diskMap.keySet().size() * typeIndex) / typeIndex;
            // Also moves the shared cursor, so the next getShardPath call continues from the disk
            // after this one.
            curIndex = diskIndex + 1;
            diskPath = diskMap.get(curIndex);
            File file = new File(diskPath);
            LOG.info("the disk[" + diskIndex + "] '" + diskPath + "' has " + file.getUsableSpace() / MB + " MB space");
            // Unlike getShardPath, this branch makes no existence or free-space check; the log
            // line only reports the space.
            return diskPath;
        } else {
            return getShardPath();
        }
    }

    private int getTypeIndex(TableInfo tableInfo) {
        return 0;
    }

    // 将磁盘 盘丢失时，将map中丢失的磁盘从分配磁盘的map中删除掉
    public synchronized void deletePathFromMap(String dataPath) {
        for (Integer in : diskMap.keySet()) {
            if (diskMap.get(in).equalsIgnoreCase(dataPath)) {
                diskMap.remove(in);
                break;
            }
        }
    }

    /**
     * Runs df and collects mount points from the lines that start with /dev. It then drops from
     * the shared map every disk whose configured path is not among those mount points.
     */
    private static void diskCheck() {
        LOG.debug("start disk check... ");
        String commands = "df";
        List<String> mountPaths = new ArrayList<String>();
        try {
            Process process = Runtime.getRuntime().exec(commands);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String line = null;

            String nextLine = null;
            while (true) {
                // Lines are read until the first /dev entry appears; from then on, each pass
                // either extends the current entry or records it and moves on.
                if (line != null && line.startsWith("/dev")) {
                    // 如果下一行还有路径，则拼接在一行
                    if (line != null && line.startsWith("/dev")) {
                        nextLine = input.readLine();

                        // 如果改行不是/dev开始，则继续拼接
                        if (nextLine != null && !nextLine.startsWith("/dev")) {
                            line = line + nextLine;
                            continue;
                        } else {
                            // 如果改行是/dev开始，则把本行加入到mountPaths中去，然后本行等于下一行的数据
                            if (nextLine != null && nextLine.startsWith("/dev")) {
                                // The mount point is taken as the sixth token of the joined line
                                // split on spaces; entries with fewer tokens are skipped.
                                String[] allList = line.split(" ");
                                if (allList != null && allList.length >= 6) {
                                    mountPaths.add(allList[5]);
                                }
                                line = nextLine;
                                continue;
                            }
                        }
                    }

                    // 找到挂入点后，从diskMap去查询，如果不存在则从diskMap删掉；

                    if (diskMap != null && diskMap.size() > 0) {
                        for (Integer diskNum : diskMap.keySet()) {
                            // 此处是否需要加锁；

                            if (!mountPaths.contains(diskMap.get(diskNum))) {
                                diskMap.remove(diskNum);
                            }
                        }
                    }
                    return;
                }
                line = input.readLine();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

    }
}
