/*
 * A WebView with JavaScript and DOM storage on. The default WebViewClient makes links load inside
 * this view. The no-argument constructor builds on the activity that BRLifecycle.getTopActivity
 * returns, and onDestroy tears the view down in a fixed order behind a flag.
 */
package com.weltania.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltania.android.core.BRLifecycle;

/**
 * WebView with JavaScript on that keeps its links inside the view.
 */
public class BRWebView extends WebView {
    private boolean destroyed;

    public BRWebView() {
        // Needs a top activity to exist at the moment it runs.
        this(BRLifecycle.getTopActivity(), null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public BRWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }

    /**
     * Called just before goBack; nothing here depends on it.
     */
    public void setGoBacking(boolean goBacking) {
    }

    /**
     * Stops loading, leaves the parent and destroys the view. A second call does nothing.
     */
    public void onDestroy() {
        if (destroyed)
            return;
        destroyed = true;
        // Stops loading first, and only calls destroy after the view has left its parent, since a
        // WebView is meant to be out of the view hierarchy before it is destroyed.
        stopLoading();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
        destroy();
    }
}
