/*
 * Builds storage paths for one table's file variants and measures sizes and lists partitions under
 * them: Lucene directories on local disks, bloom filter and binary files under the configured
 * BF_DATA_FOLDER root, and data files at the table's cached location. The path builders share one
 * naming rule: a base file name carrying any of the known suffixes is rewritten to the target
 * suffix, so one name reaches every copy. Database and table UUIDs come from the TableCaches
 * singleton, and each HDFS call opens FileSystem.get with a fresh Configuration. The partition
 * listers walk a root recursively and return subpaths relative to it.
 */
package iie.idriller.loadserver.utils;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.indexmanager.DiskSelectPolicy;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作工具
 */
public class FileUtil {
    private static Logger LOG = LoggerFactory.getLogger(FileUtil.class);
    /**
     * The .lu, .bf, .rc and .bi suffixes let a file name given in one form be converted to
     * another; String.replace swaps every occurrence of the suffix text, not only the trailing
     * one.
     */
    private static final String luSuffix = ".lu";
    private static final String bfSuffix = ".bf";
    private static final String rcSuffix = ".rc";
    private static final String biSuffix = ".bi";
    private static final String separator = File.separator;

    /**
     * Builds disk/iDriller/dbUUID/tableUUID[/index][/partitions][/file.lu] and returns null when
     * the table is not cached or the file name has an unknown suffix; a null or empty file name
     * yields the directory path, e.g. partitions "dt=1" and file "000000_0.rc" end in
     * /dt=1/000000_0.lu.
     */
    public static String getLucenePath(int diskId, String dbName, String tableName, String indexName, String partitions, String fileName) {
        String result = null;
        TableInfo table = TableCaches.getInstance().getTableInfo(dbName, tableName);
        if (table != null) {
            result = DiskSelectPolicy.getInstance().getPathByDiskNum(diskId) + separator + "iDriller" + separator + table.getDbUUID() + separator + table.getTableUUID();
            if (indexName != null && !"".equals(indexName.trim())) {
                result += separator + indexName;
            }
            // The literal "empty" marks an unpartitioned table, so no partition level is added.
            if (partitions != null && !"".equals(partitions.trim()) && !partitions.equals("empty")) {
                result += separator + partitions;
            }
            if (fileName != null && fileName.endsWith(bfSuffix)) {
                result += separator + fileName.replace(bfSuffix, luSuffix);
            } else if (fileName != null && fileName.endsWith(rcSuffix)) {
                result += separator + fileName.replace(rcSuffix, luSuffix);
            } else if (fileName != null && fileName.endsWith(luSuffix)) {
                result += separator + fileName;
            } else if (fileName != null && !"".equals(fileName)) {
                LOG.error("input fileName [" + fileName + "] error...");
                return null;
            }
        }
        return result;
    }

    /**
     * Unlike getLucenePath, an unknown table still yields a partial path ending at the database
     * UUID, and only a null database name or unknown database gives null; the index name is added
     * whenever it is non-null, even if blank.
     */
    public static String getBFPath(String dbName, String tableName, String indexName, String partitions, String fileName) {
        String dbUuid;
        String bfDataPath = null;
        // The assignment inside the condition both fetches the database UUID and stops early when
        // it is missing.
        if (dbName != null && (dbUuid = TableCaches.getInstance().getDBuuid(dbName)) != null) {
            bfDataPath = (String) ServerConfiguration.getInstance().getValue(ServerConfiguration.BF_DATA_FOLDER);
            bfDataPath = bfDataPath + separator + "iDriller" + separator + "BLOOMFILTER" + separator + dbUuid;
            if (tableName != null) {
                String tableUUID = TableCaches.getInstance().getTableUUID(dbName, tableName);
                if (tableUUID != null) {
                    bfDataPath = bfDataPath + separator + tableUUID;
                    if (indexName != null) {
                        bfDataPath = bfDataPath + separator + indexName;
                    }
                    if (partitions != null && !partitions.equals("empty")) {
                        bfDataPath = bfDataPath + separator + partitions;
                    }
                    // A .lu or .rc name becomes the .bf name, e.g. "part-0.lu" becomes
                    // "part-0.bf"; a .bf name is used unchanged.
                    if (fileName != null && fileName.endsWith(luSuffix)) {
                        bfDataPath = bfDataPath + separator + fileName.replace(luSuffix, bfSuffix);
                    } else if (fileName != null && fileName.endsWith(rcSuffix)) {
                        bfDataPath = bfDataPath + separator + fileName.replace(rcSuffix, bfSuffix);
                    } else if (fileName != null && fileName.endsWith(bfSuffix)) {
                        bfDataPath = bfDataPath + separator + fileName;
                    } else if (fileName != null && !"".equals(fileName)) {
                        LOG.error("input fileName [" + fileName + "] error...");
                        return null;
                    }
                }
            }
        }
        return bfDataPath;
    }

