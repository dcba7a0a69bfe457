/*
 * Builds an exit confirmation on top of BRUIConfirm. The negative button reports a successful exit
 * to the channel and the positive button cancels the dialog. onCancel reports a cancelled exit.
 * The back key dismisses the dialog before the default key handling runs.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.utils.ResourceUtils;

public class BRUIExit extends BRUIConfirm {
    public BRUIExit() {
        super(ResourceUtils.getStringIdByName("weltania_exit_game"));
        super.onNegative(ResourceUtils.getStringIdByName("weltania_exit_define"), confirm -> {
            WeltaNiaCore.getChannel().onExit(WeltaNiaState.success(""));
        });
        super.onPositive(ResourceUtils.getStringIdByName("weltania_exit_cancel"), confirm -> {
            cancel();
        });

        super.setMessage(getString(ResourceUtils.getStringIdByName("weltania_exit_message")));
        super.setCanceledOnTouchOutside(true);
        super.setCancelable(true);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        WeltaNiaCore.getChannel().onExit(WeltaNiaState.cancel(""));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }
}
