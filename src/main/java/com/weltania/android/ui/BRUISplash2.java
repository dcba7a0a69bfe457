/*
 * The splash-shown flag lives in WeltaNiaData and is shared with type 3. It is set before doSplash
 * runs, so a second onShow made from inside doSplash does not call doSplash again.
 */
package com.weltania.android.ui;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.utils.BRUtils;

/**
 * Splash type 2. It has no look of its own: the first call marks the splash shown and calls the
 * channel's doSplash; every call runs its runnable.
 */
class BRUISplash2 {

    static void onShow(Runnable runnable) {
        if (!WeltaNiaData.isSplashShown()) {
            WeltaNiaData.getInstance().setSplashShown(true);
            WeltaNiaCore.getChannel().doSplash();
        }
        if (BRUtils.isNotEmpty(runnable))
            runnable.run();
    }
}
