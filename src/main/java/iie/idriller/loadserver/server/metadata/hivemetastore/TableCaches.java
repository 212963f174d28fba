/*
 * Keeps a process-wide cache of loader TableInfo objects keyed by database name and then table
 * name, plus a map from database name to database uuid. The single instance is created lazily by
 * getInstance, and its constructor loads every database and table from MetastoreClient up front.
 * Later add, alter and delete calls refresh one database, table or index from the metastore, with
 * lookups lower-casing their names first. Access to the nested maps mostly synchronizes on
 * tableMap itself, while dbUUIDMap is a concurrent map read and written without that lock.
 */
package iie.idriller.loadserver.server.metadata.hivemetastore;

import com.google.common.collect.Maps;

import iie.idriller.loadserver.server.prototype.Index;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存所有库表集合Map<DBname,Map<TableName,TableInfo>>,同时支持对当前缓存的更新
 *
 */
public class TableCaches {

    private static Logger LOG = LoggerFactory.getLogger(TableCaches.class);
    /**
     * Plain nested HashMaps, guarded by synchronizing on this outer map object in most methods;
     * getTableMap and setTableMap hand it out or replace it without taking that lock.
     */
    Map<String, HashMap<String, TableInfo>> tableMap = new HashMap<String, HashMap<String, TableInfo>>();
    /**
     * Database uuids from MetastoreClient.getDbUUID, filled in init and addTable and removed per
     * database in deleteDb.
     */
    ConcurrentMap<String, String> dbUUIDMap = new ConcurrentHashMap<String, String>();

    private static TableCaches tableCaches = null;

    private TableCaches() {
        init();
    }
    /**
     * Lazy singleton under the class lock: the first caller waits for the full metastore scan in
     * init, and concurrent callers block until it finishes.
     */
    public static synchronized TableCaches getInstance(){
        if (tableCaches==null){
            tableCaches = new TableCaches();
        }
        return tableCaches;
    }

    /**
     * Lower-cases both names before the lookup; a database or table that is not cached yields
     * null, and null arguments throw from toLowerCase.
     */
    public TableInfo getTableInfo(String dbName, String tablename) {
        dbName = dbName.toLowerCase();
        tablename = tablename.toLowerCase();
        TableInfo tableInfo = null;
        synchronized (tableMap) {
            if (tableMap.get(dbName)!=null) {
                 tableInfo = tableMap.get(dbName).get(tablename);
            }
            return tableInfo;
        }
    }
    @Deprecated
    public void setTableInfo(String dbName, String tableName, TableInfo tableInfo) {
        dbName = dbName.toLowerCase();
        tableName = tableName.toLowerCase();
        synchronized (tableMap) {
            if (!tableMap.containsKey(dbName) || (tableMap.containsKey(dbName) && tableMap.get(dbName) == null)) {
                HashMap<String, TableInfo> tMap = new HashMap<String, TableInfo>();
                tMap.put(tableName, tableInfo);
                tableMap.put(dbName, tMap);
            }else{
                tableMap.get(dbName).put(tableName, tableInfo);
            }
        }

    }
    public Map<String, HashMap<String, TableInfo>> getTableMap() {
        return tableMap;
    }
    public void setTableMap(Map<String, HashMap<String, TableInfo>> tableMap) {
        this.tableMap = tableMap;
    }

    /**
     * Runs once from the constructor, holding both the instance lock and the tableMap lock while
     * it lists every database and its tables. Only tables for which getTableInfo returns non-null
     * are cached, so unmanaged or incomplete tables are left out. Each database still gets an
     * entry even when none of its tables qualify, and its uuid is recorded next to it. Names are
     * stored as the metastore returns them and are not lower-cased here.
     */
    private synchronized void init() {
        synchronized (tableMap){
            List<String> dbs = MetastoreClient.getDatabases();
            for (String db : dbs) {
                List<String> tables = MetastoreClient.getTables(db);
                HashMap<String, TableInfo> map = Maps.newHashMap();
                for (String table : tables) {
                    TableInfo tableInfo = MetastoreClient.getTableInfo(db, table);
                    if (tableInfo != null) {
                        LOG.info(table + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + tableInfo);
                        map.put(table, tableInfo);
                    }
                }
                tableMap.put(db, map);
                dbUUIDMap.put(db, MetastoreClient.getDbUUID(db));
            }
        }
    }

    /**
     * Returns the live key-set view of tableMap rather than a copy, so later cache changes show
     * through it; null when nothing is cached.
     */
    public Set<String> getDBsInCache() {
        synchronized (tableMap){
            if(tableMap!=null&&tableMap.size()>0){
                return tableMap.keySet();
            }
            return null;
        }
    }

    /**
     * Unlike most lookups here, dbName is not lower-cased before the get.
     */
    public Set<String> getTabNameInCache(String dbName) {
        synchronized (tableMap){
            HashMap<String, TableInfo> tables = tableMap.get(dbName);
            if(tables!=null&&tables.size()>0){
                return tables.keySet();
            }
            return null;
        }
    }
    /**
     * Reloads every table of an already cached database and replaces its inner map; when the
     * database is not cached it returns false without loading. dbUUIDMap is left as it is. All
     * metastore calls run while tableMap is locked, so readers wait for the reload to finish.
     */
    public boolean alterDb(String dbname) {
        dbname = dbname.toLowerCase();
        synchronized (tableMap){
            if (!tableMap.containsKey(dbname)){
                return false;
            }
            tableMap.remove(dbname);
            List<String> tables = MetastoreClient.getTables(dbname);
            HashMap<String, TableInfo> map = Maps.newHashMap();
            for (String table : tables) {
                TableInfo tableInfo = MetastoreClient.getTableInfo(dbname, table);
                if (tableInfo != null) {
                    map.put(table, tableInfo);
                }
            }
            tableMap.put(dbname, map);
            return true;
        }
    }

