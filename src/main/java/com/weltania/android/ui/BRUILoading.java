/*
 * Shows a loading dialog that cannot be cancelled, displays a message and wraps its content in
 * both directions. The int constructor resolves a string resource into that message.
 */
package com.weltania.android.ui;

import android.view.WindowManager;

import com.weltania.android.utils.ResourceUtils;

public class BRUILoading extends BRDialog {
    public BRUILoading(int msgId){
        this(getString(msgId));
    }

    public BRUILoading(String msg){
        setContentView(ResourceUtils.getLayoutIdByName("weltania_loading"));
        super.setCanceledOnTouchOutside(false);
        super.setCancelable(false);
        super.setMessage(msg);
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams params){
        super.setWindowAttrs(params);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