    /**
     * Returns 0 both for an empty file and when getFileStatus throws, which includes a missing
     * path, so callers cannot tell these apart.
     */
    public static long getHdfsFileSize(String path) {
        long size = 0L;
        try {
            FileSystem fs = FileSystem.get(new Configuration());
            FileStatus fStatus = fs.getFileStatus(new Path(path));
            size = fStatus.getLen();
        } catch (IOException e) {
            LOG.info("Get HDFS File size failed!", e);
        }
        return size;
    }

    /**
     * A missing path is checked first and reports 0 without an error log; a directory reports the
     * summed lengths of its direct children only, with no recursion.
     */
    public static long getBFFileSize(String path) {
        long size = 0L;
        try {
            FileSystem fs = FileSystem.get(new Configuration());
            if (!fs.exists(new Path(path))) {
                return size;
            }
            FileStatus f = fs.getFileStatus(new Path(path));
            if (f.isFile()) {
                size = f.getLen();
            } else if (f.isDirectory()) {
                FileStatus[] fStatus = fs.listStatus(new Path(path));
                for (int i = 0; i < fStatus.length; i++) {
                    size += fStatus[i].getLen();
                }
            }
        } catch (IOException e) {
            LOG.info("Get BloomFilter File size failed!", e);
        }
        return size;
    }

    /**
     * Mirrors getBFPath under the same configured root but in a BINARY branch, with no index
     * level, mapping .bf or .rc names to .bi.
     */
    public static String getBinaryPath(String dbName, String tableName, String partitions, String fileName) {
        String dbUUID;
        String bfDataPath = null;
        if (dbName != null && (dbUUID = TableCaches.getInstance().getDBuuid(dbName)) != null) {
            bfDataPath = (String) ServerConfiguration.getInstance().getValue(ServerConfiguration.BF_DATA_FOLDER);
            bfDataPath = bfDataPath + separator + "iDriller" + separator + "BINARY" + separator + dbUUID;
            if (tableName != null) {
                String tableUUID = TableCaches.getInstance().getTableUUID(dbName, tableName);
                if (tableUUID != null) {
                    bfDataPath = bfDataPath + separator + tableUUID;
                    if (partitions != null && !partitions.equals("empty")) {
                        bfDataPath = bfDataPath + separator + partitions;
                    }
                    if (fileName != null && fileName.endsWith(bfSuffix)) {
                        bfDataPath = bfDataPath + separator + fileName.replace(bfSuffix, biSuffix);
                    } else if (fileName != null && fileName.endsWith(rcSuffix)) {
                        bfDataPath = bfDataPath + separator + fileName.replace(rcSuffix, biSuffix);
                    } else if (fileName != null && fileName.endsWith(biSuffix)) {
                        bfDataPath = bfDataPath + separator + fileName;
                    } else if (fileName != null && !"".equals(fileName)) {
                        LOG.error("input fileName [" + fileName + "] error...");
                        return null;
                    }
                }
            }
        }
        return bfDataPath;
    }

