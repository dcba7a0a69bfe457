/*
 * Shows a loading dialog while another app's authorize activity runs, then waits for that app to
 * broadcast back an account and token. When the dialog appears, it starts the class
 * WeltaNiaAuthorize in the package given to setPackage. The intent carries a random flag unique to
 * this dialog and this app's package name. The receiver registered in the constructor sends each
 * AUTH_ACTION broadcast to onAuthLoginReceive, and onDismiss unregisters it. A reply is accepted
 * only if it echoes the flag, names this app as referrer and carries a matching MD5 signature; any
 * other reply shows a toast and closes the dialog.
 */
package com.weltania.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

/**
 * 授权登录对话框
 */
public class BRUIAuthorize extends BRUILoading {
    private static final String AUTH_ACTION = "com.brgame.store.AUTH_LOGIN";

    private String packageName = null;
    /**
     * Random value that lives only as long as this dialog; a reply must echo it and it is the
     * first part of the signed text, so replies that do not echo it are refused.
     */
    private final String authFlag = "br" + BRUtils.randStr(18);
    private final BroadcastReceiver onReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BRLogger.d("%s", intent);
            if (TextUtils.equals(intent.getAction(), AUTH_ACTION)) {
                onAuthLoginReceive(intent.getExtras());
            }
        }
    };

    BRUIAuthorize(String message) {
        super(message);
        setCancelable(true);
        // The receiver stays registered from construction until onDismiss, so every instance is
        // expected to end with a dismiss.
        getAppContext().registerReceiver(onReceiver, new IntentFilter(AUTH_ACTION));
    }

    /**
     * Must be called before the dialog is shown, because onShow(DialogInterface) builds the target
     * class name from packageName; returns this for chaining.
     */
    BRUIAuthorize setPackage(String packageName) {
        this.packageName = packageName;
        return this;
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        final String className = packageName + ".WeltaNiaAuthorize";

        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            intent.putExtra("brAuthFlag", authFlag);
            intent.putExtra("brReferrer", getPackage());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getAppContext().startActivity(intent);
        } catch (Throwable ex) {
            BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_auth_invalid")));
            BRLogger.e(ex, "Authorization failed：" + className);
            this.dismiss();
        }
    }

    private void onAuthLoginReceive(Bundle extras) {
        // A missing bundle becomes an empty one, so every getString below returns null and the
        // reply fails the checks.
        if (BRUtils.isEmpty(extras)) {
            extras = new Bundle();
        }

        String authFlag = extras.getString("brAuthFlag");
        if (TextUtils.equals(this.authFlag, authFlag)) {
            String account = extras.getString("brAccount");
            String userToken = extras.getString("brUserToken");
            String signature = extras.getString("brSignature");
            String referrer = extras.getString("brReferrer");

            BRLogger.d("%s %s", account, referrer);
            if (BRUtils.isNotEmpty(account)
                    && BRUtils.isNotEmpty(userToken)
                    && BRUtils.isNotEmpty(signature)
                    && isSignValid(account, userToken, signature)
                    && TextUtils.equals(referrer, getPackage())) {
                onAuthSuccess(account, userToken);
                return;
            }
        }

        BRUtils.shortToast(getString(ResourceUtils.getStringIdByName("weltania_auth_invalid")));
        this.dismiss();
    }

    private boolean isSignValid(String account, String userToken, String signature) {
        // Example: flag "brX", account "a1", token "t9" give the text "brX,a1,t9"; the signature
        // after fmtNull must equal getLongMd5 of that text.
        String signSource = String.format("%s,%s,%s", authFlag, account, userToken);
        return TextUtils.equals(BRUtils.fmtNull(signature), BRUtils.getLongMd5(signSource));
    }

    /**
     * Called only after every check passes; this version just dismisses, which also unregisters
     * the receiver through onDismiss.
     */
    void onAuthSuccess(String account, String userToken) {
        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getAppContext().unregisterReceiver(onReceiver);
    }

    private String getPackage() {
        return getAppContext().getPackageName();
    }
}
