/*
 * Shows a web page in a dialog anchored to the bottom of the screen, sized from the screen
 * dimensions and sliding in with a bottom animation. The url is held until the dialog shows, then
 * loaded. The WebView is resumed, paused and torn down along with the dialog's start, stop and
 * dismiss. Page script reaches it through the "appAndroidJS" bridge to reload the current page or
 * step back in history.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;
import com.weltania.android.widget.BRWebView;

public class BRUIWebView extends BRDialog {

    private BRWebView webView;
    private String loadUrl;

    public BRUIWebView(String title) {
        super();
        int layout = ResourceUtils.getLayoutIdByName("weltania_webview");
        setContentView(layout);
        // Relies on setContentView having assigned webView just before; reversing these two calls
        // would dereference null.
        addJavascriptInterface(this);
        setTitle(BRUtils.fmtNull(title));
        // 默认点击外部关闭
        setCanceledOnTouchOutside(true);
        // 默认含返回键关闭
        setCancelable(true);
    }

    @Override
    public void setContentView(int layoutId) {
        super.setContentView(layoutId);
        webView = findViewById(ResourceUtils.getViewIdByName("brWebView"));
    }

    /**
     * 添加js桥
     * @param obj 需要添加桥的对象实例
     */
    protected void addJavascriptInterface(Object obj) {
        webView.addJavascriptInterface(obj, "appAndroidJS");
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams layoutParams) {
        super.setWindowAttrs(layoutParams);
        int screenW = BRUtils.getScreenW();
        int screenH = BRUtils.getScreenH();
        // Wider than tall gives a square with the shorter side, so a 1920x1080 screen yields a
        // 1080x1080 window.
        if (screenW > screenH) {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.width = Math.min(screenH, screenW);
            layoutParams.height = Math.min(screenH, screenW);
        } else {
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // Otherwise, square screens included, a portrait device gets two thirds of the height,
            // so 1920 gives 1280 because the multiply happens before the integer division; the
            // width is capped by the shorter side.
            layoutParams.height = (BRUtils.isPortrait() ? screenH * 2 / 3 : screenW);
            layoutParams.width = Math.min(screenW, screenH);
        }
        // Both branches share the bottom-centre gravity, and the bottom in-out style animates
        // showing and hiding.
        layoutParams.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
    }

    public BRUIWebView loadUrl(String url) {
        loadUrl = url;
        if (isShowing()) {
            webView.loadUrl(url);
            BRLogger.d(url);
        }
        return this;
    }

    @Override
    public void onShow() {
        super.onShow();
        loadUrl(loadUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView.onResume();
        BRLogger.d("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
        BRLogger.d("");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        webView.onDestroy();
        BRLogger.d("");
    }

    @JavascriptInterface
    public void reloadWebViewJS() {
        BRLogger.d("");
        // Bridge methods arrive off the UI thread, so the work is posted to the view; the reload
        // goes through loadUrl and therefore happens only while the dialog is showing.
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                loadUrl(webView.getUrl());
            }
        });
    }

    @JavascriptInterface
    public void goBackWebViewJS() {
        BRLogger.d("");
        webView.post(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // With no history nothing happens; otherwise the view's go-back flag is set before
                // navigating back.
                if (webView.canGoBack()) {
                    webView.setGoBacking(true);
                    webView.goBack();
                }
            }
        });
    }
}
