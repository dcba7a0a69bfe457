/*
 * Wraps a WebView, either one passed in or one it creates from a Context, and sets it up for
 * script-driven pages: JavaScript, DOM storage, file access and zoom on, caching off. Its
 * WebViewClient forwards page start, finish and error to an optional LoadCallback. It also runs an
 * optional countdown that reports a timeout when a page neither finishes nor fails in time.
 * YJWebChromeClient is installed so script alerts, confirms and prompts appear as native dialogs.
 * Settings and both clients are applied in the constructor, so callers only add callbacks, bridges
 * and urls afterwards.
 */
package com.weltania.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class CommonWebView {
    private WebView webView;
    private LoadCallback loadCallback;
    //超时相关
    private long millisInFuture = 20 * 1000;
    /**
     * One-second tick interval; ticks do nothing, and only the countdown's finish matters.
     */
    private final long countDownInterval = 1000;
    private CountDownTimer countDownTimer;
    private TimeOutCallback timeOutCallback;


    public CommonWebView(Context context) {
        webView = new WebView(context);
        initWebView();
    }

    public CommonWebView(WebView webView) {
        this.webView = webView;
        initWebView();
    }

    private void initWebView() {
        initWebViewSettings();
        initWebViewClient();
        setWebChromeClient(new YJWebChromeClient());

    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void initWebViewSettings() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        // Every load goes to the network rather than the cache unless setCacheMode changes this
        // later.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
    }

    private void initWebViewClient() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // If a timer already exists, for example from an earlier start with no finish yet,
                // the existing countdown keeps running rather than restarting.
                startTimer();
                if (loadCallback != null) {
                    loadCallback.loadStart();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Finishing or failing cancels the countdown, so loadTimeOut fires only when
                // neither arrives within millisInFuture.
                stopTimer();
                if (loadCallback != null) {
                    loadCallback.loadFinish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                stopTimer();
                if (loadCallback != null) {
                    loadCallback.loadError(String.format(Locale.getDefault(), "页面加载错误, errorCode:%d, description:%s, failingUrl:%s", errorCode, description, failingUrl));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setJavaScriptEnabled(boolean enable) {
        webView.getSettings().setJavaScriptEnabled(enable);
    }

    public void setCacheMode(int cacheMode) {
        webView.getSettings().setCacheMode(cacheMode);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        // A null client is ignored and the current one stays. Replacing the client removes the
        // built-in one, and with it the LoadCallback forwarding and timeout handling.
        if (webViewClient == null) {
            return;
        }
        webView.setWebViewClient(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        if (webChromeClient == null) {
            return;
        }
        webView.setWebChromeClient(webChromeClient);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    public void onResume() {
        webView.onResume();
    }

    public void onPause() {
        webView.onPause();
    }

    public void setTimeOut(int milliseconds) {
        // Zero is accepted and only negatives throw; the new length applies to the next timer
        // built, not one already counting.
        if (milliseconds < 0) {
            throw new IllegalArgumentException("timeout can not be negative");
        }
        millisInFuture = milliseconds;
    }

    public void setTimeOutCallback(TimeOutCallback countDownCallback) {
        this.timeOutCallback = countDownCallback;
    }

    private void startTimer() {
        // Without a timeout callback no timer is ever created, so load callbacks still work with
        // no countdown.
        if (timeOutCallback == null) {
            return;
        }
        // After a timeout the finished timer stays in this field until stopTimer clears it, so no
        // new countdown starts until a page finishes or fails.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    timeOutCallback.loadTimeOut();
                }
            };
            countDownTimer.start();
        }
    }

    private void stopTimer() {
        if (timeOutCallback == null) {
            return;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Clearing the field lets the next page start build a fresh timer using the current
            // timeout length.
            countDownTimer = null;
        }
    }

    public interface TimeOutCallback {
        void loadTimeOut();
    }

    public interface LoadCallback {
        void loadStart();

        void loadFinish();

        void loadError(String errMsg);
    }
}
