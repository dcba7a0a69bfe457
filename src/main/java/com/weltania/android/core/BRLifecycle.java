/*
 * Keeps one process-wide record of live activities and of the most recent one. It is registered
 * with the Application as its activity lifecycle callback, and it passes each callback on to a
 * list of added listeners. Each listener is called inside its own try/catch, so an exception from
 * one is logged and the remaining listeners still run. The created, started and resumed callbacks
 * move topActivity; created also adds the activity to the list, and destroyed removes it.
 * getTopActivity can set up this state by itself by replaying created and resumed for an activity
 * obtained through BRUtils.invokeActivity, then registering the callbacks.
 */
package com.weltania.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltania.android.event.BRLifecycleListener;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class BRLifecycle implements BRLifecycleListener {

    /**
     * Eagerly created single instance, and the private constructor keeps it the only one.
     * getTopActivity, findActivity and WeltaNiaCore all share it.
     */
    private static BRLifecycle instance = new BRLifecycle();

    public static BRLifecycle getInstance() {
        return instance;
    }

    /**
     * When no activity has been recorded yet, it fetches one via BRUtils.invokeActivity and runs
     * it through onActivityCreated and onActivityResumed. As a result, the locale, font scale,
     * activity list, topActivity and every listener see that activity as if the system had
     * reported it.
     */
    public static Activity getTopActivity() {
        if (BRUtils.isEmpty(getInstance().topActivity)) {
            Activity activity = BRUtils.invokeActivity();
            // An empty Bundle stands in for saved state, and listeners receive that empty Bundle.
            getInstance().onActivityCreated(activity, new Bundle());
            getInstance().onActivityResumed(activity);
            // Unregistered first, so it stays registered once when setContext registered it before.
            Objects.requireNonNull(activity).getApplication().unregisterActivityLifecycleCallbacks(getInstance());
            Objects.requireNonNull(activity).getApplication().registerActivityLifecycleCallbacks(getInstance());
        }
        return getInstance().topActivity;
    }

    private BRLifecycle() {
    }

    /**
     * Compares fully qualified class names and returns the first match in creation order. If
     * nothing matches, or the list is empty, it falls back to getTopActivity, so the result can be
     * an activity of a different class.
     */
    public static Activity findActivity(String className) {
        for (Activity activity : getInstance().activities) {
            if (TextUtils.equals(activity.getClass().getName(), className)) {
                return activity;
            }
        }
        return getTopActivity();
    }

    /**
     * Only asks each tracked activity to finish. The list shrinks later, one entry per
     * onActivityDestroyed.
     */
    public void clearActivities() {
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    /**
     * Copy-on-write lists let a callback or listener add or remove entries while another loop
     * runs, because each loop walks a snapshot.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();
    private final List<BRLifecycleListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by the created, started and resumed callbacks. Pause, stop and destroy leave it
     * unchanged.
     */
    private Activity topActivity;

    /**
     * The null check plus the contains check keep each listener in the list at most once, so a
     * repeated add never doubles its callbacks.
     */
    public final void addOnLifecycleListener(BRLifecycleListener listener) {
        if (BRUtils.isNotEmpty(listener) && //遍历防注册
                !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void removeLifecycleListener(BRLifecycleListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        BRLogger.d("%s: %s", activity, bundle);
        // Before listeners run, the activity's base resources are switched to the locale from
        // BRUtils.getLangLocale. Both setLocale and the public locale field are set, and
        // updateConfiguration applies them with the current display metrics.
        Resources resources = activity.getBaseContext().getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(BRUtils.getLangLocale(activity));
        configuration.locale = BRUtils.getLangLocale(activity);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        this.topActivity = activity;
        // The contains check stops an activity that is reported again from appearing twice, which
        // would otherwise make findActivity and clearActivities see it twice.
        if (!activities.contains(activity)) {
            activities.add(activity);//生命周期捕获
        }
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityCreated(activity, bundle);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        BRLogger.d("%s", activity);
        // Started and resumed also move topActivity, so the last activity brought forward wins
        // even when it was not newly created.
        this.topActivity = activity;
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityStarted(activity);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        BRLogger.d("%s", activity);
        this.topActivity = activity;
        // The font scale is applied on every resume, before listeners are told.
        BRUtils.adjustFontScale(activity);
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityResumed(activity);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        BRLogger.d("%s", activity);
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityPaused(activity);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        BRLogger.d("%s", activity);
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityStopped(activity);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        BRLogger.d("%s: %s", activity, bundle);
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivitySaveInstanceState(activity, bundle);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        BRLogger.d("%s", activity);
        // The activity is removed before listeners run, so a listener that calls findActivity
        // during this callback no longer finds it.
        activities.remove(activity);
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityDestroyed(activity);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    /**
     * These three events are not Activity callbacks. They arrive only when code forwards them
     * here, as WeltaNiaCore.onConfiguration does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onActivityResult(requestCode, resultCode, intent);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    @Override
    public void onConfiguration(Configuration configuration) {
        for (BRLifecycleListener listener : listeners) {
            try {
                listener.onConfiguration(configuration);
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
    }

    /**
     * Does nothing in every method, so a subclass overrides only the callbacks it needs, as
     * WeltaNiaCore's anonymous listener does.
     */
    public static class SampleLifecycle implements BRLifecycleListener {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        @Override
        public void onConfiguration(Configuration configuration) {
        }

    }
}
