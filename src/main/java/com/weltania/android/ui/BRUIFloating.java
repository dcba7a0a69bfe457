/*
 * A lazily created, process-wide floating ball built on WeltaNiaCore's context. Each tap gets a
 * new user-guide dialog from getShowControl.
 */
package com.weltania.android.ui;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.utils.BRUtils;

/**
 * The one floating ball of the process. A tap opens the user guide, which goes on to the control
 * centre.
 */
public class BRUIFloating extends BRFloating {
    private static BRUIFloating instance;

    public static BRUIFloating getInstance() {
        // Created on first use, so WeltaNiaCore's context must be available before the first call.
        if (BRUtils.isEmpty(instance)) {
            instance = new BRUIFloating();
        }
        return instance;
    }

    private BRUIFloating() {
        super(WeltaNiaCore.getContext());
    }

    @Override
    protected BRDialog getShowControl() {
        // A new guide is created on every call, so no dialog state carries over between taps.
        return new BRUIUserGuide();
    }
}
