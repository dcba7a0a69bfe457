/*
 * Update prompt whose positive button opens the init result's updateApk address in a browser; back
 * dismisses it only when the init result does not force the update, and outside touches never do.
 */
package com.weltania.android.ui;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

public class BRUIUpdate extends BRUIConfirm {

    public BRUIUpdate() {
        super(ResourceUtils.getStringIdByName("weltania_update_title"));
        setMessage(getString(ResourceUtils.getStringIdByName("weltania_update_message")));
        setCanceledOnTouchOutside(false);
        setCancelable(!WeltaNiaData.getInitResult().forceUpdate());
    }

    /**
     * The button is bound here rather than in the constructor, so it is attached again whenever a
     * layout is set.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        int nameId = ResourceUtils.getStringIdByName("weltania_update_text");
        onPositive(nameId, confirm -> BRUtils.openBrowser(WeltaNiaData.getInitResult().updateApk()));
    }
}
