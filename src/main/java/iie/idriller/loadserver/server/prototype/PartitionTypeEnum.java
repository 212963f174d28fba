package iie.idriller.loadserver.server.prototype;

public enum PartitionTypeEnum {
    HASH, INTERVAL, PRECISE;

    /**
     * Matching ignores case, so "interval" gives INTERVAL; any other text throws
     * IllegalArgumentException.
     */
    public static PartitionTypeEnum str2PartitionTypeEnum(String str) {
        return valueOf(str.trim().toUpperCase());
    }
}
