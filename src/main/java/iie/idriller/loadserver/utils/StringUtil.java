package iie.idriller.loadserver.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    /**
     * Splits a partition spec into its levels, e.g. "a/b" with "/" gives [a, b]; empty levels are
     * dropped.
     */
    public static List<String> getParList(String partitionSpec, String separator) {
        List<String> result = new ArrayList<String>();
        for (String level : partitionSpec.split(java.util.regex.Pattern.quote(separator))) {
            if (!level.isEmpty()) {
                result.add(level);
            }
        }
        return result;
    }
}
