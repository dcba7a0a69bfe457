/*
 * Runs one purchase from order creation to the result callback, showing a loading dialog while the
 * order is posted to the payment service. The server's amount and order number replace the local
 * ones. Role data is merged into the pay object, and the order result then picks one of three
 * routes: the channel's own payment, the billing dialog, or a web-page checkout. The web page
 * reports back through JavaScript bridge methods, mapping state 1, state 2 and anything else to
 * success, cancel or error. In one platform setup, closing the page triggers a status query
 * instead, retried once after a minute if not yet paid.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BROrderResult;
import com.weltania.android.data.BRPayQuery;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.platform.WeltaNiaPlatform;
import com.weltania.android.utils.BREmulatorCheck;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRJson;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class BRUIPayment extends BRUILoading {

    /**
     * The purchase being processed; its fields are overwritten by reflection with server and role
     * values before payment starts.
     */
    private final WeltaNiaPay pay;
    private BRUIWebView payWebView;
    /**
     * Guards against reporting the result twice, since both the JavaScript finish call and the
     * later dismissal can report it.
     */
    private boolean isPayNotified = false;
    /**
     * Device id captured at construction and added to the checkout URL when not empty.
     */
    private String dev;

    public BRUIPayment(WeltaNiaPay pay) {
        super("");
        setCanceledOnTouchOutside(false);
        this.pay = pay;
        dev = BRUtils.getDeviceId();
    }

    /**
     * Entry point: shows the loading message, records the emulator check in a static flag that
     * onCreateSuccess later reads for the URL, then posts the order.
     */
    public void onRequest() {
        setMessage(getString(ResourceUtils.getStringIdByName("weltania_order_create")));
        super.onShow();
        BREmulatorCheck.saveIsEmu = BREmulatorCheck.isEmulator(BRLifecycle.getTopActivity());
        Log.i("getPaymentUrl:", "saveIsEmu:" + BREmulatorCheck.saveIsEmu);
        onCreateOrder();
    }

    private void onCreateOrder() {
        BRUtils.httpPost(WeltaNiaData.getPayPhone("/game/init"), new BRHashMap()
                .put("extInfo", pay.getExtInfo())
                .put("product", pay.getProductName())
                .put("productId", pay.getProductId())
                .put("orderMoneyFen", pay.getProductPrice())
                .put("serverId", pay.getServerId())
                .put("roleId", pay.getRoleId())
                .put("roleName", pay.getRoleName())
                .put("payWayCode", WeltaNiaData.getPaymentCode()), new BRHttpListener(this) {
            @Override
            protected void onFailure(Throwable e, String msg) {
                super.onFailure(e, msg);
                onCreateFailure(e, msg);
            }

            @Override
            protected void onSuccess(String data) throws Throwable {
                // checkSuccess gives the parsed response whose data object is mapped onto the
                // order result.
                BRResponse response = checkSuccess(data);
                BROrderResult result = new BROrderResult();
                BRJson.toBean(response.getData(), result);
                //以服务端下单结果的金额与订单号为准
                setReflectParam(result, "orderMoneyFen", pay, "productPrice");
                // Order number is copied the same way; a failed copy is only logged and the local
                // value is kept.
                setReflectParam(result, "orderNum", pay, "orderNum");
                onCreateSuccess(result);
            }
        });
    }

    /**
     * Copies one field by name between objects using getDeclaredField, which only sees fields
     * declared on the exact runtime class, not inherited ones; any exception is logged and the
     * target keeps its value.
     */
    private void setReflectParam(Object value, String valueName, Object target, String name) {
        try {
            Field field = value.getClass().getDeclaredField(valueName);
            field.setAccessible(true);
            Field name_field = target.getClass().getDeclaredField(name);
            name_field.setAccessible(true);
            name_field.set(target, field.get(value));
        } catch (Throwable e) {
            BRLogger.e(e, "Order assignment failed");
        }
    }

    /**
     * True only for the one SDK platform and payment code pair checked here; with no separate
     * channel, this switches the web flow to reporting by order query.
     */
    private boolean isBaseCode() {
        return TextUtils.equals(WeltaNiaData.getSdkPlatform(), "yxchannelmain") && TextUtils.equals(WeltaNiaData.getPaymentCode(), "boRan");
    }

    private boolean hasChannel() {
        // True when the channel object is a subclass rather than the base platform class itself.
        return WeltaNiaCore.getChannel().getClass() != WeltaNiaPlatform.class;
    }

    private void onCreateSuccess(BROrderResult result) {
        // Role data is merged before any route so every payment path receives the completed pay
        // object.
        joinRoleInfoToPay(WeltaNiaData.getSdkRole(), pay);
        if (result.isChannelPayment()) {
            WeltaNiaCore.getChannel().doPayment(WeltaNiaState.success(""), pay);
        } else if (result.isGooglePayment()) {
            new BRUIBilling().onPayment(pay);
        } else {
            (payWebView = new BRUIWebView(getString(ResourceUtils.getStringIdByName("weltania_payment_title"))) {
                @Override
                protected void setWindowAttrs(WindowManager.LayoutParams attrs) {
                    super.setWindowAttrs(attrs);
                    // Docks the page bottom-left only in landscape with the floating widget on the
                    // left edge; otherwise bottom-right.
                    if (BRUtils.getScreenW() > BRUtils.getScreenH() && BRUIFloating.getInstance().isEdgeAsLeft()) {
                        attrs.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    } else {
                        attrs.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    }
                }

                @Override
                public void onCancel(DialogInterface dialog) {
                    super.onCancel(dialog);
                    // Cancelling the page is treated like the page reporting state 2, so it
                    // becomes a cancel result.
                    gamePayFinishJS(pay.getOrderNum(), 2);
                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Back presses are consumed so the page cannot be closed with the back
                        // key.
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @JavascriptInterface
                public void gamePayFinishJS(String orderId, int state) {
                    BRLogger.d("%s %d", orderId, state);
                    BRUtils.mainThread(new BRUtils.Worker() {
                        @Override
                        protected void onRunning() throws Throwable {
                            // In the query-based setup the result is not reported here; the
                            // dismissal below runs the order query instead.
                            if (!isBaseCode() || hasChannel()) {
                                isPayNotified = true;
                                onPayFinished(state);
                            }
                            payWebView.dismiss();
                        }
                    });
                }

                @JavascriptInterface
                public void hideCloseButtonJS() {
                    BRLogger.d("");
                    BRUtils.mainThread(new BRUtils.Worker() {
                        @Override
                        protected void onRunning() throws Throwable {
                            // Applies to the web view dialog, so it can no longer be cancelled
                            // after the page asks for this.
                            setCancelable(false);
                        }
                    });
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                    // Query-based setup checks the server for the real outcome; otherwise a
                    // dismissal with no earlier report is treated as an error.
                    if (isBaseCode() && !hasChannel()) {
                        onQueryPlatformOrder(pay, true);
                    } else if (!isPayNotified) {
                        onPayFinished(0);
                        isPayNotified = true;
                    }
                }
            }).setCanceledOnTouchOutside(false);
            // Device id and the emulator flag are appended as extra query parameters to the
            // server-supplied URL.
            String url = result.getPaymentUrl();
            if (!TextUtils.isEmpty(dev)){
                url = url + "&dev=" + dev;
            }
            if (BREmulatorCheck.saveIsEmu){
                url = url + "&is_simlator=1";
            }
            Log.i("getPaymentUrl:","" +url);
            payWebView.loadUrl(url);
            payWebView.onShow();
        }
    }

    /**
     * Maps the page's state code: 1 is success, 2 is cancel, and any other value, including 0 from
     * a bare dismissal, is an error.
     */
    private void onPayFinished(int state) {
        if (state == 1) {
            WeltaNiaCore.getChannel().doPayment(WeltaNiaState.success(""), pay);
        } else if (state == 2) {
            WeltaNiaCore.getChannel().doPayment(WeltaNiaState.cancel(""), pay);
        } else {
            WeltaNiaCore.getChannel().doPayment(WeltaNiaState.error(""), pay);
        }
    }

    /**
     * Queries the order on a fresh instance; when grand is true and the order is not confirmed, it
     * reports an error and schedules one more query 60000 ms later with grand false, so there are
     * at most two queries.
     */
    private void onQueryPlatformOrder(WeltaNiaPay pay, boolean grand) {
        new BRUIPayment(pay).onQueryOrder(query -> {
            if (query != null && !TextUtils.isEmpty(query.getFinalOrderNumber())) {
                // The server's final order number replaces the local one whenever it is present,
                // even if the payment is not yet successful.
                pay.setOrderNum(query.getFinalOrderNumber());
            }
            if (query != null && query.isSuccess()) {
                try {
                    // The query result is stored on the pay object before success is reported; if
                    // that fails, the flow falls through to the error branch.
                    Field field = pay.getClass().getDeclaredField("payQuery");
                    field.setAccessible(true);
                    field.set(pay, query);
                    WeltaNiaCore.getChannel().doPayment(WeltaNiaState.success(""), pay);
                    return;
                } catch (Throwable e) {
                    BRLogger.e(e, "Query assignment failed");
                }
            }
            if (grand) {
                WeltaNiaCore.getInstance().onPayEnd(WeltaNiaState.error(""), pay);
                BRUtils.mainThread(new BRUtils.Worker() {
                    @Override
                    protected void onRunning() throws Throwable {
                        onQueryPlatformOrder(pay, false);
                    }
                }, 60000);
            } else {
                WeltaNiaCore.getInstance().onPayEnd(WeltaNiaState.error(""), pay);
            }
        });
    }

    /**
     * Fills unset pay fields from same-named fields declared on the role class, keeping pay's role
     * id, role name and server id, and forcing roleEvent to other.
     */
    private void joinRoleInfoToPay(WeltaNiaRole roleInfo, WeltaNiaPay payInfo) {
        if (BRUtils.isNotEmpty(roleInfo) && BRUtils.isNotEmpty(payInfo)) {
            try {
                for (Field field : BRJson.getAllFields(payInfo.getClass())) {
                    String fieldName = field.getName();
                    if (TextUtils.equals(fieldName, "roleId")) continue;
                    if (TextUtils.equals(fieldName, "roleName")) continue;
                    if (TextUtils.equals(fieldName, "serverId")) continue;
                    field.setAccessible(true);
                    if (TextUtils.equals(fieldName, "roleEvent")) {
                        field.set(payInfo, WeltaNiaRole.Event.other);
                        continue;
                    }
                    Field role_field;
                    try {
                        role_field = roleInfo.getClass().getDeclaredField(fieldName);
                    } catch (Throwable e) {
                        BRLogger.d("Get failed：%s", e.getMessage());
                        continue;
                    }
                    role_field.setAccessible(true);
                    // Enum fields are always taken from the role; other fields are replaced only
                    // when their text form is 0 or 无, which counts as unset.
                    if (field.get(payInfo).getClass().isEnum()) {
                        field.set(payInfo, role_field.get(roleInfo));
                        continue;
                    }
                    // The loop shares one outer catch, so any exception while reading a field,
                    // such as a null value here or above, ends the merge at that field.
                    String value = String.valueOf(field.get(payInfo));
                    if (TextUtils.equals(value, "0") || TextUtils.equals(value, "无")) {
                        field.set(payInfo, role_field.get(roleInfo));
                    }
                }
                BRLogger.d("%s", BRJson.toJson(payInfo));
            } catch (Throwable e) {
                BRLogger.e(e, "Merge failed");
            }
        }
    }

    private void onCreateFailure(Throwable e, String msg) {
        // Cancel reports a cancelled payment; Retry restarts the purchase from the API entry
        // point, which builds a new order.
        BRUIConfirm.error(msg).onNegative(ResourceUtils.getStringIdByName("weltania_cancel_text"), confirm -> {
            WeltaNiaCore.getInstance().onPayEnd(WeltaNiaState.cancel(""), pay);
        }).onPositive(ResourceUtils.getStringIdByName("weltania_retry_text"), confirm -> {
            WeltaNiaApi.getInstance().onPay(pay);
        }).onShow();
    }

    /**
     * Posts the order number to the status endpoint and passes the parsed query to the listener,
     * or null on request failure.
     */
    public void onQueryOrder(BRValueListener<BRPayQuery> listener) {
        BRUtils.httpPost(WeltaNiaData.getPayPhone("/game/check_pay_status"), new BRHashMap()
                .put("orderNumber", pay.getOrderNum()), new BRHttpListener(this) {
            @Override
            protected void onFailure(Throwable e, String msg) {
                listener.onValue(null);
            }

            @Override
            protected void onSuccess(String data) throws Throwable {
                JSONObject response = checkSuccess(data).getData();
                BRPayQuery query = BRJson.toBean(response, new BRPayQuery());
                listener.onValue(query);
            }
        });
    }
}
