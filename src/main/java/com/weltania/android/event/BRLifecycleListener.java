/*
 * Adds three events to ActivityLifecycleCallbacks, so one listener sees both the activity
 * lifecycle and the results the host forwards. BRUIPermission registers one of these to catch its
 * own permission answer.
 */
package com.weltania.android.event;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity callbacks plus the three events BRLifecycle relays when they are forwarded to it.
 */
public interface BRLifecycleListener extends Application.ActivityLifecycleCallbacks {

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onConfiguration(Configuration configuration);
}
