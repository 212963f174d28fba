/*
 * Identifies a table by database and table name. The joined "db/table" string serves as its
 * identity for ordering, hashing and equality, so it works as a key in sorted and hashed
 * collections.
 */
package iie.idriller.loadserver.server.prototype;

public class TableDesc implements Comparable<TableDesc>{
    public final String dbName;
    public final String tblName;
    private final String dbAndTblName;

    /**
     * A null dbName falls back to "default", so TableDesc(null, "t") equals TableDesc("default",
     * "t"); a null tblName throws NullPointerException.
     */
    public TableDesc(String dbName, String tblName) {
        if (dbName != null) {
            this.dbName = dbName;
        } else {
            this.dbName = "default";
        }
        if (tblName != null) {
            this.tblName = tblName;
        } else {
            throw new NullPointerException();
        }
        dbAndTblName = this.dbName + "/" + tblName;
    }

    @Override
    public String toString() {
        return dbAndTblName;
    }

    @Override
    /**
     * Compares the String representation of the full table names.
     */
    public int compareTo(TableDesc desc) {
        // Orders lexicographically by the joined string, for example "a/z" before "b/a".
        return this.toString().compareTo(desc.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TableDesc)) {
            return false;
        }
        
        TableDesc o = (TableDesc) other;
        if (this == o) {
            return true;
        }
        
        // Comparing the joined string keeps equals consistent with hashCode and compareTo.
        return this.dbAndTblName.equals(o.dbAndTblName);
    }
    
}