    /**
     * The table must be in the cache, since its location is used without a null check; the result
     * is the table location plus optional partition and the file name mapped to .rc.
     */
    public static String getRCFilePath(String dbName, String tableName, String partitions, String fileName) {
        final TableInfo table = TableCaches.getInstance().getTableInfo(dbName, tableName);
        String location = table.getLocation();
        if (partitions != null && !partitions.trim().equals("") && !partitions.equals("empty")) {
            location += separator + partitions;
        }
        if (fileName != null && fileName.endsWith(rcSuffix)) {
            location += separator + fileName;
        } else if (fileName != null && fileName.endsWith(luSuffix)) {
            location += separator + fileName.replace(luSuffix, rcSuffix);
        } else if (fileName != null && fileName.endsWith(bfSuffix)) {
            location += separator + fileName.replace(bfSuffix, rcSuffix);
        } else if (fileName != null && !fileName.equals("")) {
            LOG.error("input fileName [" + fileName + "] error");
            return null;
        }
        return location;
    }

    /**
     * Works on the local file system: a missing path or a plain file gives 0, and a directory
     * gives the summed lengths of its direct entries, not of nested ones.
     */
    public static long getLuceneFileSize(String path) {
        long size = 0L;
        File shardFile = new File(path);
        if (!shardFile.exists() || !shardFile.isDirectory()) {
            return 0L;
        }
        for (File f : shardFile.listFiles()) {
            size += f.length();
        }
        return size;
    }

    /**
     * Gathers the partitions holding .lu directories under
     * disk/iDriller/dbUUID/tableUUID/indexName across all disks. A partition present on several
     * disks appears once, and the list is sorted.
     */
    public static List<String> getLuIndexPartitions(String dbName, String tableName, Index index, List<String> diskPaths) {
        List<String> result = new ArrayList<String>();
        Set<String> partitions = new HashSet<String>();
        for (String diskPath : diskPaths) {
            Set<String> files = new HashSet<String>();
            // Directory levels use the UUIDs from the table cache, as getLucenePath builds them.
            String indexPath = diskPath + separator + "iDriller" + separator + TableCaches.getInstance().getDBuuid(dbName) + separator
                    + TableCaches.getInstance().getTableUUID(dbName, tableName) + separator + index.getIndexName();
            File indexFiles = new File(indexPath);
            if (indexFiles.exists()) {
                files.addAll(getAllFiles(indexFiles));
                for (String partitionPath : files) {
                    try {
                        // When .lu directories sit directly in the index directory, getAllFiles
                        // returns indexPath itself, which is skipped here; otherwise the prefix
                        // and its separator are cut, e.g. "/d1/iDriller/A/B/idx/dt=1" gives
                        // "dt=1".
                        if (partitionPath.length() > indexPath.length()) {
                            String par = partitionPath.substring(indexPath.length() + 1);
                            partitions.add(par);
                        }
                    } catch (Exception e) {
                        LOG.error("get partition error: " + e);
                    }
                }
            }
        }
        result.addAll(partitions);
        Collections.sort(result);
        return result;
    }

    /**
     * Null partitions and file name make getBFPath stop at the index directory, which becomes the
     * root whose partition subpaths are collected.
     */
    public static List<String> getBFIndexPartitions(String dbName, String tableName, Index index) {
        List<String> result = new ArrayList<String>();
        String bfDataPath = getBFPath(dbName, tableName, index.getIndexName(), null, null);
        result.addAll(getPartitionsByBFPath(bfDataPath));
        Collections.sort(result);
        return result;
    }

    /**
     * Lists partitions from the table's cached location on HDFS, sorted for a stable order.
     */
    public static List<String> getDataPartitions(String dbName, String tableName) {
        String location = TableCaches.getInstance().getTableInfo(dbName, tableName).getLocation();
        List<String> result = new ArrayList<String>();
        result.addAll(getPartitionsByRCPath(location));
        Collections.sort(result);
        return result;
    }

