package com.weltania.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRInitResult;
import com.weltania.android.data.BRResponse;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRSQLite;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.lang.reflect.Field;
import java.util.Objects;

import org.json.JSONException;

public abstract class BRDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, DialogInterface.OnShowListener {
    protected static BRDialog showing;
    private ImageView close;
    private View content;
    private TextView message;
    private FrameLayout root;
    private TextView title;

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
    }

    public BRDialog() {
        this(ResourceUtils.getStyleIdByName("weltania_dialog_base"));
    }

    public BRDialog(int i) {
        super(BRLifecycle.getTopActivity(), i);
        Window window = (Window) Objects.requireNonNull(getWindow());
        setWindow(window);
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
        setOnCancelListener(this);
        setOnShowListener(this);
        setCancelable(true);
    }

    protected void setWindow(Window window) {
        requestWindowFeature(1);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        window.setBackgroundDrawable(new ColorDrawable(0));
        if (BRUtils.isFullscreen(BRLifecycle.getTopActivity())) {
            window.setFlags(1024, 1024);
            window.getDecorView().setSystemUiVisibility(2822);
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        setWindowAttrs(attributes);
        window.setAttributes(attributes);
    }

    protected void setWindowAttrs(WindowManager.LayoutParams layoutParams) {
        layoutParams.width = -1;
        layoutParams.height = -1;
        layoutParams.flags = 1280;
        try {
            Field declaredField = layoutParams.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            declaredField.setAccessible(true);
            declaredField.set(layoutParams, 1);
        } catch (Throwable th) {
            BRLogger.w(th, "Reflection shaped screen attribute error");
        }
    }

    @Override // android.app.Dialog
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        onConfigScreenScale();
        this.content = view;
        if (BRUtils.isEmpty(getRoot())) {
            FrameLayout frameLayout = new FrameLayout(getAppContext());
            this.root = frameLayout;
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(-1, -1);
            layoutParams2.gravity = 17;
            super.setContentView(frameLayout, layoutParams2);
        }
        getRoot().removeAllViews();
        getRoot().addView(view, layoutParams);
        this.close = (ImageView) findViewById(ResourceUtils.getViewIdByName("brClose"));
        this.title = (TextView) findViewById(ResourceUtils.getViewIdByName("brTitle"));
        this.message = (TextView) findViewById(ResourceUtils.getViewIdByName("brMessage"));
        BRUtils.setOnClick(this.close, this);
    }

    protected void onConfigScreenScale() {
        int minScreen = BRShared.getInstance().getMinScreen();
        if (minScreen > 0 && TextUtils.equals(WeltaNiaData.getChannelCode(), "yxchannelmain")) {
            BRUtils.setMinScreen(WeltaNiaCore.getContext(), minScreen);
        }
    }

    @Override // android.app.Dialog
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(-1, -1));
    }

    @Override // android.app.Dialog
    public void setContentView(int i) {
        setContentView(View.inflate(getAppContext(), i, null));
    }

    public void setTitle(String str) {
        if (BRUtils.isNotEmpty(this.title)) {
            this.title.setText(BRUtils.fmtNull(str));
        }
    }

    @Override // android.app.Dialog
    public void setCancelable(boolean z) {
        super.setCancelable(z);
        if (BRUtils.isNotEmpty(this.close)) {
            this.close.setVisibility(z ? 0 : 8);
        }
    }

    protected void setMessage(String str) {
        if (BRUtils.isNotEmpty(this.message)) {
            if (BRUtils.isNotEmpty(str)) {
                this.message.setText(BRUtils.fmtNull(str));
            } else {
                this.message.setVisibility(8);
            }
        }
    }

    @Override // android.app.Dialog
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable th) {
            BRLogger.e(th);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getViewIdByName("brClose")) {
            cancel();
        }
    }

    @Override // android.content.DialogInterface.OnShowListener
    public void onShow(DialogInterface dialogInterface) {
        if (BRUtils.isNotEmpty(showing) && showing.isShowing()) {
            showing.dismiss();
        }
        showing = this;
        WeltaNiaCore.getInstance().onFloating(null, false);
        if (BRUtils.isNotEmpty(getWindow())) {
            getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public void onDismiss(DialogInterface dialogInterface) {
        WeltaNiaCore.getInstance().onFloating(null, WeltaNiaData.isLogged());
    }

    public void onShow() {
        try {
            super.create();
            super.show();
        } catch (Throwable th) {
            BRLogger.w(th);
        }
    }

    @Override // android.app.Dialog
    public void hide() {
        WeltaNiaCore.getInstance().onFloating(null, WeltaNiaData.isLogged());
        super.hide();
    }

    @Override // android.app.Dialog
    public void show() {
        super.show();
        WeltaNiaCore.getInstance().onFloating(null, false);
    }

    protected int getMaxSize() {
        return Math.min(Math.min(BRUtils.getScreenH(), BRUtils.getScreenW()), BRUtils.dp2px(480.0f)) - BRUtils.dp2px(64.0f);
    }

    protected FrameLayout getRoot() {
        return this.root;
    }

    protected <V extends View> V getContent() {
        return (V) this.content;
    }

    protected static Context getAppContext() {
        return BRLifecycle.getTopActivity();
    }

    protected static String getString(int i, Object... objArr) {
        return getAppContext().getString(i, objArr);
    }

    @JavascriptInterface
    public void changeAccountJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                WeltaNiaApi.getInstance().onLogout();
                BRDialog.this.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void onPwdChangeJS(String str, String str2) {
        String userId = WeltaNiaData.getLoginResult().getUser().getUserId();
        BRLogger.d("%s %s", userId, userId);
        BRSQLite.update(userId, BRNative.e(str2));
    }

    @JavascriptInterface
    public void copyTextJS(final String str) {
        BRLogger.d("%s", str);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                BRUtils.setClipboard(str);
                BRUtils.shortToast(BRDialog.getString(ResourceUtils.getStringIdByName("weltania_copy_success")));
            }
        });
    }

    @JavascriptInterface
    public void bindIdentifyJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                new BRUIIdentify() {
                    @Override // com.weltania.android.ui.BRDialog, android.content.DialogInterface.OnCancelListener
                    public void onCancel(DialogInterface dialogInterface) {
                        super.onCancel(dialogInterface);
                    }

                    @Override // com.weltania.android.ui.BRUIIdentify
                    protected void onSuccess(BRResponse bRResponse) throws JSONException {
                        super.onSuccess(bRResponse);
                    }
                }.onShow();
            }
        });
    }

    @JavascriptInterface
    public void openUrlByBrowserJS(final String str) {
        BRLogger.d("%s", str);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                BRUtils.openBrowser(str);
            }
        });
    }

    @JavascriptInterface
    public void exitWebViewJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                BRDialog.super.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void jumpAPPBox() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                BRInitResult initResult = WeltaNiaData.getInitResult();
                if (BRUtils.isEmpty(initResult.getAuthBox())) {
                    BRUtils.shortToast(BRDialog.getString(ResourceUtils.getStringIdByName("weltania_authbox_empty")));
                    return;
                }
                try {
                    Intent intent = new Intent();
                    intent.setClassName(initResult.getAuthBox(), "com.brgame.base.ui.activity.FragActivity");
                    intent.setFlags(268435456);
                    BRDialog.getAppContext().startActivity(intent);
                } catch (Throwable th) {
                    BRLogger.w(th, initResult.getAuthBox());
                    if (BRUtils.isNotEmpty(initResult.getBoxUrl())) {
                        BRUtils.openBrowser(initResult.getBoxUrl());
                    } else {
                        BRLogger.d("Download fail: Game box url empty.");
                    }
                }
            }
        });
    }
}
