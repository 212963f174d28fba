/*
 * Wraps one shared static Hive metastore client behind static synchronized methods that fetch
 * databases, tables and indexes, and builds the loader's TableInfo from a managed table's
 * parameters. The client is created lazily by connect on first use. getTable and getDb also probe
 * it and rebuild it after a MetaException, while the list and index methods use it without
 * probing. getTableInfo chains getTable, getDb, getIndexNames and getIndex, then parses the JSON
 * parameters "_cols_ids" and "_partition_infos" into fields and partitions and maps index columns
 * back to those fields by column id. Metastore errors are logged and turned into a null result.
 */
package iie.idriller.loadserver.server.metadata.hivemetastore;

import com.cloudera.impala.catalog.FieldInfo;
import com.google.common.collect.Lists;

import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.IndexTypeEnum;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.PartitionInfo;
import iie.idriller.loadserver.server.prototype.PartitionTypeEnum;
import iie.idriller.loadserver.server.prototype.TableDesc;
import iie.idriller.loadserver.server.prototype.TableInfo;
import iie.idriller.loadserver.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Index;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接Hive元数据服务，获取元数据信息
 *
 */
public class MetastoreClient {

    private static final Logger LOG  = LoggerFactory.getLogger(MetastoreClient.class);
    /**
     * Single connection shared by all static methods, null until the first call and again after a
     * failed connect; the methods that read or replace it directly are all static synchronized, so
     * they hold the class lock while doing so.
     */
    private static HiveMetaStoreClient client = null;

