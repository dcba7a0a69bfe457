/*
 * Forwards to type 2, so both types share one splash-shown flag and one doSplash call.
 */
package com.weltania.android.ui;

/**
 * Splash type 3, the same as type 2.
 */
class BRUISplash3 {

    static void onShow(Runnable runnable) {
        BRUISplash2.onShow(runnable);
    }
}
