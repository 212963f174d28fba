/*
 * Parses "yyyy-MM-dd HH:mm:ss" text into a Date in the JVM's default time zone, using one
 * formatter per thread, created on first use.
 */
package iie.idriller.loadserver.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SimpleDateFormat is not thread-safe, so each thread keeps its own.
 */
public class ConcurrentDateUtil {

    private static final ThreadLocal<DateFormat> FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    public static Date parse(String dateStr) throws ParseException {
        // DateFormat.parse matches from the start of the text, and characters after a full match
        // are ignored.
        return FORMAT.get().parse(dateStr);
    }
}
