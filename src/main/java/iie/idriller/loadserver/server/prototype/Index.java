package iie.idriller.loadserver.server.prototype;

import java.util.ArrayList;

/**
 * A Lucene or bloom filter index of a table over some of its fields.
 */
public class Index {
    private String dbName;
    private String tableName;
    private String indexName;
    private IndexTypeEnum indexType;
    private ArrayList<Field> fields;
    private boolean deferredReBuild;

    public Index(String dbName, String tableName, String indexName) {
        this.dbName = dbName;
        this.tableName = tableName;
        this.indexName = indexName;
    }

    public String getDbName() {
        return dbName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public IndexTypeEnum getIndexType() {
        return indexType;
    }

    public void setIndexType(IndexTypeEnum indexType) {
        this.indexType = indexType;
    }

    /**
     * A copy of the field list, so a caller may sort it while other threads use this index.
     */
    public ArrayList<Field> getFields() {
        return fields == null ? null : new ArrayList<Field>(fields);
    }

    public void setFields(ArrayList<Field> fields) {
        this.fields = fields;
    }

    public boolean isDeferredReBuild() {
        return deferredReBuild;
    }

    public void setDeferredReBuild(boolean deferredReBuild) {
        this.deferredReBuild = deferredReBuild;
    }

    @Override
    public String toString() {
        return indexName + "(" + indexType + ":" + fields + ")";
    }
}
