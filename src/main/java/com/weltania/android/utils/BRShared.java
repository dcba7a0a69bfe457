/*
 * Wraps one private preferences file, which every accessor fetches anew through prefs. Writes use
 * apply, so disk writes happen later, but reads in this process see the new value at once. String
 * sets are copied in both directions, so callers never hold the set instance that
 * SharedPreferences keeps.
 */
package com.weltania.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltania.android.core.WeltaNiaCore;

import java.util.HashSet;
import java.util.Set;

/**
 * SDK settings kept in one SharedPreferences file: named values, and string sets through get/put.
 */
public class BRShared {

    private static final BRShared instance = new BRShared();

    public static BRShared getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        Context context = WeltaNiaCore.getContext();
        if (context == null) {
            // This fallback lets settings be read through the Application found by reflection
            // before WeltaNiaCore has a context.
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
        // Defaults to true when the key was never written.
        return prefs().getBoolean("showBindPhone", true);
    }

    /**
     * Stores the time, in epoch seconds, at which a new SMS code may be requested: 60 s from now.
     */
    public void refreshCodeTime() {
        // Epoch seconds stay comparable across restarts. For example, a call at second 1000000
        // stores 1000060, so a caller reading at 1000030 has 30 s to wait.
        prefs().edit().putLong("phoneCodeTime", System.currentTimeMillis() / 1000 + 60).apply();
    }

    public long getPhoneCodeTime() {
        // 0 when never set, which always lies in the past, so no wait applies.
        return prefs().getLong("phoneCodeTime", 0);
    }

    public void addShownNotice(Object id) {
        Set<String> notices = get("shownNotices", new HashSet<String>());
        // Ids are stored as their String.valueOf text, so 5 and "5" count as the same notice.
        notices.add(String.valueOf(id));
        put("shownNotices", notices);
    }

    /**
     * Returns def when the key is unset, otherwise a copy of the stored set that the caller may
     * change.
     */
    public static Set<String> get(String key, Set<String> def) {
        Set<String> value = prefs().getStringSet(key, null);
        return value == null ? def : new HashSet<>(value);
    }

    public static void put(String key, Set<String> value) {
        // The copy stops later changes made by the caller from reaching the pending write.
        prefs().edit().putStringSet(key, new HashSet<>(value)).apply();
    }
}
