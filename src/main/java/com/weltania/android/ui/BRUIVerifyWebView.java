/*
 * Shows a web page inside a dialog and lets the page hand a user name back to native code. The
 * constructor inflates the layout, and the setContentView override captures the WebView and close
 * button and wraps the WebView in CommonWebView. Only after that is the JavaScript bridge
 * attached, because it needs the captured WebView. A url given to loadUrl is stored and loaded
 * once the dialog is showing. Page script calls reg through the "androidTask" bridge to pass a
 * name to VerifyCallback, and callJs pushes a string back into the page.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weltania.android.core.BRLifecycle;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

public class BRUIVerifyWebView extends BRDialog {

    private WebView webView;
    private ImageView imageView;
    private CommonWebView commonWebView;
    private String loadUrl;
    private VerifyCallback verifyCallback;

    public BRUIVerifyWebView(String title) {
        super();
        int layout = ResourceUtils.getLayoutIdByName("br_agreement_layout");
        setContentView(layout);
        // Must follow setContentView, which assigns webView; called any earlier it would
        // dereference null.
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
        webView = findViewById(ResourceUtils.getViewIdByName("br_agreement_wb"));
        imageView = findViewById(ResourceUtils.getViewIdByName("br_agreement_close"));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button notifies the callback before dismissing; the back key and
                // outside touches enabled in the constructor dismiss without calling close().
                if (verifyCallback != null) {
                    verifyCallback.close();
                }
                dismiss();
            }
        });

        commonWebView = new CommonWebView(webView);

        commonWebView.setLoadCallback(new CommonWebView.LoadCallback() {
            @Override
            public void loadStart() {
            }

            @Override
            public void loadFinish() {
                // Runs after every finished page, reloads included, always with an empty argument.
                callClickJs("");
            }

            @Override
            public void loadError(String errMsg) {

            }


        });
    }

    /**
     * 添加js桥
     *
     * @param obj 需要添加桥的对象实例
     */
    protected void addJavascriptInterface(Object obj) {
        webView.addJavascriptInterface(obj, "androidTask");
    }


    public void setVerifyCallback(VerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    public BRUIVerifyWebView loadUrl(String url) {
        loadUrl = url;
        // Before the dialog shows, the url is only remembered; onShow passes it back through here,
        // so it loads once isShowing reports true.
        if (isShowing()) {
            commonWebView.loadUrl(url);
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
        // Resuming and pausing the WebView alongside the dialog's start and stop keeps the page
        // paused while the dialog is not on screen.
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
    }


    @JavascriptInterface
    public void  reg(String name)
    {
        Log.i("/reg/user_name", "regregreg:" + name);

        // Page script reaches this as androidTask.reg(name) on the WebView's bridge thread, not
        // the UI thread, and verify is called directly on that thread.
        if (verifyCallback != null) {
            verifyCallback.verify(name);
        }
    }



    public void callJs(final String result) {
        // 转义后放入js字符串字面量
        final String escaped = String.valueOf(result)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        // WebView calls must run on the UI thread, so the script load is posted through the
        // current top activity.
        BRLifecycle.getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commonWebView.loadUrl("javascript:window.androidTaskCallback('" + escaped + "')");
            }
        });
    }

    public void callClickJs(final String result) {
    }


    public interface VerifyCallback {
        void verify(String name);

        void close();
    }

}
