/*
 * Keeps a node's local RC data files, their Lucene and bloom-filter index files, and the file
 * metadata held through ZKHandle in step with each other. Index build and drop requests go to
 * IndexCreate and IndexDelete, per partition, table or database, and data drops go to
 * BinaryFileDel. metadataCheck and metadataRecover rescan the RC files of one partition and derive
 * each file's row count, per-column min/max ranges and disk id through getFileMetaDataByPath. They
 * then publish, republish or unpublish ZK entries and the index records attached to them.
 * smallfileMerge copies groups of small files chosen by FileInfoCache into one new file, publishes
 * it, removes the small files' entries and builds the new file's indexes. Instances hold no
 * per-call state: shared state lives in singletons such as TableCaches, DiskSelectPolicy and
 * FileInfoCache, and in the static date formatter.
 */
package iie.idriller.loadserver.server.eventinterface;

import com.cloudera.impala.catalog.HdfsPartition;
import com.cloudera.impala.idriller.interaction.ZKHandle;
import com.cloudera.impala.idriller.meta.FileMetaData;
import com.cloudera.impala.thrift.TTableName;
import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.conf.ServerConfiguration;
import iie.idriller.loadserver.server.filemanager.FileInfoCache;
import iie.idriller.loadserver.server.filemanager.FileStatus;
import iie.idriller.loadserver.server.fileutil.BinaryFileDel;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByCols;
import iie.idriller.loadserver.server.fileutil.RCFileReaderByRow;
import iie.idriller.loadserver.server.fileutil.RCFileWriter;
import iie.idriller.loadserver.server.indexmanager.DiskSelectPolicy;
import iie.idriller.loadserver.server.indexmanager.IndexCreate;
import iie.idriller.loadserver.server.indexmanager.IndexDelete;
import iie.idriller.loadserver.server.metadata.hivemetastore.TableCaches;
import iie.idriller.loadserver.server.metadata.zkmetadata.ZKHandlerFactory;
import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.IndexTypeEnum;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.PartitionTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.DataUtil;
import iie.idriller.loadserver.utils.FileUtil;
import iie.idriller.loadserver.utils.NetUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventServer {
  private Logger LOG = LoggerFactory.getLogger(EventServer.class);

  /**
   * Shared formatter used only by getMaxMinByTS. It parses timestamp text to the second in the
   * JVM's default time zone, so any fractional part must be cut off before parsing.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm:ss");

  /**
   * Builds one index over every RC file of a partition and records each result through
   * ZKHandle.createIndex with the size of the written index file. Failures are caught per file and
   * logged, so one bad file does not stop the rest.
   */
  public boolean indexBuild(String dbName, String tableName, Index index,
      String partitionName) {
    boolean result = false;
    Set<String> rcFilePaths = FileUtil.getRCPath(dbName, tableName,
        partitionName);
    TableInfo table = TableCaches.getInstance().getTableInfo(dbName, tableName);
    List<String> zkPartitions = Lists.newArrayList();
    // A null, empty or "empty" partition name leaves the ZK partition list empty, which is how
    // unpartitioned tables are addressed. Any other name becomes one list element per path level.
    if (partitionName != null && !partitionName.isEmpty()
        && !partitionName.equals("empty")) {
      zkPartitions = Arrays.asList(partitionName.split(Pattern.quote(File.separator)));
    }
    ZKHandle zkHandle = ZKHandlerFactory.getZKHandler(false);
    for (String rcFilePath : rcFilePaths) {
      // The ZK file key is the bare file name after the last separator, not the full path.
      String fileName = rcFilePath.substring(rcFilePath
          .lastIndexOf(File.separator) + 1);
      try {
        
        // The disk is chosen from the partition name only, so every file of one partition gets its
        // Lucene index on the same disk.
        int diskId = DiskSelectPolicy.getInstance().getDiskNumByPartitions(
            partitionName);
        String luPath = FileUtil.getLucenePath(diskId, dbName, tableName,
            index.getIndexName(), partitionName, fileName);
        String bfPath = FileUtil.getBFPath(dbName, tableName,
            index.getIndexName(), partitionName, fileName);
        
        if (index.getIndexType() == IndexTypeEnum.LUCENE) {
          IndexCreate.createLuceneIndex(rcFilePath, luPath, index);
          // The stored size is whatever FileUtil.getBFFileSize reports for luPath, truncated to
          // int.
          int filebytes = (int) FileUtil.getBFFileSize(luPath);
          zkHandle.createIndex(table.getDbUUID(), table.getTableUUID(),
              zkPartitions, fileName, index.getIndexName(), filebytes);
        } else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
          // The bloom filter's expected record count defaults to the configured stable-file record
          // number. It is replaced by the row count already published in ZK when one is found and
          // is positive.
          int recordSize = ServerConfiguration.getInstance()
              .getStableFileRecordNum();
          FileMetaData file = zkHandle.getFile(table.getDbUUID(),
              table.getTableUUID(), zkPartitions,
              fileName.replace(".lu", ".rc"));
          if (file != null && file.getRows() > 0) {
            recordSize = file.getRows();
          }

          IndexCreate
              .createBloomFilterIndex(rcFilePath, bfPath, index, recordSize);
          int filebytes = (int) FileUtil.getBFFileSize(bfPath);
          zkHandle.createIndex(table.getDbUUID(), table.getTableUUID(),
              zkPartitions, fileName, index.getIndexName(), filebytes);
        }
      } catch (Exception e) {
        LOG.info("create index error in dbName[" + dbName + "] tableName ["
            + tableName + "]  fileName [" + fileName + "] : " + e);
      }
    }
    return result;
  }

  /**
   * Drops one partition's files for a single index, dispatching on the index type. Any type other
   * than LUCENE or BLOOMFILTER leaves the result false.
   */
  public boolean dropIndex(String dbName, String tableName, Index index,
      String partitionName) {
    LOG.info("dbName : " + dbName + " tableName : " + tableName + " index : "
        + index + " partitionName : " + partitionName);
    boolean result = false;
    IndexDelete indexDel = new IndexDelete();
    if (index.getIndexType() == IndexTypeEnum.LUCENE) {
      result = indexDel.delLuIndexByPartition(dbName, tableName, partitionName,
          index.getIndexName());
    } else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
      result = indexDel.delBfIndexByPartition(dbName, tableName, partitionName,
          index.getIndexName());
    }
    return result;
  }

  /**
   * A null index means all indexes of the table. Both Lucene and bloom-filter deletion then run
   * with a null index name, and the result is true if either of them reports success.
   */
  public boolean dropIndexByTable(String dbName, String tableName, Index index) {
    LOG.info("dbName : " + dbName + " tableName : " + tableName);
    boolean result = false;

    IndexDelete indexDel = new IndexDelete();
    if (index != null) {
      if (index.getIndexType() == IndexTypeEnum.LUCENE) {
        result = indexDel.deleteLuIndexByTable(dbName, tableName,
            index.getIndexName());
      } else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
        result = indexDel.delBfIndexByTable(dbName, tableName,
            index.getIndexName());
      }
    } else {
      boolean luresult = indexDel.deleteLuIndexByTable(dbName, tableName, null);
      boolean bfresult = indexDel.delBfIndexByTable(dbName, tableName, null);
      result = luresult || bfresult;
    }
    return result;
  }

  /**
   * Both deletions are always attempted before the results are checked, so a failed bloom-filter
   * drop does not skip the Lucene drop. The method returns true when at least one succeeds.
   */
  public boolean dropIndexByDb(String dbName) {
    IndexDelete indexDel = new IndexDelete();
    boolean bfResult = indexDel.delBfIndexByDb(dbName);
    boolean luResult = indexDel.deleteLuIndexByDb(dbName);
    if (!bfResult && !luResult) {
      return false;
    }
    return true;
  }

  /**
   * Delegates the removal of the partition's binary data files. The result is BinaryFileDel's own.
   */
  public boolean dropData(String dbName, String tableName, String partitionName) {
    BinaryFileDel del = new BinaryFileDel();
    return del.delBinaryByPath(dbName, tableName, partitionName);
  }

  /**
   * Reconciles ZK with the RC files actually present for one partition on this node. Files known
   * only to ZK are unpublished, and files present only locally are published with their index
   * records. Files whose rows, indexes or ranges differ are unpublished and republished. The
   * method always returns true, and a local file whose metadata cannot be built is skipped rather
   * than reported.
   */
  public boolean metadataCheck(String dbName, String tableName,
      String partitionName) {
    LOG.info("=========== dbName : " + dbName + " tableName  : " + tableName
        + " partitionName: " + partitionName);
    ZKHandle handle = ZKHandlerFactory.getZKHandler(false);
    TableCaches tableCaches = TableCaches.getInstance();
    TableInfo tableInfo = tableCaches.getTableInfo(dbName, tableName);
    String dbUUID = tableInfo.getDbUUID();
    String tblUUID = tableInfo.getTableUUID();
    List<Index> indexs = tableInfo.getIndexs();
    String hostName = "";
    try {
      hostName = NetUtil.getHostName();
    } catch (UnknownHostException e) {
      LOG.info("can't get hostName when metaDataCheck " + e.toString());
    }
    Set<String> rcPaths = FileUtil.getRCPath(dbName, tableName, partitionName);
    LOG.info("========hostName : " + hostName);
    LOG.info("========rcPaths : " + rcPaths);
    
    // If the local address cannot be resolved, ipAddr stays "" and the filter below compares every
    // file's name prefix against "".
    String ipAddr = "";
    try {
      ipAddr = NetUtil.getIpStr();
    } catch (UnknownHostException e) {
      LOG.info("============e : " + e.toString());
    }
    Iterator<String> it = rcPaths.iterator();

    LOG.info("=========== HostName : " + hostName);
    
    // keep only the files whose name prefix carries this node's ip
    while (it.hasNext()) {
      String str = it.next();
      String rcFileName = str.substring(str.lastIndexOf(File.separator) + 1);
      // The first "_"-separated segment of the file name is what NetUtil.getIPFromStr turns into
      // an address. For a name such as "x_y_z.rc", only "x" is examined.
      String[] temSplit = rcFileName.split("_");
      LOG.info("============ ip" + NetUtil.getIPFromStr(temSplit[0]));
      if (!ipAddr.equalsIgnoreCase(NetUtil.getIPFromStr(temSplit[0]))) {
        LOG.info("========== ipAddr : " + ipAddr + " ========= hostName : "
            + hostName);
        it.remove();
      }
    }
    // getFilesByTable is keyed only by database and table. Each returned name is therefore looked
    // up again with getFile for this partition, and only the names found there are kept, which
    // narrows the ZK side to the partition being checked.
    List<HdfsPartition.FileDescriptor> filesFromZk = handle.getFilesByTable(dbUUID, tblUUID);
    List<String> fileNamesFromZk = new ArrayList<>();
    for (int i = 0; i < filesFromZk.size(); i++) {
      fileNamesFromZk.add(filesFromZk.get(i).getFileName());
    }
    // The list is reused: its table-wide contents are cleared and it is refilled with the
    // partition-scoped descriptors.
    filesFromZk.clear();
    for (String fileName : fileNamesFromZk) {
      HdfsPartition.FileDescriptor fd = handle.getFile(dbUUID, tblUUID,
          partitionName, fileName);
      if (fd != null) {
        filesFromZk.add(fd);
      }
    }
    LOG.info("============= filesFromZk : " + filesFromZk.toString());
    Map<String, HdfsPartition.FileDescriptor> name2fileFromZk = new HashMap<String, HdfsPartition.FileDescriptor>();
    for (HdfsPartition.FileDescriptor file : filesFromZk) {
      name2fileFromZk.put(file.getFileName(), file);
    }
    Map<String, HdfsPartition.FileDescriptor> name2fileFromData = new HashMap<String, HdfsPartition.FileDescriptor>();
    Map<String, FileMetaData> name2fmdFromData = new HashMap<>();
    LOG.info("==============rcPaths : " + rcPaths);
    
    for (String rcPath : rcPaths) {
      FileMetaData fileMetaData = null;
      try {
        fileMetaData = getFileMetaDataByPath(dbName, tableName, partitionName,
            rcPath, tableInfo, handle);
      } catch (IOException e) {
        continue;
      }
      
      name2fmdFromData.put(fileMetaData.getName(), fileMetaData);
      
      // Only indexes whose file exists with a nonzero size on disk are recorded, with names and
      // sizes in matching positions. This lets isIndexSame compare the local descriptor with the
      // ZK one entry by entry.
      List<String> indexes = new ArrayList<>();
      List<Integer> indexSizes = Lists.newArrayList();
      if (indexs != null && indexs.size() != 0) {
        for (Index index : indexs) {
          if (index.getIndexType() == IndexTypeEnum.LUCENE) {
            // The Lucene path uses the disk id that getFileMetaDataByPath found for this file,
            // because Lucene indexes are spread across disks while bloom-filter paths carry no
            // disk id.
            String luIndexPath = FileUtil.getLucenePath(
                fileMetaData.getDiskid(), dbName, tableName,
                index.getIndexName(), partitionName, fileMetaData.getName());
            int size = (int) FileUtil.getLuceneFileSize(luIndexPath);
            if (size != 0) {
              indexes.add(index.getIndexName());
              indexSizes.add(size);
            }
          } else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
            String bfIndexPath = FileUtil.getBFPath(dbName, tableName,
                index.getIndexName(), partitionName, fileMetaData.getName());
            int size = (int) FileUtil.getBFFileSize(bfIndexPath);
            if (size != 0) {
              indexes.add(index.getIndexName());
              indexSizes.add(size);
            }
          }
        }
      }
      HdfsPartition.FileDescriptor descriptor = new HdfsPartition.FileDescriptor(
          fileMetaData, partitionName);
      descriptor.setTable(new TTableName(dbUUID, tblUUID));
      descriptor.setIndexes(indexes);
      descriptor.setIndexSizes(indexSizes);
      name2fileFromData.put(fileMetaData.getName(), descriptor);
    }
    // Both name sets are sorted, so ZK updates happen in a repeatable alphabetical order
    // regardless of HashMap iteration order.
    List<String> namesFromZk = getOrderListFromSet(name2fileFromZk.keySet());
    List<String> namesFromData = getOrderListFromSet(name2fileFromData.keySet());
    LOG.info("================ namesFromZk : " + namesFromZk);
    LOG.info("================ namesFromData : " + namesFromData);
    for (String name : namesFromZk) {
      if (!name2fileFromData.containsKey(name)) {
        LOG.info("============= name2fileFromData.containsKey(name) " + name);
        handle.unpublishFile(dbUUID, tblUUID,
            getPartitionsByName(partitionName), name);
      } else {
        // The local descriptor goes first and the ZK one second. isFileDescriptorSame substitutes
        // empty lists only for the second argument's index lists.
        if (!isFileDescriptorSame(name2fileFromData.get(name),
            name2fileFromZk.get(name))) {
          LOG.info("============= is not same "
              + name2fileFromData.get(name) + " ___  "
              + name2fileFromZk.get(name));
          // Unpublishing before publishing replaces the old entry together with its index records.
          // The current index entries are then created again from the sizes measured on disk.
          handle.unpublishFile(dbUUID, tblUUID, getPartitionsByName(partitionName), name);
          handle.publishFile(dbUUID, tblUUID, getPartitionsByName(partitionName), name2fmdFromData.get(name));

          List<String> indexsNames = name2fileFromData.get(name).getIndexes();
          List<Integer> indexsSizes = name2fileFromData.get(name)
              .getIndexSizes();
          for (int i = 0; i < indexsNames.size(); i++) {
            handle.createIndex(dbUUID, tblUUID, getPartitionsByName(partitionName), name2fmdFromData
                .get(name).getName(), indexsNames.get(i), indexsSizes.get(i));
          }
        }
      }
    }
    // This second pass handles files that exist locally but have no ZK entry in this partition.
    // Names handled in the first pass are skipped because they are in name2fileFromZk.
    for (String name : namesFromData) {
      if (!name2fileFromZk.containsKey(name)) {
        LOG.info("============= name2fileFromZk.containsKey(name) " + name);
        handle.publishFile(dbUUID, tblUUID, getPartitionsByName(partitionName),
            name2fmdFromData.get(name));

        List<String> indexsNames = name2fileFromData.get(name).getIndexes();
        List<Integer> indexsSizes = name2fileFromData.get(name)
            .getIndexSizes();
        for (int i = 0; i < indexsNames.size(); i++) {
          handle.createIndex(dbUUID, tblUUID, getPartitionsByName(partitionName), name2fmdFromData
              .get(name).getName(), indexsNames.get(i), indexsSizes.get(i));
        }
      }
    }
    return true;
  }

  /**
   * Returns a new sorted list, leaving the map's key set untouched. An empty set gives an empty
   * list.
   */
  private List<String> getOrderListFromSet(Set<String> names) {
    List<String> result = new ArrayList<>();
    result.addAll(names);
    Collections.sort(result);
    return result;
  }

  /**
   * Rebuilds a file's metadata by reading it. Rows are counted from column batches; for tables
   * with INTERVAL partitions, the partition columns' value ranges are tracked as a map from column
   * index (as text) to [min, max] strings. The file's disk id is then resolved, and size, name,
   * node and time are filled in. Read errors are logged, and the rows and ranges gathered so far
   * are kept.
   */
  private FileMetaData getFileMetaDataByPath(String dbName, String tableName,
      String partitionName, String path, TableInfo tableInfo, ZKHandle handle)
      throws IOException {
    int rows = 0;
    Map<String, List<String>> ranges = new HashMap<>();
    List<Integer> columnIndexs = new ArrayList<>();
    if (tableInfo.getPartitions() != null
        && tableInfo.getPartitions().size() > 0) {
      for (Partition partition : tableInfo.getPartitions()) {
        if (partition.getPartitionType() == PartitionTypeEnum.INTERVAL) {
          // Only INTERVAL partition fields contribute range columns. The indexes are sorted so
          // that records.get(i) lines up with the i-th entry, in the order the column reader
          // returns them.
          columnIndexs.add(partition.getPartitionField().getFieldIndex());

        }
      }
      Collections.sort(columnIndexs);
      LOG.info("========== rows path : " + path);
      LOG.info("============ columnIndexs : " + columnIndexs);
      
      if (columnIndexs.size() > 0) {
        RCFileReaderByCols rcReader = new RCFileReaderByCols(null, new Path(
            path), new Configuration(), columnIndexs);
        try {
          List<String[]> records = null;
          List<String> maxMin = null;
          // Each read returns one String[] per requested column for the same batch of rows, so
          // records.get(0).length is the batch's row count.
          while ((records = rcReader.read()) != null && records.size() != 0) {
            LOG.info("================records size : " + records.size());
            int i = 0;
            for (Integer columnIndex : columnIndexs) {
              String idx = columnIndex + "";
              // The field's type decides how values compare. Integer types and timestamps are
              // compared as longs (timestamps as epoch seconds) and decimal types as doubles.
              // Other types produce no range entry.
              switch (tableInfo.getFieldByCode(columnIndex.toString()).getType()) {
                case TYPE_TINYINT:
                case TYPE_SMALLINT:
                case TYPE_INT:
                case TYPE_INTEGER:
                case TYPE_BIGINT: {
                  // Each batch gives its own [min, max] pair, which is widened into the running
                  // range. Example: a running range ["3","9"] with a batch pair ["1","7"] becomes
                  // ["1","9"].
                  maxMin = getMaxMinByLong(records.get(i));
                  if (!ranges.containsKey(columnIndex + "")) {
                    ranges.put(columnIndex + "", maxMin);
                  } else {
                    // each bound widens on its own, keeping the other one
                    if (Long.parseLong(ranges.get(idx).get(1)) < Long
                        .parseLong(maxMin.get(1))) {
                      ranges.get(idx).set(1, maxMin.get(1));
                    }
                    if (Long.parseLong(ranges.get(idx).get(0)) > Long
                            .parseLong(maxMin.get(0))) {
                      ranges.get(idx).set(0, maxMin.get(0));
                    }
                  }
                  break;
                }
                case TYPE_DECIMAL:
                case TYPE_DOUBLE:
                case TYPE_REAL:
                case TYPE_FLOAT: {
                  maxMin = getMaxMinByDouble(records.get(i));
                  if (!ranges.containsKey(columnIndex + "")) {
                    ranges.put(columnIndex + "", maxMin);
                  } else {
                    if (Double.parseDouble(ranges.get(idx).get(1)) < Double
                        .parseDouble(maxMin.get(1))) {
                      ranges.get(idx).set(1, maxMin.get(1));
                    }
                    if (Double.parseDouble(ranges.get(idx).get(0)) > Double
                            .parseDouble(maxMin.get(0))) {
                      ranges.get(idx).set(0, maxMin.get(0));
                    }
                  }
                  break;
                }
                case TYPE_TIMESTAMP: {
                  maxMin = getMaxMinByTS(records.get(i));
                  if (!ranges.containsKey(idx)) {
                    ranges.put(idx, maxMin);
                  } else {
                    if (Long.parseLong(ranges.get(idx).get(1)) < Long
                        .parseLong(maxMin.get(1))) {
                      ranges.get(idx).set(1, maxMin.get(1));
                    }
                    if (Long.parseLong(ranges.get(idx).get(0)) > Long
                            .parseLong(maxMin.get(0))) {
                      ranges.get(idx).set(0, maxMin.get(0));
                    }
                  }
                  break;
                }
                default:
                  break;
              }
              i++;
            }
            rows = rows + records.get(0).length;
          }
        } catch (Exception e) {
          LOG.error("", e);
        } finally {
          if (rcReader != null) {
            rcReader.close();
          }
        }
      } else {
        // Without INTERVAL partition columns, only column 0 is read, and solely to count rows.
        columnIndexs.add(0);
        LOG.info("========== rows path : " + path);
        RCFileReaderByCols rcReader = new RCFileReaderByCols(null, new Path(
            path), new Configuration(), columnIndexs);
        try {
          List<String[]> records = null;
          while ((records = rcReader.read()) != null && records.size() != 0) {
            LOG.info("========= records.size() : " + records.size());
            rows = rows + records.get(0).length;
          }
        } catch (Exception e) {
          LOG.error("", e);
        } finally {
          if (rcReader != null) {
            rcReader.close();
          }
        }
      }
    } else {
      // Unpartitioned tables also count rows from column 0 alone. This loop ends only when read
      // returns null.
      columnIndexs.add(0);
      LOG.info("========== rows path : " + path);
      RCFileReaderByCols rcReader = new RCFileReaderByCols(null, new Path(
          path), new Configuration(), columnIndexs);
      try {
        List<String[]> records = null;
        while ((records = rcReader.read()) != null) {
          LOG.info("========= records.size() : " + records.size());
          rows = rows + records.get(0).length;
        }
      } catch (Exception e) {
        LOG.error("", e);
      } finally {
        if (rcReader != null) {
          rcReader.close();
        }
      }
    }
    String fileName = path.substring(path.lastIndexOf(File.separator) + 1);
    // Disks are numbered from 1, so a diskId of 0 after the search means no existing Lucene index
    // file was found.
    byte diskId = 0;
    DiskSelectPolicy diskSelectPolicy = DiskSelectPolicy.getInstance();
    File temp = null;
    LOG.info("= ================ size : " + diskSelectPolicy.getPaths().size());
    
    // find the disk that already holds a lucene index of this file
    for (int i = 1; i <= diskSelectPolicy.getPaths().size(); i++) {
      for (Index index : tableInfo.getIndexs()) {
        if (index.getIndexType() != IndexTypeEnum.LUCENE) {
          continue;
        }
        String luPath = FileUtil.getLucenePath(i, dbName, tableName,
            index.getIndexName(), partitionName, fileName);
        LOG.info("===================== luPath : " + luPath);
        temp = new File(luPath);
        if (temp.exists()) {
          // break leaves only the index loop, so the disk loop continues. If several disks hold an
          // index of this file, the highest-numbered one is kept.
          diskId = (byte) (i & 0xff);
          break;
        }
      }
    }
    if (diskId == 0) {
      // With no Lucene index on any disk, the disk comes from the partition-based policy, the same
      // choice indexBuild makes for new files.
      diskId = (byte) (diskSelectPolicy.getDiskNumByPartitions(partitionName) & 0xff);
    }
    LOG.info("==============diskId : " + diskId);
    FileMetaData fileMetaData = new FileMetaData();
    fileMetaData.setDiskid(diskId);
    // Modification time is recorded in seconds, at the moment of the scan, not taken from the file
    // itself.
    fileMetaData.setLastModifiedtime(System.currentTimeMillis() / 1000);
    fileMetaData.setName(fileName);
    fileMetaData.setRanges(ranges);
    fileMetaData.setRows(rows);
    fileMetaData.setSize(FileUtil.getHdfsFileSize(path));
    fileMetaData.setNode(getLocalHostName());
    return fileMetaData;
  }

  /**
   * Returns [min, max] as epoch-second strings for non-empty timestamp text. Anything from the
   * first "." on is dropped before parsing. Null and empty values are skipped. A parse failure
   * stops the scan and keeps the bounds found up to that point.
   */
  public List<String> getMaxMinByTS(String[] data) {
    long max = Long.MIN_VALUE;
    long min = Long.MAX_VALUE;
    long t = 0;
    List<String> maxMin = Lists.newArrayList();
    maxMin.add(null);
    maxMin.add(null);
    try {
      for (int i = 0; i < data.length; i++) {
        if (data[i] != null && !data[i].isEmpty()) {
          t = sdf.parse(
              data[i].contains(".") ? data[i].substring(0,
                  data[i].indexOf(".")) : data[i]).getTime() / 1000;
          max = t > max ? t : max;
          min = t < min ? t : min;
        }
      }
    } catch (Exception e) {
      LOG.info(" data is not right !!!");
    }
    // With no usable value, min stays Long.MAX_VALUE and max stays Long.MIN_VALUE. Because this
    // pair is inverted, the first real batch merged against it replaces both bounds.
    maxMin.set(0, min + "");
    maxMin.set(1, max + "");
    return maxMin;
  }

  /**
   * Returns [min, max] of the non-empty values parsed as longs. Example: ["5", "", "-3", "12"]
   * gives ["-3", "12"]. A value that fails to parse ends the scan with the bounds seen so far.
   */
  public List<String> getMaxMinByLong(String[] data) {
    long max = Long.MIN_VALUE;
    long min = Long.MAX_VALUE;
    long t = 0;
    List<String> maxMin = Lists.newArrayList();
    maxMin.add(null);
    maxMin.add(null);
    try {
      for (int i = 0; i < data.length; i++) {
        if (data[i] != null && !data[i].isEmpty()) {
          t = Long.parseLong(data[i]);
          max = t > max ? t : max;
          min = t < min ? t : min;
        }
      }
    } catch (Exception e) {
      LOG.info(" data is not right !!!");
    }
    maxMin.set(0, min + "");
    maxMin.set(1, max + "");
    return maxMin;
  }

  public List<String> getMaxMinByDouble(String[] data) {
    // -Double.MAX_VALUE is the most negative finite double. Double.MIN_VALUE is the smallest
    // positive one and would be the wrong starting point for a maximum.
    double max = -Double.MAX_VALUE;
    double min = Double.MAX_VALUE;
    double t = 0;
    List<String> maxMin = Lists.newArrayList();
    maxMin.add(null);
    maxMin.add(null);
    try {
      for (int i = 0; i < data.length; i++) {
        if (data[i] != null && !data[i].isEmpty()) {
          t = Double.parseDouble(data[i]);
          max = t > max ? t : max;
          min = t < min ? t : min;
        }
      }
    } catch (Exception e) {
      LOG.info(" data is not right !!!");
    }
    // Bounds are written with Double's string form, so a parsed "3" is stored as "3.0".
    // isRangesSame compares these strings as text.
    maxMin.set(0, min + "");
    maxMin.set(1, max + "");

    return maxMin;
  }

  /**
   * Falls back to "" if the local host name cannot be resolved, so metadata is still produced with
   * an empty node.
   */
  private static String getLocalHostName() {
    String hostName;
    try {
      hostName = InetAddress.getLocalHost().getHostName();
    } catch (Exception ex) {
      hostName = "";
    }
    return hostName;
  }

  /**
   * Treats two descriptors as equal when their names match ignoring case and their rows, index
   * names with sizes, and ranges all agree. Each mismatch is logged and returns false at the first
   * difference found.
   */
  public boolean isFileDescriptorSame(HdfsPartition.FileDescriptor file1,
      HdfsPartition.FileDescriptor file2) {
    if (!file1.getFileName().equalsIgnoreCase(file2.getFileName())) {
      LOG.info("=========== not same filename");
      return false;
    }
    if (file1.getRows() != file2.getRows()) {
      LOG.info("=========== not same rows");
      return false;
    }
    List<String> file1Indexes = file1.getIndexes();
    List<Integer> file1IndexSizes = file1.getIndexSizes();
    // Only the second descriptor's index lists may be null. They are treated as empty, so a ZK
    // entry with no index data matches a local file with no nonzero index files.
    List<String> file2Indexes = file2.getIndexes() != null ? file2
        .getIndexes() : new ArrayList<String>();
    List<Integer> file2IndexSizes = file2.getIndexSizes() != null ? file2
        .getIndexSizes() : new ArrayList<Integer>();
    if (!isIndexSame(file1Indexes, file1IndexSizes, file2Indexes,
        file2IndexSizes)) {
      LOG.info("=========== not same index");
      return false;
    }
    if (file1.getRows() != file2.getRows()) {
      LOG.info("=========== not same rows");
      return false;
    }
    if (!isRangesSame(file1.getRanges(), file2.getRanges())) {
      LOG.info("=========== not same ranges");
      return false;
    }
    return true;
  }

  /**
   * Lists match when they have the same length and every name in the first also appears, ignoring
   * case, in the second with an equal size. Example: ["a","b"] with [10,20] matches ["B","a"] with
   * [20,10]. The Integer from file2IndexSizes is unboxed against the int, so values are compared,
   * not references.
   */
  public boolean isIndexSame(List<String> file1Indexes,
      List<Integer> file1IndexSizes, List<String> file2Indexes,
      List<Integer> file2IndexSizes) {

    if (file1Indexes.size() != file2Indexes.size()) {
      return false;
    } else {
      for (int i = 0; i < file1Indexes.size(); i++) {
        String indexName = file1Indexes.get(i);
        int indexSize = file1IndexSizes.get(i);
        boolean withSame = false;
        for (int j = 0; j < file2Indexes.size(); j++) {
          if (indexName.equalsIgnoreCase(file2Indexes.get(j))) {
            if (file2IndexSizes.get(j) == indexSize) {
              withSame = true;
            } else {
              return false;
            }
          }
        }
        if (!withSame) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Null on both sides counts as equal, and null on one side as different. Otherwise both maps
   * need the same keys, and each [min, max] pair must match as text ignoring case, so "1.0" and
   * "1" differ.
   */
  public boolean isRangesSame(Map<String, List<String>> oldRange,
      Map<String, List<String>> newRange) {
    if (oldRange == null && newRange == null) {
      return true;
    } else if (oldRange == null && newRange != null) {
      return false;
    } else if (oldRange != null && newRange == null) {
      return false;
    } else {
      if (oldRange.keySet().size() != newRange.keySet().size()) {
        return false;
      } else {
        for (String idx : oldRange.keySet()) {
          if (newRange.keySet().contains(idx)) {
            if (!oldRange.get(idx).get(0)
                .equalsIgnoreCase(newRange.get(idx).get(0))
                || !oldRange.get(idx).get(1)
                    .equalsIgnoreCase(newRange.get(idx).get(1))) {
              return false;
            }
          } else {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Republishes every RC file of the partition without comparing against ZK or filtering by host.
   * A failure on one path is logged and the rest continue, and the method returns true in every
   * case.
   */
  public boolean metadataRecover(String dbName, String tableName,
      String partitionName) {
    ZKHandle handle = ZKHandlerFactory.getZKHandler(false);
    TableCaches tableCaches = TableCaches.getInstance();
    TableInfo tableInfo = tableCaches.getTableInfo(dbName, tableName);

    String dbUUID = tableInfo.getDbUUID();
    String tblUUID = tableInfo.getTableUUID();
    List<Index> indexs = tableInfo.getIndexs();
    Set<String> paths = FileUtil.getRCPath(dbName, tableName, partitionName);
    LOG.info(" ============= paths : " + paths);
    for (String path : paths) {
      try {
        recoverFileMetaByPath(dbName, tableName, partitionName, path,
            tableInfo, indexs, handle, dbUUID, tblUUID);
      } catch (IOException e) {
        LOG.info("something is wrong when checkFileMeta by path: " + path
            + ", exception: " + e.toString());
      }
    }
    return true;
  }

  /**
   * Publishes freshly scanned metadata for one file, then adds an index record for each configured
   * index whose file on disk has a nonzero size. Unknown index types are only logged.
   */
  private boolean recoverFileMetaByPath(String dbName, String tableName,
      String partitionName, String path, TableInfo tableInfo,
      List<Index> indexs, ZKHandle handle, String dbUUID, String tblUUID)
      throws IOException {

    FileMetaData fileMetaData = getFileMetaDataByPath(dbName, tableName,
        partitionName, path, tableInfo, handle);
    LOG.info("=======fileMetaData : " + fileMetaData.toString());
    List<String> partitions = getPartitionsByName(partitionName);
    handle.publishFile(dbUUID, tblUUID, partitions, fileMetaData);
    LOG.info("=======fileMetaData dbName : " + dbName + " tableName : "
        + tableName + " partition : " + partitionName + " fileMetaData"
        + fileMetaData.toString());
    if (indexs != null && indexs.size() != 0) {

      for (Index index : indexs) {
        if (index.getIndexType() == IndexTypeEnum.LUCENE) {
          // The disk id from the scan is the disk on which an existing Lucene index file was
          // found, or the policy's choice when none was found.
          String luIndexPath = FileUtil.getLucenePath(fileMetaData.getDiskid(),
              dbName, tableName, index.getIndexName(), partitionName,
              fileMetaData.getName());
          LOG.info("============luIndexPath : " + luIndexPath);
          int size = (int) FileUtil.getLuceneFileSize(luIndexPath);
          if (size != 0) {
            
            handle.createIndex(dbUUID, tblUUID,
                getPartitionsByName(partitionName), fileMetaData.getName(),
                index.getIndexName(), size);
          }
          LOG.info("=======createIndex : dbName : " + dbName + " tableName : "
              + tableName + " partition : " + partitionName + " fileName : "
              + fileMetaData.getName() + " index : " + index.getIndexName()
              + " size : " + size);
        } else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
          String bfIndexPath = FileUtil.getBFPath(dbName, tableName,
              index.getIndexName(), partitionName, fileMetaData.getName());
          int size = (int) FileUtil.getBFFileSize(bfIndexPath);
          if (size != 0) {
            handle.createIndex(dbUUID, tblUUID,
                getPartitionsByName(partitionName), fileMetaData.getName(),
                index.getIndexName(), size);
          }
          LOG.info("=======createIndex : dbName : " + dbName + " tableName : "
              + tableName + " partition : " + partitionName + " fileName : "
              + fileMetaData.getName() + " index : " + index.getIndexName()
              + " size : " + size);
        } else {
          LOG.info("=============== wrong index type");
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Splits a partition path into its levels on the platform separator, quoted so it is matched
   * literally. Example: "p1/p2" gives ["p1", "p2"] where the separator is "/".
   */
  private List<String> getPartitionsByName(String partitionName) {
    String[] partitions = partitionName.split(Pattern.quote(File.separator));
    return Arrays.asList(partitions);
  }
  
  /**
   * Merges each group of small files from FileInfoCache into one new file obtained from the same
   * cache. It publishes the new file with summed rows and merged ranges, unpublishes the small
   * files and builds the new file's indexes. If the target file or writer cannot be obtained, the
   * current group is rolled back and the method returns false, leaving earlier groups merged.
   */
  public boolean smallfileMerge(String dbName, String tableName,
      String partitionName) {
    boolean result = false;
    // The thread id is passed to FileInfoCache.getFile when requesting the target file.
    int threadId = (int) Thread.currentThread().getId();
    FileInfoCache fileInfoCache;
    try {
      fileInfoCache = FileInfoCache.getInstance();
    } catch (UnknownHostException e1) {
      LOG.error("get fileinfoCache error :" + e1);
      return false;
    }
    ZKHandle zkHandle = ZKHandlerFactory.getZKHandler(false);
    TableInfo tableInfo = TableCaches.getInstance().getTableInfo(dbName,
        tableName);
    List<List<FileStatus>> mergeFileList = fileInfoCache
        .getSmallFileByPartition(dbName, tableName, partitionName);
    if (mergeFileList != null && mergeFileList.size() > 0) {
      for (int i = 0; i < mergeFileList.size(); i++) {
        List<FileStatus> fileList = mergeFileList.get(i);
        int recordNum = 0;
        FileStatus fileStatus = null;
        RCFileWriter rcFileWriter = null;
        try {
          fileStatus = fileInfoCache.getFile(dbName, tableName, partitionName,
              threadId, true);
          rcFileWriter = new RCFileWriter(null,
              new Path(fileStatus.getFilepath()), new Configuration());
        } catch (Exception e1) {
          LOG.error("get fileStatus or rcFileWriter error :" + e1);
          this.rollback(dbName, tableName, partitionName, fileList);
          return false;
        }
        String smallFileList = getSmallFileNames(fileList);
        long t1 = System.currentTimeMillis();
        // Rows are copied one record at a time in list order, and recordNum counts them to size
        // the bloom filters built later.
        for (int j = 0; j < fileList.size(); j++) {
          RCFileReaderByRow rcFileReaderByRow = new RCFileReaderByRow(null,
              new Path(fileList.get(j).getFilepath()), new Configuration(),
              null);
          String[] record = null;
          while ((record = rcFileReaderByRow.read()) != null) {
            rcFileWriter.append(record);
            recordNum++;
          }
          rcFileReaderByRow.close();
        }
        // The writer must be closed before FileUtil.getHdfsFileSize measures the new file in
        // generateNewFileMetaData, and before the index builders read it.
        rcFileWriter.close();
        long t2 = System.currentTimeMillis();
        LOG.info("File_Merge_Thread has merged File[" + smallFileList
            + "] to new File:" + fileStatus.getFilename() + " Use Time: "
            + (t2 - t1) / 1000 + " sec");
        ArrayList<Partition> partitions = tableInfo.getPartitions();
        // The disk comes from the partition-based policy, and the same id is stored in the
        // metadata and used for the Lucene index path below.
        int diskId = DiskSelectPolicy.getInstance().getDiskNumByPartitions(
            partitionName);
        try {
          FileMetaData fileMetaData = generateNewFileMetaData(fileList,
              fileStatus, diskId, partitions);
          // This method splits the partition name on "/" rather than File.separator, unlike
          // getPartitionsByName.
          zkHandle.publishFile(tableInfo.getDbUUID(), tableInfo.getTableUUID(),
              Arrays.asList(partitionName.split("/")), fileMetaData);
          // The small files' ZK entries are removed only once the merged file is published.
          for (int n = 0; n < fileList.size(); n++) {
            zkHandle.unpublishFile(tableInfo.getDbUUID(),
                tableInfo.getTableUUID(), Arrays.asList(partitionName.split("/")),
                fileList.get(n).getFilename());
            LOG.info("delete from zk[" + tableInfo.getDbUUID() + "/"
                + tableInfo.getTableUUID() + "/" + partitionName + "/"
                + fileList.get(n).getFilename() + "] success..");
          }
          ArrayList<Index> indexs = tableInfo.getIndexs();
          if (indexs != null && indexs.size() > 0) {
            
            String sourceFilePath = fileStatus.getFilepath();
            for (Index index : indexs) {
              if (index.getIndexType() == IndexTypeEnum.LUCENE) {
                String dscFilePath = FileUtil.getLucenePath(diskId, dbName,
                    tableName, index.getIndexName(), partitionName,
                    fileStatus.getFilename());
                IndexCreate.createLuceneIndex(sourceFilePath, dscFilePath,
                    index);
              } else if (index.getIndexType() == IndexTypeEnum.BLOOMFILTER) {
                String dscFilePath = FileUtil.getBFPath(dbName, tableName,
                    index.getIndexName(), partitionName, fileStatus.getFilename());
                IndexCreate.createBloomFilterIndex(sourceFilePath,
                    dscFilePath, index, recordNum);
              }
            }
          }
        } catch (Exception e) {
          // Publish or index failures for a group are only logged, and the loop moves on to the
          // next group.
          LOG.error("public metadata error :" + e);
        }
      }
    }
    return result;
  }

  /**
   * Joins file names with commas for the merge log. Example: a, b, c gives "a,b,c"; an empty list
   * gives "".
   */
  private String getSmallFileNames(List<FileStatus> fileStatuss) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < fileStatuss.size(); i++) {
      if (i == 0) {
        sb.append(fileStatuss.get(i).getFilename());
      } else {
        sb.append(",");
        sb.append(fileStatuss.get(i).getFilename());
      }
    }
    return sb.toString();
  }
  
  /**
   * Builds the merged file's metadata. Size and name come from the new file, while the row count
   * is the sum of the small files' recorded counts. Ranges are the small files' range maps
   * combined by DataUtil.getNewRangMap using the table's partitions.
   */
  private FileMetaData generateNewFileMetaData(List<FileStatus> fileList,
      FileStatus fileStatus, int diskId, ArrayList<Partition> partitions)
      throws IOException {
    FileMetaData fileMetaData = new FileMetaData();
    fileMetaData.setDiskid((byte) diskId);
    fileMetaData.setLastModifiedtime(System.currentTimeMillis() / 1000);
    fileMetaData.setName(fileStatus.getFilename());
    // NetUtil.getHostName can throw UnknownHostException, a subclass of IOException, which is
    // covered by the declared IOException.
    fileMetaData.setNode(NetUtil.getHostName());
    fileMetaData.setSize(FileUtil.getHdfsFileSize(fileStatus.getFilepath()));
    int rows = 0;
    List<Map<String, List<String>>> rangMaps = Lists.newArrayList();
    for (int i = 0; i < fileList.size(); i++) {
      rangMaps.add(fileList.get(i).getRanges());
      rows += fileList.get(i).getRecordsNum();
    }
    Map<String, List<String>> newRangeMap = DataUtil.getNewRangMap(rangMaps,
        partitions);
    fileMetaData.setRanges(newRangeMap);
    fileMetaData.setRows(rows);
    return fileMetaData;
  }

  /**
   * Returns each file of a failed group to FileInfoCache with its read-merge flag cleared. A file
   * whose re-add fails is logged, and the remaining files are still processed.
   */
  private void rollback(String dbName, String tableName, String pars,
      List<FileStatus> files) {
    for (FileStatus file : files) {
      try {
        file.setReadMerge(false);
        FileInfoCache.getInstance().addFile(dbName, tableName, pars, file);
      } catch (UnknownHostException e) {
        LOG.error(" merge small file rollback error" + e);
      }
    }
  }
}
