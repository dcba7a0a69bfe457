/*
 * Looks up SystemProperties.get by reflection on every call, passing "" as the default. Any
 * reflective failure also gives "", so callers cannot tell a failure from an unset property.
 */
package com.weltania.android.utils;

/**
 * Reads system properties through the hidden android.os.SystemProperties class.
 */
public class BRPropertiesGet {

    /**
     * Returns "" when the property is unset or cannot be read.
     */
    public static String getString(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Throwable e) {
            return "";
        }
    }
}
