/*
 * Runtime permission flow. request moves to the main thread and finds which of the permissions the
 * top activity still lacks. On Android M and later, if any are missing, it registers a one-shot
 * lifecycle listener keyed by a fresh request code and then calls requestPermissions. When the
 * answer arrives, that listener re-checks, optionally asks once more, and then calls the caller's
 * listener.
 */
package com.weltania.android.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.weltania.android.core.BRLifecycle;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.utils.BRUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions, asked through the top activity. The answer arrives through
 * BRLifecycle.onRequestPermissionsResult, which the app forwards to the SDK.
 */
public class BRUIPermission {
    /**
     * Each request takes the next code (the first request uses 0x4251). Separate requests
     * therefore never match each other's answers.
     */
    private static int lastCode = 0x4250;

    /**
     * One Android permission, named as in the manifest.
     */
    public static class Permission {
        private final String name;

        public Permission(String name) {
            this.name = name;
        }
    }

    /**
     * The listener is called once, on the main thread, with the permissions still denied (empty
     * when all are granted). With retry, the denied ones are asked a second time first.
     */
    public static void request(Permission[] values, BRValueListener<Permission[]> listener, boolean retry) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                final Activity activity = BRLifecycle.getTopActivity();
                Permission[] denied = denied(activity, values);
                // Nothing to ask if all are granted. Before M there is no runtime request, so the
                // denied list found is reported as it is.
                if (denied.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    listener.onValue(denied);
                    return;
                }
                // Captured by the listener below, so it answers only to this request.
                final int code = ++lastCode;
                BRLifecycle.getInstance().addOnLifecycleListener(new BRLifecycle.SampleLifecycle() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                        // Answers to other requests reach every registered listener and are
                        // ignored here.
                        if (requestCode != code)
                            return;
                        // Removed before anything else, so this listener fires once.
                        BRLifecycle.getInstance().removeLifecycleListener(this);
                        // The result comes from re-checking the activity, not from grantResults,
                        // and only for the permissions asked about. For example, for A, B and C
                        // with A already granted, B and C are asked; if the player grants only B,
                        // left is [C].
                        Permission[] left = denied(activity, denied);
                        if (retry && left.length > 0) {
                            // The retry passes false, so the player is asked at most twice.
                            request(left, listener, false);
                        } else {
                            listener.onValue(left);
                        }
                    }
                });
                String[] names = new String[denied.length];
                for (int i = 0; i < denied.length; i++) {
                    names[i] = denied[i].name;
                }
                activity.requestPermissions(names, code);
            }
        });
    }

    /**
     * Keeps the input order. An empty input gives an empty array.
     */
    private static Permission[] denied(Activity activity, Permission[] values) {
        List<Permission> denied = new ArrayList<>();
        for (Permission value : values) {
            if (activity.checkPermission(value.name, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                denied.add(value);
            }
        }
        return denied.toArray(new Permission[0]);
    }
}
