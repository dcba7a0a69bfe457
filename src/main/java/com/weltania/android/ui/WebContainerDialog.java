/*
 * A full-screen dialog that loads the verification url held by DataKeeper and closes once the page
 * reports a user name. onCreate builds everything: it drops the title bar, going full screen in
 * landscape, then sets the layout and stretches the window. It then wraps the WebView in
 * CommonWebView, wires the back button, loads the page and registers itself as the "androidTask"
 * JavaScript bridge. The back key and outside touches cannot cancel it, so it closes only through
 * the back button or after reg delivers a name. Results go out through VerifyCallback: close() for
 * the back button, verify(name) for a reported name.
 */
package com.weltania.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

public class WebContainerDialog extends Dialog {

    private Context context;
    private String title;
    private String url;
    private float width;
    private float height;
    private TextView titleTv;
     private VerifyCallback verifyCallback;
    protected WebView webView;

    public WebContainerDialog(Context context, String url, String title) {
        this(context, url, title, 0f, 0f);
    }

    public WebContainerDialog(Context context, String url, String title, float width, float height) {
        super(context, 0);
        this.context = context;
        this.url = url;
        this.title=title;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // comes first.
        setNoTitle();
        setContentView(ResourceUtils.getLayoutIdByName("jl_web_container_layout"));
        // Passing -1 selects MATCH_PARENT for both sides, so the window fills the screen.
        setDialogSize(-1f, -1f);
        webView = findViewById(ResourceUtils.getViewIdByName("web_container_webview"));
        CommonWebView commonWebView = new CommonWebView(webView);
        ImageView backImg = findViewById(ResourceUtils.getViewIdByName("web_container_back"));
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button is the only path that calls close(); it notifies before
                // dismissing.
                if (verifyCallback != null) {
                    verifyCallback.close();
                }
                dismiss();
            }
        });
        commonWebView.setLoadCallback(new CommonWebView.LoadCallback() {
            @Override
            public void loadStart() {
            }

            @Override
            public void loadFinish() {

            }

            @Override
            public void loadError(String errMsg) {
            }
        });
        titleTv = findViewById(ResourceUtils.getViewIdByName("web_container_title"));
        titleTv.setText(title);
        commonWebView.loadUrl(DataKeeper.getInstance().verifyUrl);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        commonWebView.addJavascriptInterface(this, "androidTask");
    }

    private void updateTitle(final String urlTitle) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleTv.setText(urlTitle);
            }
        });
    }

    public void setVerifyCallback(VerifyCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    private void setNoTitle() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Configuration configuration = context.getResources().getConfiguration();
        // In landscape the window also hides the status bar.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setDialogSize(float width, float height) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        int widthPixels;
        int heightPixels;
        // Only width selects the branch; height is read only in the dp branch.
        if (width == -1f) {
            widthPixels = WindowManager.LayoutParams.MATCH_PARENT;
            heightPixels = WindowManager.LayoutParams.MATCH_PARENT;
        } else if (width == 0f) {
            // Zero means a share of the screen: 70% by 80% in landscape, 90% by 50% in portrait,
            // so a 1080x1920 portrait screen gives 972x960, with the casts truncating any
            // fraction.
            widthPixels = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (BRUtils.getScreenWidth(context) * 0.7) : (int) (BRUtils.getScreenWidth(context) * 0.9);
            heightPixels = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? (int) (BRUtils.getScreenHeight(context) * 0.8) : (int) (BRUtils.getScreenHeight(context) * 0.5);
        } else {
            // Any other width and height are treated as dp and converted to pixels.
            widthPixels = BRUtils.dp2px(context, width);
            heightPixels = BRUtils.dp2px(context, height);
        }
        params.width = widthPixels;
        params.height = heightPixels;
        window.setAttributes(params);
    }

    @JavascriptInterface
    public void  reg(final String name)

    {
        Log.i("/reg/user_name", "regregreg:" + name);
        // Called by page script on the bridge thread; verify is posted to the top activity's UI
        // thread, and the dialog then dismisses itself if still showing, without calling close().
        BRLifecycle.getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (verifyCallback != null) {
                    verifyCallback.verify(name);

                }
            }
        });

        if (isShowing()) {
            dismiss();
        }


    }

    public void callJs(final String result){


        BRLifecycle.getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public interface VerifyCallback {
        void verify(String name);
        void close();
    }

}
