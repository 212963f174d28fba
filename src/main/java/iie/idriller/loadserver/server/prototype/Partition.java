package iie.idriller.loadserver.server.prototype;

/**
 * One partition level of a table: the field it is computed from, how, and the type's argument
 * (bucket count, interval width or prefix length).
 */
public class Partition {
    private Field partitionField;
    private PartitionTypeEnum partitionType;
    private int partitionArgv;

    public Partition(Field partitionField, PartitionTypeEnum partitionType, int partitionArgv) {
        this.partitionField = partitionField;
        this.partitionType = partitionType;
        this.partitionArgv = partitionArgv;
    }

    public Field getPartitionField() {
        return partitionField;
    }

    public PartitionTypeEnum getPartitionType() {
        return partitionType;
    }

    public int getPartitionArgv() {
        return partitionArgv;
    }

    @Override
    public String toString() {
        return partitionType + "(" + partitionField + "," + partitionArgv + ")";
    }
}
