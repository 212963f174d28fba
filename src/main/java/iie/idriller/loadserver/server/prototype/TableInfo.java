/*
 * Mutable holder of one table's names, UUIDs, storage location, columns, partition levels,
 * indexes, lifetime rule and storage settings. It keeps two column counts apart: fieldCount, and
 * _fieldTotalCount, which sizes record arrays indexed by column id. getFieldByCode is its one
 * lookup, matching a column id given as text against the fields list.
 */
package iie.idriller.loadserver.server.prototype;

import java.util.ArrayList;

/**
 * The load description of one table, built from its metastore entry.
 */
public class TableInfo {
    /**
     * Table parameter keys in the metastore.
     */
    public static final String COMPRESS = "_compress";
    public static final String REPLICATION = "_replication";

    private String dbName;
    private String tableName;
    private String dbUUID;
    private String tableUUID;
    private String location;
    private int fieldCount;
    private int _fieldTotalCount;
    private ArrayList<Field> fields;
    private ArrayList<Partition> partitions;
    /**
     * Starts as an empty list, unlike fields and partitions, which stay null until set. So
     * getIndexs gives a list unless null was passed in, while getFields and getPartitions can give
     * null.
     */
    private ArrayList<Index> indexs = new ArrayList<Index>();
    /**
     * -1 until set, which by the getter's rule keeps data for ever.
     */
    private int dataLifeTime = -1;
    /**
     * Has a setter but no getter here, and toString leaves it out.
     */
    private String compress;
    /**
     * One copy until setReplication is called.
     */
    private int replication = 1;

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDbUUID() {
        return dbUUID;
    }

    public void setDbUUID(String dbUUID) {
        this.dbUUID = dbUUID;
    }

    public String getTableUUID() {
        return tableUUID;
    }

    public void setTableUUID(String tableUUID) {
        this.tableUUID = tableUUID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    /**
     * Number of column ids, disabled ones included: the length of every record array.
     */
    public int get_fieldTotalCount() {
        return _fieldTotalCount;
    }

    public void set_fieldTotalCount(int fieldTotalCount) {
        this._fieldTotalCount = fieldTotalCount;
    }

    /**
     * The enabled fields in column order.
     */
    public ArrayList<Field> getFields() {
        return fields;
    }

    public void setFields(ArrayList<Field> fields) {
        this.fields = fields;
    }

    public ArrayList<Partition> getPartitions() {
        return partitions;
    }

    /**
     * The name differs from getPartitions, so JavaBeans-style introspection, which pairs get and
     * set by name, sees partitions as read-only.
     */
    public void setPartitionInfos(ArrayList<Partition> partitions) {
        this.partitions = partitions;
    }

    public ArrayList<Index> getIndexs() {
        return indexs;
    }

    public void setIndexs(ArrayList<Index> indexs) {
        this.indexs = indexs;
    }

    /**
     * The "_ttl" rule; zero or less keeps data for ever.
     */
    public int getDataLifeTime() {
        return dataLifeTime;
    }

    public void setDataLifeTime(int dataLifeTime) {
        this.dataLifeTime = dataLifeTime;
    }

    public void setCompress(String compress) {
        this.compress = compress;
    }

    public int getReplication() {
        return replication;
    }

    public void setReplication(int replication) {
        this.replication = replication;
    }

    /**
     * The enabled field whose column id, as decimal text, is code; null when none is.
     */
    public Field getFieldByCode(String code) {
        // Throws NullPointerException if setFields was never called, because fields starts null.
        // Matching is on text, so "3" finds the field with index 3, but "03" or " 3" find nothing.
        for (Field field : fields) {
            if (String.valueOf(field.getFieldIndex()).equals(code)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // compress, replication and _fieldTotalCount are not printed.
        return dbName + "." + tableName + "[" + dbUUID + "/" + tableUUID + "] location=" + location + " fields="
                + fields + " partitions=" + partitions + " indexs=" + indexs + " ttl=" + dataLifeTime;
    }
}
