package iie.idriller.loadserver.server.prototype;

/**
 * Column types of a table, named TYPE_ plus the type name the front end stores in "_cols_ids".
 */
public enum FieldTypeEnum {
    TYPE_BOOLEAN, TYPE_TINYINT, TYPE_SMALLINT, TYPE_INT, TYPE_INTEGER, TYPE_BIGINT,
    TYPE_FLOAT, TYPE_DOUBLE, TYPE_REAL, TYPE_DECIMAL, TYPE_TIMESTAMP,
    TYPE_STRING, TYPE_VARCHAR, TYPE_CHAR, TYPE_BINARY;

    /**
     * The Avro primitive that carries a column of this type in a load batch.
     */
    public static String TableType2AvroType(FieldTypeEnum type) {
        switch (type) {
        case TYPE_BOOLEAN:
            return "boolean";
        case TYPE_TINYINT:
        case TYPE_SMALLINT:
        case TYPE_INT:
        case TYPE_INTEGER:
            return "int";
        case TYPE_BIGINT:
            return "long";
        case TYPE_FLOAT:
            return "float";
        case TYPE_DOUBLE:
        case TYPE_REAL:
            return "double";
        case TYPE_BINARY:
            return "bytes";
        default:
            return "string";
        }
    }
}