    /**
     * Returns each directory that directly holds a .lu subdirectory, once per such child, so
     * duplicates are possible and callers put the result in a set; the walk does not descend into
     * .lu directories themselves.
     */
    public static List<String> getAllFiles(File targetFile) {
        List<String> files = new ArrayList<String>();
        for (File file : targetFile.listFiles()) {
            if (file.isDirectory() && file.getName().endsWith(".lu")) {
                files.add(targetFile.getPath());
            } else if (file.isDirectory()) {
                files.addAll(getAllFiles(file));
            }
        }
        return files;
    }

    private static Set<String> getPartitionsByRCPath(String path) {
        Set<String> result = new HashSet<String>();
        Configuration conf = new Configuration();

        FileSystem fs = null;
        try {
            fs = FileSystem.get(conf);

            Path hdfsPath = new Path(path);

            RemoteIterator<LocatedFileStatus> files = fs.listFiles(hdfsPath, true);
            while (files.hasNext()) {
                LocatedFileStatus file = files.next();
                String hdfsFilePath = file.getPath().toString();
                String partPath = hdfsFilePath.substring(hdfsFilePath.indexOf(path), hdfsFilePath.lastIndexOf("/"));
                if (partPath.length() > path.length()) {
                    result.add(partPath.substring(path.length() + 1));
                }
            }

            // The set is returned here on success and after the catch when listing fails, so a
            // failure gives whatever partitions were gathered before the error.
            return result;
        } catch (IOException e) {
            LOG.error("Get RC partitions failed!", e);
        }
        return result;
    }

    private static Set<String> getPartitionsByBFPath(String path) {
        Set<String> result = new HashSet<String>();
        Configuration conf = new Configuration();

        FileSystem fs = null;
        try {
            fs = FileSystem.get(conf);

            Path hdfsPath = new Path(path);

            RemoteIterator<LocatedFileStatus> files = fs.listFiles(hdfsPath, true);
            while (files.hasNext()) {
                LocatedFileStatus file = files.next();
                String hdfsFilePath = file.getPath().toString();
                // One extra level is cut before the file name, because bloom filter data lies one
                // directory below the partition, e.g. ".../idx/dt=1/x.bf/part0" becomes
                // ".../idx/dt=1/x.bf" and then ".../idx/dt=1".
                hdfsFilePath = hdfsFilePath.substring(0, hdfsFilePath.lastIndexOf("/"));
                String partPath = hdfsFilePath.substring(hdfsFilePath.indexOf(path), hdfsFilePath.lastIndexOf("/"));
                if (partPath.length() > path.length()) {
                    result.add(partPath.substring(path.length() + 1));
                }
            }

            return result;
        } catch (IOException e) {
            LOG.error("Get BloomFilter partitions failed!", e);
        }
        return result;
    }

    /**
     * Lists every file below the table location, or below one partition of it, and keeps only
     * those whose full path string contains the local IP returned by NetUtil.
     */
    public static Set<String> getRCPath(String dbName, String tableName, String partitionNames) {
        Set<String> result = new HashSet<String>();
        Configuration conf = new Configuration();

        FileSystem fs = null;
        try {
            String path = TableCaches.getInstance().getTableInfo(dbName, tableName).getLocation();
            if (partitionNames != null && !"".equals(partitionNames) && !partitionNames.equals("empty")) {
                path += separator + partitionNames;
            }

            fs = FileSystem.get(conf);

            Path hdfsPath = new Path(path);

            RemoteIterator<LocatedFileStatus> files = fs.listFiles(hdfsPath, true);
            while (files.hasNext()) {
                LocatedFileStatus file = files.next();
                // This is a plain substring test on the whole URI, so a match anywhere in the path
                // string keeps the file.
                if (file.getPath().toString().contains(NetUtil.getLocalIp())) {
                    result.add(file.getPath().toString());
                }
            }
            return result;
        } catch (IOException e) {
            LOG.error("Get RC file paths failed!", e);
        }
        return result;
    }
}
