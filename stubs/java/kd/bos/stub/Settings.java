package kd.bos.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Cosmic platform's configuration (not Kingdee code): the scenario's "settings"
 * (and "user"/"org"). Each value is also set as a Java system property, where the product's code reads
 * the platform configuration.
 */
public final class Settings {

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private Settings() {
    }

    public static String get(String key) {
        String value = VALUES.get(key);
        return value != null ? value : System.getProperty(key);
    }

    public static String get(String key, String def) {
        String value = get(key);
        return value != null ? value : def;
    }

    public static void put(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
            System.clearProperty(key);
        } else {
            VALUES.put(key, String.valueOf(value));
            System.setProperty(key, String.valueOf(value));
        }
    }

    public static void clear() {
        VALUES.keySet().forEach(System::clearProperty);
        VALUES.clear();
    }
}
