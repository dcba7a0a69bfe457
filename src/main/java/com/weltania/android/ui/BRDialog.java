/*
 * Shared base for the SDK's full-screen dialogs and their JavaScript bridge. The constructor
 * builds a transparent, title-less, edge-to-edge window on the current top activity.
 * setContentView wraps every content view in one reused FrameLayout root and looks up optional
 * close, title and message views by resource name. A static showing field keeps at most one of
 * these dialogs visible, and showing a dialog hides the floating button, which comes back on
 * dismiss or hide only when a user is logged in. Methods marked JavascriptInterface are called by
 * web pages on a non-UI thread and post their UI work to the main thread.
 */
package com.weltania.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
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
    /**
     * Last dialog that reached onShow. Because it is static, it is shared by all subclasses, and
     * it keeps its value after dismissal until another dialog replaces it.
     */
    protected static BRDialog showing;
    private ImageView close;
    private View content;
    private TextView message;
    private FrameLayout root;
    private TextView title;

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
    }

    public BRDialog() {
        this(ResourceUtils.getStyleIdByName("weltania_dialog_base"));
    }

    /**
     * A top activity must exist, because the dialog is bound to it. All listeners are this object,
     * so subclasses override the callbacks instead of registering new listeners.
     */
    public BRDialog(int themeResId) {
        super(BRLifecycle.getTopActivity(), themeResId);
        // setWindow runs inside the constructor, before any subclass fields are initialised, so
        // overrides of setWindow or setWindowAttrs must not depend on those fields.
        setWindow(Objects.requireNonNull(getWindow()));
        setCanceledOnTouchOutside(true);
        setOnDismissListener(this);
        setOnCancelListener(this);
        setOnShowListener(this);
        setCancelable(true);
    }

    protected void setWindow(Window window) {
        // requestWindowFeature must come before any content is set; that holds here because it
        // runs during construction.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (BRUtils.isFullscreen(BRLifecycle.getTopActivity())) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        // setWindowAttrs edits the attributes object in place, and setAttributes writes it back so
        // the window applies the changes.
        WindowManager.LayoutParams attributes = window.getAttributes();
        setWindowAttrs(attributes);
        window.setAttributes(attributes);
    }

    protected void setWindowAttrs(WindowManager.LayoutParams layoutParams) {
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The cutout mode is set through reflection. If LayoutParams has no such field, the
        // failure is only logged and the size and flag settings above still apply.
        try {
            Field declaredField = layoutParams.getClass().getDeclaredField("layoutInDisplayCutoutMode");
            declaredField.setAccessible(true);
            declaredField.set(layoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        } catch (Throwable th) {
            BRLogger.w(th, "Reflection shaped screen attribute error");
        }
    }

    @Override // android.app.Dialog
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // Screen scaling runs on every call, before the view is attached.
        onConfigScreenScale();
        this.content = view;
        // The root FrameLayout is created once and reused. Later calls only replace its child, so
        // the view attached to the window stays the same.
        if (BRUtils.isEmpty(getRoot())) {
            FrameLayout frameLayout = new FrameLayout(getAppContext());
            this.root = frameLayout;
            FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            rootParams.gravity = Gravity.CENTER;
            super.setContentView(frameLayout, rootParams);
        }
        getRoot().removeAllViews();
        getRoot().addView(view, layoutParams);
        // These lookups run after each content swap, so the fields follow the latest layout. Any
        // of them is null when the layout lacks that id, and the helpers below check for null.
        this.close = findViewById(ResourceUtils.getViewIdByName("brClose"));
        this.title = findViewById(ResourceUtils.getViewIdByName("brTitle"));
        this.message = findViewById(ResourceUtils.getViewIdByName("brMessage"));
        BRUtils.setOnClick(this.close, this);
    }

    protected void onConfigScreenScale() {
        int minScreen = BRShared.getInstance().getMinScreen();
        // Scaling applies only for the default channel code and a positive stored minimum; zero or
        // a negative value means no scaling.
        if (minScreen > 0 && TextUtils.equals(WeltaNiaData.getChannelCode(), "yxchannelmain")) {
            BRUtils.setMinScreen(WeltaNiaCore.getContext(), minScreen);
        }
    }

    @Override // android.app.Dialog
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override // android.app.Dialog
    public void setContentView(int layoutResID) {
        setContentView(View.inflate(getAppContext(), layoutResID, null));
    }

    public void setTitle(String title) {
        if (BRUtils.isNotEmpty(this.title)) {
            this.title.setText(BRUtils.fmtNull(title));
        }
    }

    @Override // android.app.Dialog
    public void setCancelable(boolean flag) {
        // Also shows or hides the close button. The constructor's call runs before any content
        // exists, so there the button stays as the layout defines it.
        super.setCancelable(flag);
        if (BRUtils.isNotEmpty(this.close)) {
            this.close.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    protected void setMessage(String message) {
        if (BRUtils.isNotEmpty(this.message)) {
            // An empty message hides the view. A later non-empty message only sets the text and
            // leaves the visibility as it is.
            if (BRUtils.isNotEmpty(message)) {
                this.message.setText(BRUtils.fmtNull(message));
            } else {
                this.message.setVisibility(View.GONE);
            }
        }
    }

    @Override // android.app.Dialog
    public void dismiss() {
        // Exceptions from dismissing, for example when the owning activity is already gone, are
        // logged instead of thrown.
        try {
            super.dismiss();
        } catch (Throwable th) {
            BRLogger.e(th);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only the close button is handled here. cancel runs onCancel and then the dismiss
        // listener.
        if (view.getId() == ResourceUtils.getViewIdByName("brClose")) {
            cancel();
        }
    }

    @Override // android.content.DialogInterface.OnShowListener
    public void onShow(DialogInterface dialog) {
        // Keeps a single dialog visible: the previous one is dismissed before this one registers
        // itself, and the floating button is hidden while any dialog shows.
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
    public void onDismiss(DialogInterface dialog) {
        WeltaNiaCore.getInstance().onFloating(null, WeltaNiaData.isLogged());
    }

    public void onShow() {
        // Failures while creating or showing, for example when the top activity is finishing, are
        // logged and the dialog stays hidden.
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
        // Takes the smallest of the screen height, the screen width and a 480dp cap, then
        // subtracts a 64dp margin. Example: if these convert to 1080, 1920, 1440 and 192 px, the
        // result is 1080 - 192 = 888.
        return Math.min(Math.min(BRUtils.getScreenH(), BRUtils.getScreenW()), BRUtils.dp2px(480.0f)) - BRUtils.dp2px(64.0f);
    }

    protected FrameLayout getRoot() {
        return this.root;
    }

    /**
     * Unchecked cast: the caller chooses the view type, and a mismatch fails with
     * ClassCastException where the result is used.
     */
    protected <V extends View> V getContent() {
        return (V) this.content;
    }

    /**
     * Returns the top activity, so strings and inflated views use that activity's resources and
     * theme.
     */
    protected static Context getAppContext() {
        return BRLifecycle.getTopActivity();
    }

    protected static String getString(int resId, Object... formatArgs) {
        return getAppContext().getString(resId, formatArgs);
    }

    @JavascriptInterface
    public void changeAccountJS() {
        BRLogger.d("");
        // Web pages call these methods off the main thread, so logout and dismiss are posted to
        // the main thread.
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                WeltaNiaApi.getInstance().onLogout();
                BRDialog.this.dismiss();
            }
        });
    }

    @JavascriptInterface
    public void onPwdChangeJS(String str, String password) {
        // Stores the password for the logged-in user's id after BRNative.e transforms it. This
        // runs on the calling thread, not the main thread.
        String userId = WeltaNiaData.getLoginResult().getUser().getUserId();
        BRLogger.d("%s %s", userId, userId);
        BRSQLite.update(userId, BRNative.e(password));
    }

    @JavascriptInterface
    public void copyTextJS(final String text) {
        BRLogger.d("%s", text);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                BRUtils.setClipboard(text);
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
                    public void onCancel(DialogInterface dialog) {
                        super.onCancel(dialog);
                    }

                    @Override // com.weltania.android.ui.BRUIIdentify
                    protected void onSuccess(BRResponse response) throws JSONException {
                        super.onSuccess(response);
                    }
                }.onShow();
            }
        });
    }

    @JavascriptInterface
    public void openUrlByBrowserJS(final String url) {
        BRLogger.d("%s", url);
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                BRUtils.openBrowser(url);
            }
        });
    }

    @JavascriptInterface
    public void exitWebViewJS() {
        BRLogger.d("");
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override // com.weltania.android.utils.BRUtils.Worker
            protected void onRunning() throws Throwable {
                // Calls Dialog.dismiss directly, which bypasses the try/catch wrapper in this
                // class's dismiss.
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
                // When there is no auth-box package, a toast is shown and nothing is launched.
                if (BRUtils.isEmpty(initResult.getAuthBox())) {
                    BRUtils.shortToast(BRDialog.getString(ResourceUtils.getStringIdByName("weltania_authbox_empty")));
                    return;
                }
                try {
                    Intent intent = new Intent();
                    // Starts a fixed activity class inside the configured package, with
                    // FLAG_ACTIVITY_NEW_TASK so the start works from any context. If the start
                    // fails, the box URL is opened in a browser when one is set; otherwise only a
                    // log line is written.
                    intent.setClassName(initResult.getAuthBox(), "com.brgame.base.ui.activity.FragActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
