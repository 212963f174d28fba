/*
 * Converts a loaded row into a positional string record laid out by column id. It also folds
 * per-file [min, max] bounds of interval partition columns into one pair per column. Both methods
 * key columns by Field.getFieldIndex: as an array slot in the first, and as decimal text in the
 * second.
 */
package iie.idriller.loadserver.utils;

import iie.idriller.loadserver.constant.ServerConstant;
import iie.idriller.loadserver.server.prototype.Field;
import iie.idriller.loadserver.server.prototype.Partition;
import iie.idriller.loadserver.server.prototype.PartitionTypeEnum;
import iie.idriller.loadserver.server.prototype.TableInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataUtil {

    /**
     * The Java literal is backslash then N, the text left in every record slot that gets no value.
     */
    private static final String NULL_VALUE = "\\N";

    /**
     * values come in getFields() order; the record is indexed by each field's column id, and ids
     * without a value hold "\N". Bytes become ISO-8859-1 text, one char per byte.
     */
    public static String[] objectList2StringArray(List<Object> values, TableInfo tableInfo) {
        List<Field> fields = tableInfo.getFields();
        // Sized by the total column count, so every field index must be below _fieldTotalCount or
        // the store throws ArrayIndexOutOfBoundsException.
        String[] record = new String[tableInfo.get_fieldTotalCount()];
        Arrays.fill(record, NULL_VALUE);
        // Stops at the shorter of the two lists. Unmatched fields and null values leave their slot
        // as "\N", and extra values are ignored.
        for (int i = 0; i < fields.size() && i < values.size(); i++) {
            Object value = values.get(i);
            if (value instanceof ByteBuffer) {
                // duplicate reads through its own position, so the caller's buffer is not advanced
                // and can be read again.
                ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                record[fields.get(i).getFieldIndex()] = new String(bytes, ServerConstant.CHARSET_ISO_8859_1);
            } else if (value != null) {
                record[fields.get(i).getFieldIndex()] = value.toString();
            }
        }
        return record;
    }

    /**
     * Merges [min, max] pairs of the interval partition fields into one pair per field. Empty
     * bounds (a file whose first value was null) take no part.
     */
    public static Map<String, List<String>> getNewRangMap(List<Map<String, List<String>>> rangMaps,
            ArrayList<Partition> partitions) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        if (partitions == null) {
            return result;
        }
        for (Partition partition : partitions) {
            if (partition.getPartitionType() != PartitionTypeEnum.INTERVAL) {
                continue;
            }
            String key = String.valueOf(partition.getPartitionField().getFieldIndex());
            // Empty text means no bound yet. A field with no usable bounds in any map still gets
            // ["", ""].
            String min = "";
            String max = "";
            for (Map<String, List<String>> ranges : rangMaps) {
                List<String> maxMin = ranges == null ? null : ranges.get(key);
                if (maxMin == null || maxMin.get(0).isEmpty()) {
                    continue;
                }
                // Compares numerically but keeps the original text. For example, maps with [10,
                // 20] and [9.5, 30] give min "9.5" and max "30". A non-numeric bound throws
                // NumberFormatException.
                if (min.isEmpty() || Double.parseDouble(maxMin.get(0)) < Double.parseDouble(min)) {
                    min = maxMin.get(0);
                }
                if (max.isEmpty() || Double.parseDouble(maxMin.get(1)) > Double.parseDouble(max)) {
                    max = maxMin.get(1);
                }
            }
            // Non-interval levels add no key.
            result.put(key, new ArrayList<String>(Arrays.asList(min, max)));
        }
        return result;
    }
}
