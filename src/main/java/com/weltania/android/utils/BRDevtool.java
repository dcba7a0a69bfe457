/*
 * Joins an event name and its arguments into one debug log line. Each argument is rendered by
 * BRJson.toJson, which never throws, so an odd argument cannot make the log call fail.
 */
package com.weltania.android.utils;

import android.app.Application;

/**
 * Logs SDK events (requests, responses, callback results) with their arguments as JSON.
 */
public class BRDevtool {

    private static final BRDevtool instance = new BRDevtool();

    public static void install(Application application) {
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
    }
}
