/*
 * Reads a JVM system property by key and falls back to a default when the property is absent.
 */
package kd.eafc.common.helper;

/**
 * 读取平台配置参数（平台配置即 JVM 系统属性）。
 */
public final class ConfigHelper {

    private ConfigHelper() {
    }

    /** 读取配置项，为空时返回默认值 */
    public static String getValueIfEmpty(String key, String defaultValue) {
        String v = key == null ? null : System.getProperty(key);
        // A blank or whitespace-only value counts as absent, and a present value is returned
        // trimmed, e.g. " 10 " gives "10".
        return v == null || v.trim().isEmpty() ? defaultValue : v.trim();
    }
}
