/*
 * Checks the pay flow from onPay to a pay:success, pay:error or pay:cancel event. A pay bean is
 * built from lenient JSON by BRJson.toBean, and the SDK creates the order through /game/init.
 * Depending on server.payType, it then finishes without a page, goes through billing, or opens the
 * payment WebView. pageSays plays the page's part by calling gamePayFinishJS on the appAndroidJS
 * bridge. Without a channel the SDK then confirms through /game/check_pay_status; with a channel
 * it reports the page's state directly.
 */
package com.weltania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.data.BRPayQuery;
import com.weltania.android.platform.WeltaNiaPlatform;
import com.weltania.android.utils.BRJson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class PaymentTest extends SdkTestCase {

    private static WeltaNiaPay pay(String json) throws Exception {
        return BRJson.toBean(new JSONObject(json), new WeltaNiaPay());
    }

    /**
     * Registers, initialises and logs in, which is the state every test but the first needs before
     * onPay.
     */
    private void loggedIn() {
        server.addAccount("hero01", "secret1");
        initSdk();
        logIn("hero01", "secret1");
    }

    /**
     * The server records the order before the page opens, so the order is awaited first. The title
     * then confirms this is the payment page.
     */
    private Dialog awaitPaymentPage() {
        await("payment page", () -> server.orders().size() > 0);
        Dialog page = awaitDialog("brWebView");
        assertEquals(string("weltania_payment_title"), text(page, "brTitle"));
        return page;
    }

    /** The page's appAndroidJS.gamePayFinishJS(order, state), as the payment page calls it. */
    private static void pageSays(Dialog page, String order, int state) throws Exception {
        Object bridge = shadowOf((WebView) find(page, "brWebView")).getJavascriptInterface("appAndroidJS");
        java.lang.reflect.Method finish = bridge.getClass().getMethod("gamePayFinishJS", String.class, int.class);
        finish.setAccessible(true);
        finish.invoke(bridge, order, state);
    }

    @Test
    public void webPaymentIsConfirmedByTheOrderQuery() throws Exception {
        server.addAccount("hero01", "secret1");
        initSdk();
        WeltaNiaPay pay = pay("{productName:'60 gems', productId:'gems60', productPrice:'600', extInfo:'cp-1',"
                + " roleId:'r-77', roleName:'Aria', serverId:'s3'}");
        WeltaNiaApi.getInstance().onPay(pay);
        // Before login, onPay only shows a toast and never reaches /game/init.
        await("not logged in", () -> string("weltania_not_login").equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.orders().isEmpty());

        logIn("hero01", "secret1");
        WeltaNiaApi.getInstance().onPay(pay);
        Dialog page = awaitPaymentPage();
        Map<String, String> order = server.lastRequest("/game/init");
        assertEquals("600", order.get("orderMoneyFen"));
        assertEquals("60 gems", order.get("product"));
        assertEquals("gems60", order.get("productId"));
        assertEquals("cp-1", order.get("extInfo"));
        assertEquals("r-77", order.get("roleId"));
        String orderNum = server.orders().get(0);
        // The order number the server issued is written back into the same pay object, and the
        // page loads /web/pay with that number.
        assertEquals(orderNum, pay.getOrderNum());
        assertTrue(shadowOf((WebView) find(page, "brWebView")).getLastLoadedUrl().contains("/web/pay?order=" + orderNum));

        // The order is marked paid before the page reports state 1, because the SDK's order query
        // decides success. The query's result is kept in the pay's private payQuery field.
        server.markPaid(orderNum);
        pageSays(page, orderNum, 1);
        awaitEvent("pay:success");
        assertFalse(page.isShowing());
        assertEquals(orderNum, server.lastRequest("/game/check_pay_status").get("orderNumber"));
        Field query = WeltaNiaPay.class.getDeclaredField("payQuery");
        query.setAccessible(true);
        assertTrue(((BRPayQuery) query.get(pay)).isSuccess());
    }

    @Test
    public void orderNumberAndCurrentRoleAreMergedIntoThePay() throws Exception {
        loggedIn();
        // SessionTest.role builds the role. After role:success it becomes the current role that
        // onPay merges from.
        WeltaNiaApi.getInstance().onUpRole(SessionTest.role("{roleId:'r-77', roleName:'Aria', roleLevel:'35',"
                + " vipLevel:'2', serverId:'s3', serverName:'Dawn', partyName:'Owls', gender:'female', roleEvent:'upgrade'}"));
        awaitEvent("role:success");
        server.payType = 1;
        WeltaNiaPay pay = pay("{productName:'60 gems', productId:'gems60', productPrice:'600', roleId:'r-80',"
                + " vipLevel:'5', roleEvent:'login'}");
        WeltaNiaApi.getInstance().onPay(pay);
        awaitEvent("pay:success");
        assertEquals(server.orders().get(0), pay.getOrderNum());
        assertEquals("600", pay.getProductPrice());
        // Fields the pay leaves empty come from the current role (35, Dawn, Owls, female). Fields
        // the pay sets, vipLevel 5 and roleId r-80, are kept. serverId, role name and roleEvent
        // get defaults instead of the role's values: serverId becomes 0, and roleEvent becomes
        // other although the pay gave login.
        assertEquals("0", server.lastRequest("/game/init").get("serverId"));
        assertEquals("35", pay.getRoleLevel());
        assertEquals("Dawn", pay.getServerName());
        assertEquals("Owls", pay.getPartyName());
        assertEquals(WeltaNiaRole.Gender.female, pay.getGender());
        assertEquals("5", pay.getVipLevel());
        assertEquals("r-80", pay.getRoleId());
        assertEquals("无", pay.getRoleName());
        assertEquals("0", pay.getServerId());
        assertEquals(WeltaNiaRole.Event.other, pay.getRoleEvent());
    }

    @Test
    public void billingAnswersAndUnpaidWebOrderAreReported() throws Exception {
        loggedIn();
        server.payType = 2;
        WeltaNiaApi.getInstance().onPay(pay("{productName:'60 gems', productId:'gems60', productPrice:'600'}"));
        // With payType 2 and billing unpaid, the order is still created but reported as pay:error.
        awaitEvent("pay:error");
        assertEquals(1, server.orders().size());
        standin.PlayBilling.setPaid(true);
        try {
            WeltaNiaApi.getInstance().onPay(pay("{productName:'60 gems', productId:'gems60', productPrice:'600'}"));
            awaitEvent("pay:success");
        } finally {
            // The billing paid flag is reset in finally, so a failed assertion cannot leave it set
            // for later tests.
            standin.PlayBilling.setPaid(false);
        }

        // Events are cleared so the pay:error awaited below can only come from the third order.
        events.clear();
        server.payType = 0;
        WeltaNiaApi.getInstance().onPay(pay("{productName:'pass', productId:'pass30', productPrice:'3000'}"));
        await("third order", () -> server.orders().size() == 3);
        Dialog page = awaitDialog("brWebView");
        // Closing the page before paying makes the SDK query the order. Because it is unpaid, the
        // SDK reports pay:error, not pay:cancel.
        tap(page, "brClose");
        awaitEvent("pay:error");
        assertEquals(server.orders().get(2), server.lastRequest("/game/check_pay_status").get("orderNumber"));
        assertFalse(events.contains("pay:cancel"));
    }

    @Test
    public void refusedOrderOffersRetryThenCancel() throws Exception {
        loggedIn();
        // The server refuses the amount 6.00, and its message is shown with a retry button. Retry
        // resends the same amount and gets a new refusal dialog.
        WeltaNiaApi.getInstance().onPay(pay("{productName:'60 gems', productId:'gems60', productPrice:'6.00'}"));
        Dialog refused = awaitDialog("brNegative");
        assertEquals("Invalid amount", text(refused, "brMessage"));
        assertEquals(string("weltania_retry_text"), text(refused, "brPositive"));
        tap(refused, "brPositive");
        Dialog again = awaitDialog("brNegative");
        assertNotSame(refused, again);
        assertEquals("6.00", server.lastRequest("/game/init").get("orderMoneyFen"));
        // The negative button gives up, which yields pay:cancel with no order recorded.
        tap(again, "brNegative");
        awaitEvent("pay:cancel");
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void withAChannelThePageAnswerIsReported() throws Exception {
        loggedIn();
        // An empty WeltaNiaPlatform subclass is enough to set a channel. With one, the page's
        // state is reported as given, 2 as pay:cancel and 1 as pay:success, and the order is never
        // queried.
        WeltaNiaCore.setChannel(new WeltaNiaPlatform() {});
        WeltaNiaApi.getInstance().onPay(pay("{productName:'60 gems', productId:'gems60', productPrice:'600'}"));
        Dialog page = awaitPaymentPage();
        pageSays(page, server.orders().get(0), 2);
        awaitEvent("pay:cancel");
        assertFalse(page.isShowing());

        WeltaNiaApi.getInstance().onPay(pay("{productName:'pass', productId:'pass30', productPrice:'3000'}"));
        await("second order", () -> server.orders().size() == 2);
        pageSays(awaitDialog("brWebView"), server.orders().get(1), 1);
        awaitEvent("pay:success");
        assertNull(server.lastRequest("/game/check_pay_status"));
    }
}
