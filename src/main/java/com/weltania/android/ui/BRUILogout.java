/*
 * A logout loading dialog whose onShow only reports a successful logout to the channel and skips
 * BRDialog's onShow.
 */
package com.weltania.android.ui;

import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.utils.ResourceUtils;

public class BRUILogout extends BRUILoading {
    public BRUILogout(){
        super(ResourceUtils.getStringIdByName("weltania_user_logout"));
    }

    @Override
    public void onShow() {
        WeltaNiaCore.getChannel().doLogout(WeltaNiaState.success(""));
    }
}
