/*
 * Base OkHttp callback for SDK requests. BRUtils first calls isNetworkActive, which may show a
 * no-network error instead of sending, or a loading box. OkHttp then calls onResponse or onFailure
 * on its own thread. By default onHandle reads the body and hands it to deliver. deliver hops to
 * the main thread, dismisses the loading box, and calls onSuccess or onFailure. Subclasses usually
 * override onSuccess and call checkSuccess inside it; the default onFailure logs the error and
 * shows a toast.
 */
package com.weltania.android.event;

import android.os.Looper;

import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.data.BRResponse;
import com.weltania.android.ui.BRUIConfirm;
import com.weltania.android.ui.BRUILoading;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback that BRUtils.httpPost/httpGet enqueue. onHandle runs on the HTTP thread; onSuccess and
 * onFailure run on the main thread, after the loading box (a hint's or the dialog given) is
 * dismissed. Anything thrown by onHandle or onSuccess ends in onFailure.
 * Fields stay private: anonymous subclasses read same-named locals of their enclosing code.
 */
public abstract class BRHttpListener implements Callback {

    private final String hint;
    /**
     * Not final: it is set either by the constructor or, later, by the show worker on the main
     * thread. deliver reads it on the main thread too.
     */
    private BRUILoading dialog;

    public BRHttpListener() {
        this.hint = null;
    }

    /**
     * A non-empty hint shows a loading box with that text while the request runs.
     */
    public BRHttpListener(String hint) {
        this.hint = hint;
    }

    /**
     * The caller's own loading dialog, dismissed when the request ends.
     */
    public BRHttpListener(BRUILoading dialog) {
        this.hint = null;
        this.dialog = dialog;
    }

    protected void onFailure(Throwable e, String msg) {
        BRLogger.w(e);
        BRUtils.shortToast(msg);
    }

    protected void onSuccess(String body) throws Throwable {
    }

    /**
     * Runs on the HTTP thread. An override owns the response and must switch to the main thread
     * itself.
     */
    protected void onHandle(Response response) throws Throwable {
        // string() reads the whole body into memory and can be called only once. An override that
        // reads the body itself must not also call this.
        deliver(response.body().string(), null);
    }

    /**
     * Called by BRUtils before the request is sent. Without a network it shows an error whose retry
     * button calls onRetry, and nothing is sent; cancel ends the request as failed.
     */
    public boolean isNetworkActive(BRValueListener<BRUIConfirm> onRetry) {
        // "NONE" from getNetWorkMode means no connection.
        if ("NONE".equals(BRUtils.getNetWorkMode())) {
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    String msg = WeltaNiaCore.getContext().getString(ResourceUtils.getStringIdByName("weltania_error_retry"));
                    // Cancel delivers an IOException carrying the same message, so the listener's
                    // onFailure runs once on the main thread. Retry hands the confirm box to
                    // onRetry.
                    BRUIConfirm.error(msg)
                            .onNegative(ResourceUtils.getStringIdByName("weltania_cancel_text"),
                                    confirm -> deliver(null, new IOException(msg)))
                            .onPositive(ResourceUtils.getStringIdByName("weltania_retry_text"), onRetry)
                            .onShow();
                }
            });
            // A false result tells BRUtils not to send.
            return false;
        }
        if (BRUtils.isNotEmpty(hint)) {
            BRUtils.Worker show = new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    // Assigned on the main thread, which is also where deliver reads it.
                    dialog = new BRUILoading(hint);
                    dialog.onShow();
                }
            };
            // Shown at once on the main thread, so its show is handled before a fast reply arrives.
            if (Looper.myLooper() == Looper.getMainLooper()) show.run();
            else BRUtils.mainThread(show);
        }
        return true;
    }

    /**
     * Throws with the server's msg unless its code is 1.
     */
    protected BRResponse checkSuccess(String body) throws Exception {
        // Parses the body. A non-success code throws; inside onSuccess, that throw ends up in
        // onFailure with the server's message.
        BRResponse response = new BRResponse(body);
        if (!response.isSuccess())
            throw new IOException(response.getMsg());
        return response;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport failures, such as no connection or a timeout, follow the same main-thread path
        // as any other error.
        deliver(null, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            onHandle(response);
        } catch (Throwable e) {
            // Catches everything, including failures while reading the body, so every request ends
            // in exactly one delivery.
            deliver(null, e);
        }
    }

    private void deliver(final String body, final Throwable error) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // The box is dismissed before either branch runs, so it closes even when onSuccess
                // throws.
                if (dialog != null)
                    dialog.dismiss();
                if (error != null)
                    BRHttpListener.this.onFailure(error, BRUtils.fmtError(error));
                else
                    onSuccess(body);
            }

            @Override
            protected void onFailure(Throwable e) {
                // A throw with no request error came from onSuccess, so it is reported to the
                // listener as a failure. A throw while an error was being delivered came from
                // onFailure itself, so it goes to the worker's default handling instead of calling
                // onFailure again.
                if (error == null)
                    BRHttpListener.this.onFailure(e, BRUtils.fmtError(e));
                else
                    super.onFailure(e);
            }
        });
    }
}
