/*
 * Loads a Properties object from a classpath resource, turning both a missing resource and a read
 * failure into unchecked exceptions.
 */
package iie.idriller.loadserver.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertyUtil {

    /**
     * Loads a classpath resource such as "/loadserver.properties"; a missing one throws
     * IllegalStateException.
     */
    public static Properties loadProperties(String path) {
        Properties properties = new Properties();
        // A path without a leading '/' is resolved relative to this class's package, so
        // "/loadserver.properties" and "loadserver.properties" name different resources. The
        // stream is closed on every path out.
        try (InputStream in = PropertyUtil.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("resource " + path + " not found on the classpath");
            }
            // Properties.load reads ISO-8859-1 text with backslash escapes.
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
