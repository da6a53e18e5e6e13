package app.util;

/**
 * Where the licence configuration is read from: the XML text itself, or a resource of a class
 * loader. Nothing is set until the program sets it, and then the licence check finds no
 * configuration.
 */
@Marker
public final class ConfigSource {

    /**
     * Volatile so a value set on one thread is seen by the thread that later reads it. The three
     * fields are set and read one by one, not as a unit.
     */
    private static volatile String xml;
    private static volatile ClassLoader classLoader;
    private static volatile String resourceName;

    private ConfigSource() {
    }

    public static String getXml() {
        return xml;
    }

    public static void setXml(final String value) {
        xml = value;
    }

    public static ClassLoader getClassLoader() {
        return classLoader;
    }

    public static void setClassLoader(final ClassLoader value) {
        classLoader = value;
    }

    public static String getResourceName() {
        return resourceName;
    }

    public static void setResourceName(final String value) {
        resourceName = value;
    }
}
