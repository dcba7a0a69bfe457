/*
 * Shows a one-time full-screen splash image and then runs a caller's continuation. The static
 * onShow hands types 2 and 3 to BRUISplash2 and BRUISplash3. If a splash was already shown, it
 * runs the callback at once. Otherwise it builds a new dialog, shows it and cancels any earlier
 * instance kept in the static field. Once the splash is visible, run is posted after
 * getSplashShow() seconds; it calls the channel's doSplash, dismisses the dialog and runs the
 * stored callback.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;

public class BRUISplash extends BRDialog implements Runnable {
    private static BRUISplash instance;
    private static Runnable runnable;

    public static void onShow(Runnable runnable) {
        if (WeltaNiaData.getSplashType() == 2) {
            BRUISplash2.onShow(runnable);
        } else if (WeltaNiaData.getSplashType() == 3) {
            BRUISplash3.onShow(runnable);
        } else if (WeltaNiaData.isSplashShown()) {
            if (BRUtils.isNotEmpty(runnable))
                runnable.run();
        } else {
            // A null callback leaves the previously stored one in place.
            if (BRUtils.isNotEmpty(runnable))
                BRUISplash.runnable = runnable;
            BRUISplash instance = new BRUISplash();
            instance.onShow();
            // The new splash is shown before the old one is cancelled; cancelling removes the old
            // one's pending run.
            if (BRUtils.isNotEmpty(BRUISplash.instance))
                BRUISplash.instance.cancel();
            BRUISplash.instance = instance;
        }
    }

    private int id(String name) {
        Resources res = getAppContext().getResources();
        // Returns 0 when no drawable of that name exists.
        return res.getIdentifier(name, "drawable", getAppContext().getPackageName());
    }
    private BRUISplash() {
        int id;
        if (BRUtils.isPortrait()) {
            id = id("weltania_splash_port");
        } else {
            id = id("weltania_splash_land");
        }
        // With id 0 no content view is set, and onShow then runs the callback immediately instead
        // of showing a dialog.
        if (id != 0)
            setContentView(buildSplashView(id));
    }

    private View buildSplashView(int resId) {
        ImageView splashView = new ImageView(getAppContext());
        splashView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setImageResource(resId);
        return splashView;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // The given params are ignored so the image always fills the window.
        super.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void setWindow(Window window) {
        super.setWindow(window);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onShow() {
        // The splash is marked shown before showing, so later static onShow calls skip straight to
        // the callback. The flag is cleared again if showing throws, letting a later call retry.
        WeltaNiaData.getInstance().setSplashShown(true);
        if (BRUtils.isNotEmpty(getContent())) {
            BRLogger.d("[onSplash] showing...");
            try {
                super.create();
                super.show();
            } catch (Throwable e) {
                WeltaNiaData.getInstance().setSplashShown(false);
                BRLogger.w(e);
                run();
            }
        } else {
            run();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Converts seconds to milliseconds, e.g. 3 gives 3000 ms before run fires.
        int delay = WeltaNiaData.getSplashShow() * 1000;
        getContent().postDelayed(this, delay);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getContent().removeCallbacks(this);
        super.onCancel(dialog);
    }

    @Override
    public void run() {
        // Called from the delayed post, and directly when nothing could be shown, so the callback
        // is not skipped when the splash fails to appear.
        BRLogger.d("[onSplash] closed.");
        WeltaNiaCore.getChannel().doSplash();
        dismiss();
        if (BRUtils.isNotEmpty(runnable))
            runnable.run();
    }
}
