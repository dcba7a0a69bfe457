/*
 * Shows a modal network-diagnosis dialog that reports the connection type and then probes five
 * endpoints in turn. Each step appends colored HTML to one shared string, which is re-rendered
 * into the message view. A probe resolves the host on a cached thread pool and shows the masked
 * IP, then times an HTTP GET and appends the elapsed milliseconds. Its listener fires last, and
 * the next probe starts only from inside that callback, so checks never overlap. The dialog starts
 * the chain when shown, Retry restarts it from scratch, and closing shuts the pool down.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>网络诊断</p>
 */
public class BRUINetCheck extends BRUIConfirm {

    /**
     * Starts true so nothing is written to the view before the dialog is shown; onShow clears it
     * and onDismiss sets it again, so results that arrive after closing are dropped by
     * setHtmlMessage.
     */
    private boolean isDismissed = true;
    private TextView message;
    /**
     * Runs host lookups and the timed requests off the UI thread; it is shut down in onDismiss, so
     * it serves a single showing of the dialog.
     */
    private ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Accumulated report; every probe appends to it and the whole string is re-rendered each time,
     * so earlier lines stay visible.
     */
    private String htmlMessage;

    public BRUINetCheck() {
        super(ResourceUtils.getStringIdByName("weltania_checknet_title"));
        setCanceledOnTouchOutside(false);
        message = findViewById(ResourceUtils.getViewIdByName("brMessage"));
        message.setGravity(Gravity.START);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, BRUtils.sp2px(14) * WeltaNiaData.getFontScale());
        // Retry reruns the full chain. Close goes through super.dismiss because this class
        // overrides dismiss with an empty body.
        onNegative(ResourceUtils.getStringIdByName("weltania_retry_text"), confirm -> onStartCheckServer())
                .onPositive(ResourceUtils.getStringIdByName("weltania_close_text"), confirm -> super.dismiss());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also closes through super.dismiss, since the overridden dismiss does
        // nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            super.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onShow() {
        super.onShow();
        isDismissed = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isDismissed = true;
        threads.shutdown();
        super.onDismiss(dialog);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        onStartCheckServer();
    }

    @Override
    public void dismiss() {/*屏蔽*/}

    private void setHtmlMessage(String message) {
        if (!isDismissed) this.message.setText(Html.fromHtml(message));
    }

    private void onStartCheckServer() {
        // Assigned rather than appended, so a retry starts from an empty report.
        htmlMessage = buildMessageTitle("网络连接");
        htmlMessage += buildMessageValue(BRUtils.getNetWorkMode());
        setHtmlMessage(htmlMessage);
        // Each title is appended just before its probe so the IP and delay land after it; the last
        // callback is empty, which ends the chain after the fifth check.
        htmlMessage += buildMessageTitle("<br/>网络测试");
        onCheckServerState("http://m.baidu.com/", state -> {
            htmlMessage += buildMessageTitle("<br/>网络测试");
            onCheckServerState("https://m.baidu.com/", state1 -> {
                htmlMessage += buildMessageTitle("<br/>服务测试");
                onCheckServerState(WeltaNiaData.getUserPhone(""), state2 -> {
                    htmlMessage += buildMessageTitle("<br/>服务测试");
                    onCheckServerState(WeltaNiaData.getUserApi(""), state3 -> {
                        htmlMessage += buildMessageTitle("<br/>服务测试");
                        onCheckServerState(WeltaNiaData.getPayPhone(""), state4 -> {
                        });
                    });
                });
            });
        });
    }

    private void onCheckServerState(String url, BRValueListener<Boolean> listener) {
        threads.execute(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                // Strips the scheme and one trailing slash to get a host name, then masks the
                // address: the first pass stars every digit with digits on both sides, the second
                // stars any digit following a digit, so a group 123 becomes 1*3 and a group 45
                // becomes 4*.
                String ip = InetAddress.getByName(url.replaceAll("^http[s]?://", "").replaceAll("/$", ""))
                        .getHostAddress().replaceAll("(?<=\\d)\\d(?=\\d)", "*").replaceAll("(?<=\\d)\\d", "*");
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        htmlMessage += ip + "... ";
                        setHtmlMessage(htmlMessage);
                    }
                });
                // Called only after resolution succeeded, so the timed request runs on the same
                // pool thread; a lookup that throws goes to onFailure instead.
                onCheckServerDelay(url, listener);
            }

            @Override
            protected void onFailure(Throwable e) {
                super.onFailure(e);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // A failed lookup still reports true, so the chain moves on to the next
                        // endpoint rather than stopping.
                        htmlMessage += "UNKNOWN... -1";
                        setHtmlMessage(htmlMessage);
                        listener.onValue(true);
                    }
                });
            }
        });
    }

    private void onCheckServerDelay(String url, BRValueListener<Boolean> listener) {
        long start = System.currentTimeMillis();
        BRUtils.httpGet(url, null, new BRHttpListener() {
            @Override
            protected void onFailure(Throwable e, String msg) {
                BRLogger.e(e, msg);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        // The leading dash marks a failed request, but the time until failure is
                        // still shown and the chain continues.
                        htmlMessage += "-" + buildMessageDelay(System.currentTimeMillis() - start);
                        setHtmlMessage(htmlMessage);
                        listener.onValue(true);
                    }
                });
            }

            @Override
            protected void onSuccess(String data) throws Throwable {
                htmlMessage += buildMessageDelay(System.currentTimeMillis() - start);
                setHtmlMessage(htmlMessage);
                listener.onValue(true);
            }
        });
    }

    private String buildMessageTitle(String html) {
        return String.format("<font color='#FF9800'>%s：</font>", html);
    }

    private String buildMessageValue(String html) {
        return String.format("<font color='white'>%s</font>", html);
    }

    private String buildMessageDelay(long mills) {
        return String.format("<font color='%s'>%sms</font>", fmtDelayColor(mills), mills);
    }

    private String fmtDelayColor(long mills) {
        // Up to 1000 ms is green, up to 2000 ms amber, anything longer red; for example, 1500 ms
        // gets #e0aa21.
        return mills <= 1000 ? "#00CD00" : mills <= 2000 ? "#e0aa21" : "#EE2C2C";
    }
}
