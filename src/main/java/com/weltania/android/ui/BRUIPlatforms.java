/*
 * Login picker dialog. It lists an account entry first (platform null), then one row per
 * BRUILogin.getPlatforms entry, using the value as the label and the key as the platform. Picking
 * a row dismisses the picker and opens either the account login or the channel login built from
 * that platform's sign-in. The picker is not cancelable, so back opens the exit prompt instead.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.util.Map;

import standin.PlatformSignIn;

/**
 * Login picker shown when init names platforms: the SDK's own account login and each platform. A
 * platform signs in through its own SDK, and its openId then logs in through /login/platform.
 */
public class BRUIPlatforms extends BRDialog {
    /**
     * Used only for the account login; the platform path does not pass it on.
     */
    private final boolean autoLogin;
    private final LinearLayout platforms;

    BRUIPlatforms(boolean autoLogin) {
        this.autoLogin = autoLogin;
        setContentView(ResourceUtils.getLayoutIdByName("weltania_platforms"));
        setCanceledOnTouchOutside(false);
        // Neither an outside touch nor back closes the picker, so the player must choose a row or
        // go through the exit prompt.
        setCancelable(false);
        platforms = findViewById(ResourceUtils.getViewIdByName("brPlatforms"));
        // A null platform marks the account row; onSelect treats an empty one the same way.
        addItem(getString(ResourceUtils.getStringIdByName("weltania_platforms_account")), null);
        // Rows follow the map's iteration order.
        for (Map.Entry<String, String> platform : BRUILogin.getPlatforms().entrySet()) {
            addItem(platform.getValue(), platform.getKey());
        }
    }

    private void addItem(String text, String platform) {
        TextView item = new TextView(getAppContext());
        item.setText(BRUtils.fmtNull(text));
        item.setTextColor(Color.DKGRAY);
        item.setTextSize(16);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, BRUtils.dp2px(12), 0, BRUtils.dp2px(12));
        item.setOnClickListener(v -> onSelect(platform));
        platforms.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void onSelect(String platform) {
        dismiss();
        if (BRUtils.isEmpty(platform)) {
            new BRUILogin(autoLogin).onShow();
        } else {
            // signIn's return value goes straight to BRUILogin.channel, and the dialog it builds
            // is then shown.
            BRUILogin.channel(PlatformSignIn.signIn(platform)).onShow();
        }
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams lp) {
        super.setWindowAttrs(lp);
        lp.width = getMaxSize();
        // Full width from getMaxSize; height wraps, so the number of rows sets the dialog's
        // height.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
    }

    /**
     * Back asks whether to exit; the picker comes back when the exit prompt closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new BRUIExit() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    // However the exit prompt closes, show() is called on this picker again.
                    BRUIPlatforms.this.show();
                }
            }.onShow();
        }
        // The default back handling still runs, but it does not close this non-cancelable dialog.
        return super.onKeyDown(keyCode, event);
    }
}
