/*
 * Keeps request parameters and config values in insertion order, and BRUtils.httpPost and httpGet
 * send the entries in that order. Typed reads go through BRJson.toValue.
 */
package com.weltania.android.utils;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * Ordered map of request parameters and config values. put returns the map, so calls chain.
 */
public class BRHashMap extends LinkedHashMap<String, Object> {

    public BRHashMap() {
    }

    public BRHashMap(String key, Object value) {
        put(key, value);
    }

    @Override
    public BRHashMap put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * Returns def when the key is absent or null. A value of another type than def is converted to
     * def's type, for example 2.0 to an int or true to "true"; one that cannot be converted gives
     * def.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T def) {
        Object value = get(key);
        // JSONObject.NULL shows up when the values come from BRJson.toBRMap, so it counts as
        // absent, just like null.
        if (value == null || value == JSONObject.NULL) {
            return def;
        }
        try {
            // The runtime class of def picks the target type, so a stored "7" read with def 0
            // gives 7. A null def fails inside the try and so returns null.
            return (T) BRJson.toValue(value, def.getClass());
        } catch (Exception e) {
            return def;
        }
    }
}
