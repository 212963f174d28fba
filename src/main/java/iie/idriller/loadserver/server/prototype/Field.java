package iie.idriller.loadserver.server.prototype;

/**
 * One table column. fieldIndex is the column id: its position in every record array and RC file,
 * and its name in Lucene documents. Fields sort by that index.
 */
public class Field implements Comparable<Field> {
    private String fieldName;
    private FieldTypeEnum type;
    private int fieldIndex;
    private boolean enable;
    private boolean isNull = true;
    private String analyzer;
    private String parameter;

    public Field() {
    }

    /**
     * valueType is the type name without the TYPE_ prefix, e.g. "int" or "STRING".
     */
    public Field(String fieldName, String valueType, int fieldIndex, boolean enable) {
        this.fieldName = fieldName;
        this.type = FieldTypeEnum.valueOf("TYPE_" + valueType.trim().toUpperCase());
        this.fieldIndex = fieldIndex;
        this.enable = enable;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public FieldTypeEnum getType() {
        return type;
    }

    public void setType(FieldTypeEnum type) {
        this.type = type;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    /**
     * Class name of the Lucene analyzer for this column, or null for none.
     */
    public String getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(String analyzer) {
        this.analyzer = analyzer;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public int compareTo(Field o) {
        return Integer.compare(fieldIndex, o.fieldIndex);
    }

    @Override
    public String toString() {
        return fieldName + "(" + fieldIndex + ":" + type + ")";
    }
}