    /**
     * Fetches the table before taking the lock, so the metastore round trip does not hold up
     * readers, and returns false when getTableInfo gives null. The database uuid is fetched only
     * when none is recorded yet for that database.
     */
    public boolean addTable(String dbname,String tablename) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        TableInfo tableInfo = MetastoreClient.getTableInfo(dbname, tablename);
        if (tableInfo != null) {
            synchronized (tableMap){
                if (!tableMap.containsKey(dbname)){
                    HashMap<String, TableInfo> map = Maps.newHashMap();
                    map.put(tablename, tableInfo);
                    tableMap.put(dbname, map);
                }else{
                    tableMap.get(dbname).put(tablename, tableInfo);
                }
            }
            if (dbUUIDMap.get(dbname) == null) {
                dbUUIDMap.put(dbname, MetastoreClient.getDbUUID(dbname));
            }
            return true;
        }
        return false;
    }

    /**
     * Performs the same put as addTable but never touches dbUUIDMap; a table that was not cached
     * yet is simply added.
     */
    public boolean alterTable( String dbname, String tablename) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        TableInfo tableInfo = MetastoreClient.getTableInfo(dbname, tablename);
        if (tableInfo != null) {
            synchronized (tableMap){
                if (!tableMap.containsKey(dbname)){
                    HashMap<String, TableInfo> map = Maps.newHashMap();
                    map.put(tablename, tableInfo);
                    tableMap.put(dbname, map);
                }else{
                    tableMap.get(dbname).put(tablename, tableInfo);
                }
            }
            return true;
        }
        return false;

    }

    /**
     * Drops the database's tables and its uuid together; false when the database is not cached.
     */
    public boolean deleteDb(String dbname) {
        dbname = dbname.toLowerCase();
        synchronized (tableMap){
            if (!tableMap.containsKey(dbname)){
                return false;
            }
            tableMap.remove(dbname);
            dbUUIDMap.remove(dbname);
            return true;
        }
    }
    /**
     * Returns true whether or not the database or table was cached, so the result does not
     * distinguish a removal from a no-op.
     */
    public boolean deleteTable(String dbname,String tablename) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        synchronized (tableMap){
            if (!tableMap.containsKey(dbname)){
                return true;
            }
            tableMap.get(dbname).remove(tablename);
            return true;
        }
    }

    /**
     * Reloads the whole TableInfo from the metastore and replaces the cached one, which brings in
     * the new index together with all the others; false when the table cannot be loaded.
     */
    public boolean addIndex(String dbname, String tablename, String indexName) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        TableInfo tableInfo = MetastoreClient.getTableInfo(dbname, tablename);
        if (tableInfo == null) {
            return false;
        }
        synchronized (tableMap){
            if (!tableMap.containsKey(dbname)){
                HashMap<String, TableInfo> map = Maps.newHashMap();
                map.put(tablename, tableInfo);
                tableMap.put(dbname, map);
            }else{
                tableMap.get(dbname).put(tablename, tableInfo);
            }
        }
        return true;
    }
    /**
     * Removes the first cached index whose name matches case-insensitively, editing the cached
     * TableInfo's list in place; false when the database, table or index is not cached.
     */
    public boolean deleteIndex(String dbname, String tablename, String indexName) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        synchronized (tableMap){
            if (!tableMap.containsKey(dbname)){
                return false;
            }
            if (!tableMap.get(dbname).containsKey(tablename)){
                return false;
            }
            List<Index> indexs = tableMap.get(dbname).get(tablename).getIndexs();
            for (int i = 0; i < indexs.size(); i++) {
                if (indexs.get(i).getIndexName().equalsIgnoreCase(indexName)) {
                    indexs.remove(i);
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Same lookup path as deleteIndex, returning the first index whose name matches
     * case-insensitively, or null.
     */
    public Index getIndexListByName(String dbname, String tablename, String indexName) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        synchronized (tableMap){
            if (!tableMap.containsKey(dbname)){
                return null;
            }
            if (!tableMap.get(dbname).containsKey(tablename)){
                return null;
            }
            List<Index> indexs = tableMap.get(dbname).get(tablename).getIndexs();
            for (int i = 0; i < indexs.size(); i++) {
                if (indexs.get(i).getIndexName().equalsIgnoreCase(indexName)) {
                    return indexs.get(i);
                }
            }
        }
        return null;
    }
    /**
     * Reads the concurrent map without the tableMap lock; null when no uuid was recorded for the
     * database.
     */
    public String getDBuuid(String dbname) {
        dbname = dbname.toLowerCase();
        return dbUUIDMap.get(dbname);
    }

    /**
     * Reads tableMap under its lock; an uncached database or table gives null.
     */
    public String getTableUUID(String dbname, String tablename) {
        dbname = dbname.toLowerCase();
        tablename = tablename.toLowerCase();
        String uuid = null;
        TableInfo table = null;
        synchronized (tableMap) {
            if (tableMap.get(dbname) != null) {
                table = tableMap.get(dbname).get(tablename);
            }
        }
        if (table != null) {
            uuid = table.getTableUUID();
        }
        return uuid;
    }

    /**
     * Building the singleton loads the whole cache as a side effect.
     */
    public static void main(String[] args) {
        getInstance();
    }
}
