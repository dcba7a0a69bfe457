package com.weltania.android.utils;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Records SDK events (requests, responses, callback results) with their time. Events are logged
 * always and kept in memory, the latest 200, once installed.
 */
public class BRDevtool {

    private static final BRDevtool instance = new BRDevtool();
    private final List<String> events = new ArrayList<>();
    private volatile boolean installed;

    public static void install(Application application) {
        instance.installed = true;
    }

    public static BRDevtool get() {
        return instance;
    }

    public void event(String name, Object... args) {
        StringBuilder text = new StringBuilder(name);
        for (Object arg : args) {
            text.append(' ').append(BRJson.toJson(arg));
        }
        BRLogger.d("[Devtool] %s", text);
        synchronized (events) {
            if (installed) {
                events.add(System.currentTimeMillis() + " " + text);
                if (events.size() > 200) {
                    events.remove(0);
                }
            }
        }
    }
}