    /**
     * Builds a default HiveConf and opens a new client, storing it in the field and also returning
     * it; on MetaException it prints the trace and returns null, and callers then assign that null
     * to the field.
     */
    private static synchronized HiveMetaStoreClient connect() {
        HiveConf hiveConf;
        try {
            hiveConf = new HiveConf();
            return client = new HiveMetaStoreClient(hiveConf);
        } catch (MetaException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the metastore Table for tableDesc's dbName and tblName, or null when no connection
     * can be made or the lookup throws a TException.
     */
    public static synchronized Table getTable(TableDesc tableDesc) {

        if (client == null) {
            client = connect();
            if (client == null) {
                return null;
            }
        } 

        // probe the connection and reconnect if it is broken
        try {
            client.getAllDatabases();
        } catch (MetaException e1) {
            LOG.error("error: ", e1);
            // The broken client is closed before it is replaced; if reconnecting fails the field
            // becomes null, so the next call starts again with a fresh connect.
            client.close();
            client = connect();
            if (client == null) {
                LOG.error("meta store connect failed.");
                return null;
            }
        }
        Table t = null;
        // Also locks the client object itself, as the list methods below do.
        synchronized(client) {
            try {
                t = client.getTable(tableDesc.dbName, tableDesc.tblName);
    
                LOG.info("Get metadata of \"" + t.getTableName() + "\" successfully.");
            }
            catch (TException e) {
                LOG.error("Get metadata of \"" + tableDesc + "\" unsuccessfully: ", e);
                return null;
            }
        }

        return t;
    }

    /**
     * Same connect, probe and lookup sequence as getTable, applied to a database; it returns null
     * on connection failure or on a TException from getDatabase.
     */
    public static synchronized Database getDb(String dbName) {

        if (client == null) {
            client = connect();
            if (client == null) {
                return null;
            }
        } 

        // probe the connection and reconnect if it is broken
        try {
            client.getAllDatabases();
        } catch (MetaException e1) {
            LOG.error("error: ", e1);
            client.close();
            client = connect();
            if (client == null) {
                LOG.error("meta store connect failed.");
                return null;
            }
        }
        Database d = null;
        synchronized(client) {
            try {
                d = client.getDatabase(dbName);
    
                LOG.info("Get metadata of \"" + d.getName() + "\" successfully.");
            }
            catch (TException e) {
                LOG.error("Get metadata of \"" + dbName + "\" unsuccessfully: ", e);
                return null;
            }
        }

        return d;
    }

    /**
     * Rejects null names before building a TableDesc, while empty strings go through to the
     * metastore. Calling the other synchronized getTable while holding the class lock works
     * because Java monitors are reentrant.
     */
    public synchronized static Table getTable(String dbName, String table) {

        if ((dbName == null) || (table == null)) {
            LOG.info("Database Name or Table Name cannot be empty.");
            return null;
        }

        return getTable(new TableDesc(dbName, table));
    }

    /**
     * Connects lazily but does not probe or reconnect, unlike getTable and getDb; a TException
     * from the call yields null.
     */
    public static synchronized List<String> getDatabases() {
        List<String> dbs = null;
        if (client == null) {
            client = connect();
            if (client == null) {
                return null;
            }
        }
        synchronized(client) {
            try {
                dbs = client.getAllDatabases();
            } catch (TException e) {
                LOG.error("Get all name of "+"\"databases\" unsuccessfully: ", e);
                return null;
            }
        }
        return dbs;
    }

    public static synchronized List<String> getTables(String dbName) {
        List<String> tables = null;
        if (client == null) {
            client = connect();
            if (client == null) {
                return null;
            }
        }
        synchronized(client) {
            try {
                tables = client.getAllTables(dbName);
            } catch (TException e) {
                LOG.error("Get all TableName of database "+ "\""+dbName+"\" "+"unsuccessfully: ", e);
                return null;
            }
        }
        return tables;
    }

    public static synchronized List<String> getIndexNames(String dbName, String tableName) {
        List<String> indexNames = null;
        if (client == null) {
            client = connect();
            if (client == null) {
                return null;
            }
        }
        synchronized(client) {
            try {
                // Short.MAX_VALUE (32767) is the largest value the short limit parameter can hold,
                // so it serves as the cap on returned names.
                indexNames = client.listIndexNames(dbName, tableName, Short.MAX_VALUE);
            } catch (TException e) {
                LOG.error("Get all indexNames of table " +"\""+dbName+"."+tableName +"\""+ " unsuccessfully: ", e);
                return null;
            }
        }
        return indexNames;
    }

    /**
     * Fetches one index definition by name; null on connection failure or TException.
     */
    public static synchronized Index getIndex(String dbName, String tableName, String indexName) {
        Index index = null;
        if (client == null) {
            client = connect();
            if (client == null) {
                return null;
            }
        }
        synchronized(client) {
            try {
                index = client.getIndex(dbName, tableName, indexName);
            } catch (TException e) {
                LOG.error("Get all index " +"\""+indexName+"\""+ " of table " +"\""+dbName+"."+tableName +"\""+
                        " unsuccessfully: ", e);
                return null;
            }
        }
        return index;
    }
    /**
     * For "default", matched case-insensitively, the database name itself serves as its uuid.
     * Other databases return the "db_uuid_key_" parameter, or null when the database or the
     * parameter is missing or empty.
     * getDb is still called first, even for "default".
     */
    public static String getDbUUID(String dbName) {
        Database d =  getDb(dbName);
        if ("default".equalsIgnoreCase(dbName)) {
            return dbName;
        }
        if (d == null) {
            return null;
        }
        String dbuuid = d.getParameters().get("db_uuid_key_");
        if (dbuuid != null && !dbuuid.isEmpty()) {
            return dbuuid;
        }
        return null;
    }

    /**
     * Builds a TableInfo for one managed table. It returns null when the table is not found or is
     * not MANAGED_TABLE, when a non-default database has no "db_uuid_key_", when "_tbl_uuid",
     * "_cols_ids" or "_partition_infos" is missing or empty, or when any step throws. Optional
     * parameters fall back to defaults: "_ttl" to -1, compress to "NONE" and replication to 1, and
     * unparseable numbers fall back the same way. For example, "_ttl"="30" gives a life time of
     * 30, while "_ttl"="abc" is logged and gives -1.
     */
    public static TableInfo getTableInfo(String dbName, String tblName) {

      try {
          TableInfo tableInfo = null;
          Table table = getTable(dbName, tblName);
          if (table == null) {
              return null;
          }
          Database db  = getDb(dbName);
          // valueOf throws IllegalArgumentException for a type string outside the TableType enum,
          // and the outer catch turns that into null.
          TableType tableType = TableType.valueOf(table.getTableType());
          if (tableType != TableType.MANAGED_TABLE) {
              return null;
          }

            tableInfo = new TableInfo();
              tableInfo.setDbName(table.getDbName());
              // The default database uses its own name as its uuid, matching getDbUUID; any other
              // database must carry "db_uuid_key_".
              if (table.getDbName().equalsIgnoreCase("default")) {
                  tableInfo.setDbUUID(table.getDbName());
              }else{
                  String dbUUID = db.getParameters().get("db_uuid_key_");
                  if (dbUUID==null || dbUUID.isEmpty() ) {
                      return null;
                  }
                  tableInfo.setDbUUID(dbUUID);
              }
              String tableUUID = table.getParameters().get("_tbl_uuid");
              if (tableUUID==null||tableUUID.isEmpty()) {
                  return null;
              }
              tableInfo.setTableUUID(tableUUID);
              tableInfo.setTableName(table.getTableName());
              String ttl = table.getParameters().get("_ttl");
              if (ttl != null && !ttl.isEmpty()) {
                  try {
                      tableInfo.setDataLifeTime(Integer.parseInt(ttl));
                  }catch (Exception e){
                      LOG.error("getDataLifeTime failed! ttl=" + ttl + " setDataLifeTime with default value '-1' ", e);
                      tableInfo.setDataLifeTime(-1);
                  }
              }else {
                  tableInfo.setDataLifeTime(-1);
              }
              String compress = table.getParameters().get(TableInfo.COMPRESS);
              if (compress != null && !compress.isEmpty()) {
                  tableInfo.setCompress(compress);
              }else {
                  tableInfo.setCompress("NONE");
              }
              String rep = table.getParameters().get(TableInfo.REPLICATION);
              if (rep != null && !rep.isEmpty()) {
                  try {
                      tableInfo.setReplication(Integer.parseInt(rep));
                  }catch (Exception e){
                      LOG.error("getReplication failed! replication=" + rep + " setReplication with default value '1' ", e);
                      tableInfo.setReplication(1);
                  }
              }else {
                  tableInfo.setReplication(1);
              }
              String colInfos = table.getParameters().get("_cols_ids");
              if (colInfos == null || colInfos.isEmpty()) {
                  return null;
              }
              tableInfo.setLocation(table.getSd().getLocation());
              // fieldCount comes from the storage descriptor's columns, while fields and
              // _fieldTotalCount come from the parsed "_cols_ids" list.
              tableInfo.setFieldCount(table.getSd().getColsSize());
              ArrayList<Field> _fields = getOldFields(colInfos);
              if (_fields == null) {
                  return null;
              }
              // fields keeps only enabled entries, while _fieldTotalCount counts every parsed
              // entry including disabled ones; 5 parsed entries with 1 disabled give 4 fields and
              // a total of 5.
              tableInfo.setFields(getFields(_fields));
              tableInfo.set_fieldTotalCount(_fields.size());
              String partInfos = table.getParameters().get("_partition_infos");
              if (partInfos == null || partInfos.isEmpty()) {
                  return null;
              }

              // Partitions and indexes resolve column ids against the full _fields list rather
              // than the enabled subset, though both lookups also require isEnable.
              tableInfo.setPartitionInfos(getPartitions(partInfos, _fields,table));
              List<String> indexNames = null;
              indexNames = getIndexNames(dbName, tblName);
              // Indexes are optional: when the listing yields null or an empty list, setIndexs is
              // not called.
              if (indexNames != null && indexNames.size() >0) {
                  ArrayList<Index> indexs = new ArrayList<Index>();
                  for (String indexName:indexNames){
                      indexs.add(getIndex(dbName,tblName,indexName));
                  }
                  tableInfo.setIndexs(getIndexs(indexs, _fields,table.getTableName()));
              }

              return tableInfo;

      } catch (Exception e) {
          LOG.error(String.format("get TableInfo failed! dbName:%s,tableName:%s ", dbName,tblName), e);
          return null;
      }

   }
    /**
     * Parses the "_cols_ids" JSON into FieldInfo objects and copies name, value type, id and
     * enable flag into each Field. It returns null when parsing yields null or an empty list, or
     * when any element is null, so one null entry rejects the whole table.
     */
    private static ArrayList<Field> getOldFields(String fieldInfos) {
        ArrayList<Field> fields = new ArrayList<Field>();
        List<FieldInfo> fsList = JSONUtil.fromJsonString(fieldInfos, FieldInfo.class);
        if (fsList != null && fsList.size() >0) {
            for (FieldInfo fs : fsList) {
                if (fs == null){
                    return null;
                }
                Field field = new Field(fs.get_name(),fs.get_valueType(),fs.get_id(),fs.is_enable());
                fields.add(field);
            }
            return fields;
        }
        return null;
    }
    /**
     * Keeps enabled fields in their original order. It returns null for null or empty input, and
     * an empty list when every field is disabled.
     */
    private static ArrayList<Field> getFields(ArrayList<Field> oldfields) {
        ArrayList<Field> fields = new ArrayList<Field>();
        if (oldfields != null && oldfields.size() >0) {
            for (Field f : oldfields) {

                if (f.isEnable()){
                    fields.add(f);
                }
            }
            return fields;
        }
        return null;
    }
    /**
     * Converts each metastore Index into the loader's Index type. The handler class name selects
     * the index type, the storage descriptor's column names are parsed as integer column ids and
     * matched to enabled fields, and "_lucene" parameters set analyzers. A column id with no
     * enabled match adds null, which keeps positions aligned with the index columns. An empty
     * input gives null rather than an empty list.
     */
    private static ArrayList<iie.idriller.loadserver.server.prototype.Index> getIndexs(List<Index> indexs, ArrayList<Field> allFields, String tableName) {

        ArrayList<iie.idriller.loadserver.server.prototype.Index> indexInfos = new ArrayList<iie.idriller.loadserver.server.prototype.Index>();
        for (Index index : indexs) {
            iie.idriller.loadserver.server.prototype.Index _index = new iie.idriller.loadserver.server.prototype.Index(index.getDbName(),tableName,index.getIndexName());
            _index.setIndexType(IndexTypeEnum.str2IndexTypeEnum(index.getIndexHandlerClass()));
            ArrayList<Field> fields = Lists.newArrayList();
            // index column names are the column ids of the table fields
            for (FieldSchema fc : index.getSd().getCols()) {

                // A non-numeric column name makes parseInt throw NumberFormatException;
                // getTableInfo's catch then returns null for the whole table.
                int colid =  Integer.parseInt(fc.getName());
                Field f = null;
                for (Field k : allFields) {
                    if (k.getFieldIndex() == colid && k.isEnable()) {
                        f = k;
                        break;
                    }
                }
                fields.add(f);
            }
            _index.setFields(fields);
            if (index.getParameters() != null) {
                // parameters "_lucene.<colId>" carry the analyzer of that column
                label : for (String key : index.getParameters().keySet()) {
                    if (key.startsWith("_lucene")) {
                        // The text after the first dot is parsed as the column id, so "_lucene.3"
                        // targets column 3. setAnalyzer changes the same Field object that
                        // getFields placed in the table's field list, so the analyzer is visible
                        // there too.
                        int colId = Integer.parseInt(key.split("\\.")[1]);
                        for (Field k : fields) {
                            if (k != null && k.getFieldIndex() == colId && k.isEnable()) {
                                k.setAnalyzer(index.getParameters().get(key));
                                // continue label jumps to the next parameter key once a field
                                // matches, so each key sets at most one analyzer.
                                continue label;
                            }
                        }
                    }
                }
            }
            _index.setDeferredReBuild(index.isDeferredRebuild());
            indexInfos.add(_index);
        }
        if (indexInfos != null && indexInfos.size() >0) {
            return indexInfos;
        }
        return null;
    }
    /**
     * Parses the "_partition_infos" JSON and builds one Partition per entry from the enabled field
     * with that column id, the entry's type string and its integer parameter. A null entry, an
     * unmatched column id, or a null or empty parse result gives null for the whole list. A
     * non-numeric parameter throws into getTableInfo's catch.
     */
    private static ArrayList<Partition> getPartitions(String partInfos,
            List<Field> fields, Table table) {
        ArrayList<Partition> partitions =  Lists.newArrayList();
        List<PartitionInfo> pList = JSONUtil.fromJsonString(partInfos,PartitionInfo.class);


        if (pList != null && pList.size() >0) {
            for (PartitionInfo partInfo : pList) {
                if (partInfo == null) {
                    return null;
                }
                int colid = partInfo.getColId_();
                Field partitionField = null;
                for (Field k : fields) {
                    if (k.getFieldIndex() == colid && k.isEnable() == true) {
                        partitionField = k;
                        break;
                    }
                }
                if (partitionField == null) {
                    return null;
                }
                Partition partition = new Partition(partitionField,PartitionTypeEnum.str2PartitionTypeEnum(partInfo.getType_()),Integer.parseInt(partInfo.getParam_()));
                partitions.add(partition);
                LOG.info(table.getDbName() + "." + table.getTableName() + " AddPartition :" + partition);
            }
            if (partitions != null && partitions.size() >0) {
                return partitions;
            }
        }
        return null;
    }

}
