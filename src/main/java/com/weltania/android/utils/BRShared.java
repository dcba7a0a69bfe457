package com.weltania.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltania.android.core.WeltaNiaCore;

import java.util.HashSet;
import java.util.Set;

/**
 * SDK settings kept in one SharedPreferences file, read through named getters or the generic
 * get/put.
 */
public class BRShared {

    private static final BRShared instance = new BRShared();

    public static BRShared getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        Context context = WeltaNiaCore.getContext();
        if (context == null) {
            context = BRUtils.invokeApp();
        }
        return context.getSharedPreferences("weltania_shared", Context.MODE_PRIVATE);
    }

    public boolean isAgreeProtocol() {
        return prefs().getBoolean("agreeProtocol", false);
    }

    public void setAgreeProtocol(boolean agree) {
        prefs().edit().putBoolean("agreeProtocol", agree).apply();
    }

    /**
     * 0 means the user was never asked, -1 that auto-scale was declined, and a positive value is
     * the screen width in dp to apply.
     */
    public int getMinScreen() {
        return prefs().getInt("minScreen", 0);
    }

    public void setMinScreen(int minScreen) {
        prefs().edit().putInt("minScreen", minScreen).apply();
    }

    public boolean showBindPhone() {
        return prefs().getBoolean("showBindPhone", true);
    }

    /**
     * Stores the time, in epoch seconds, at which a new SMS code may be requested: 60 s from now.
     */
    public void refreshCodeTime() {
        prefs().edit().putLong("phoneCodeTime", System.currentTimeMillis() / 1000 + 60).apply();
    }

    public long getPhoneCodeTime() {
        return prefs().getLong("phoneCodeTime", 0);
    }

    public void addShownNotice(Object id) {
        Set<String> notices = get("shownNotices", new HashSet<String>());
        notices.add(String.valueOf(id));
        put("shownNotices", notices);
    }

    /**
     * Returns def when the key is unset. A stored string set comes back as a copy the caller may
     * change.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        Object value = prefs().getAll().get(key);
        if (value == null) {
            return def;
        }
        return (T) (value instanceof Set ? new HashSet<>((Set<String>) value) : value);
    }

    @SuppressWarnings("unchecked")
    public static <T> void put(String key, T value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Set) {
            editor.putStringSet(key, new HashSet<>((Set<String>) value));
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        editor.apply();
    }
}
