/*
 * Replaces the WebView's built-in handling of JavaScript alert, confirm and prompt with native
 * AlertDialogs built on the view's context. Each handler returns true, telling the WebView the
 * dialog is handled here. The page's script stays blocked until the matching JsResult is confirmed
 * or cancelled. All three dialogs are non-cancelable, so the user must press one of the buttons to
 * release the script.
 */
package com.weltania.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

public class YJWebChromeClient extends WebChromeClient {

    /**
     * Package-private, so only classes in this package, such as CommonWebView, can create it.
     */
    YJWebChromeClient() {
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("对话框")
                .setMessage(message)
                .setPositiveButton("确定",
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The alert has a single button, and confirming is the only way to
                                // release the page.
                                result.confirm();
                            }
                        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("对话框")
                .setMessage(message)
                .setPositiveButton("确定",
                        new AlertDialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK makes the page's confirm() return true, while the cancel
                                // button or a cancel event makes it return false.
                                result.confirm();
                            }
                        }).setNeutralButton("取消",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
        // A fallback that still releases the script if the dialog is cancelled by some other
        // route, since setCancelable(false) already blocks the back key.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle("对话框").setMessage(message);
        final EditText et = new EditText(view.getContext());
        et.setSingleLine();
        // The field starts with the page's default value and is limited to a single line.
        et.setText(defaultValue);
        builder.setView(et)
                .setPositiveButton("确定", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text becomes the return value of the page's prompt(), while
                        // cancelling returns null to the page.
                        result.confirm(et.getText().toString());
                    }
                }).setNeutralButton("取消",
                new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
        return true;
    }

}
