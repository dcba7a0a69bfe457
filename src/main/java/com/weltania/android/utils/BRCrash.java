/*
 * A single instance installs a process-wide default handler at most once. That handler wraps
 * whatever default handler existed at install time, so each crash is logged and then still reaches
 * that earlier handler.
 */
package com.weltania.android.utils;

import android.app.Application;

/**
 * Logs uncaught exceptions, then hands them on to the handler that was installed before.
 */
public class BRCrash {

    private static final BRCrash instance = new BRCrash();
    private boolean installed;

    public static BRCrash getInstance() {
        return instance;
    }

    public synchronized void install(Application application) {
        // Later calls return here, so the handler is never wrapped around itself, which would log
        // every crash twice.
        if (installed) {
            return;
        }
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            BRLogger.e(e, "Uncaught exception in %s", thread.getName());
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
