/*
 * Checks the SDK's protocol consent dialog and its init request against a local backend. The tests
 * cover the policy links, agreeing and declining, the splash, area codes, missing parameters, and
 * a network failure followed by a retry. Each test starts from the fresh singletons and backend
 * set up by SdkTestCase. Protocol and init answer asynchronously, so every check waits on the
 * recorded events through awaitEvent or count. Agreement is stored in BRShared, so a second
 * onProtocol within the same test sees the first agreement.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.ui.BRUISplash;
import com.weltania.android.utils.BRShared;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

import standin.SdkBackend;

public class ProtocolInitTest extends SdkTestCase {

    /**
     * Used where a repeated call must add a second or third identical event; a plain contains
     * would already pass after the first one.
     */
    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    /**
     * The app counts as closed only when the activity is finishing and the shadow has also
     * recorded a kill of this process.
     */
    private void assertAppClosed() {
        assertTrue(activity().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void splashType3SplashesOnceAndLetsProtocolAndInitGoOn() {
        // The SDK config is replaced with one holding only SplashType 3 before the protocol
        // starts.
        WeltaNiaData.getInstance().setSdkConfig("{\"SplashType\":3}");
        int[] splashes = {0};
        WeltaNiaApi.getInstance().onProtocol();
        // The channel is set after onProtocol but before the agree tap, so doSplash counts calls
        // from agreement onward. The asserts show exactly one call across both protocol and init.
        com.weltania.android.core.WeltaNiaCore.setChannel(new com.weltania.android.platform.WeltaNiaPlatform() {
            @Override public void doSplash() { splashes[0]++; }
        });
        tap(awaitDialog("brPositive"), "brPositive");
        awaitEvent("protocol:success");
        WeltaNiaApi.getInstance().onInit();
        awaitEvent("init:success");
        assertEquals(1, splashes[0]);
        assertTrue(WeltaNiaData.isSplashShown());
    }

    @Test
    public void protocolShowsPolicyLinksAndAgreeingIsRemembered() {
        WeltaNiaApi.getInstance().onProtocol();
        Dialog protocol = awaitDialog("brPositive");
        // Back leaves the protocol dialog up.
        protocol.onBackPressed();
        assertTrue(protocol.isShowing());

        TextView message = find(protocol, "brMessage");
        Spanned text = (Spanned) message.getText();
        List<String> opened = new ArrayList<>();
        // For each policy string, the clickable span over its first character is clicked and the
        // URL of the started activity is kept. Exactly one span must cover that spot.
        for (String name : new String[]{"weltania_privacy_policy", "weltania_user_agreement"}) {
            int at = text.toString().indexOf(string(name));
            ClickableSpan[] links = text.getSpans(at, at + 1, ClickableSpan.class);
            assertEquals(name, 1, links.length);
            links[0].onClick(message);
            opened.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        }
        String web = WeltaNiaData.getSdkWeb("contract?type=");
        String appId = "&appId=" + WeltaNiaData.getAppId();
        // The privacy policy opens contract type 2 and the user agreement opens type 1, both with
        // the app id appended, in click order.
        assertEquals(List.of(web + "2" + appId, web + "1" + appId), opened);
        assertTrue(web.startsWith(server.baseUrl()));
        // Opening the links does not count as agreement.
        assertFalse(BRShared.getInstance().isAgreeProtocol());

        tap(protocol, "brPositive");
        awaitEvent("protocol:success");
        assertTrue(BRShared.getInstance().isAgreeProtocol());
        assertFalse(protocol.isShowing());

        // Once agreed, onProtocol reports success again without a new dialog: the latest dialog is
        // still the first one, and the app is not closed.
        WeltaNiaApi.getInstance().onProtocol();
        await("second protocol:success", () -> count("protocol:success") == 2);
        assertEquals(protocol, ShadowDialog.getLatestDialog());
        assertFalse(activity().isFinishing());
    }

    @Test
    public void denyingTheProtocolReportsCancelAndExits() {
        WeltaNiaApi.getInstance().onProtocol();
        // Declining reports protocol:cancel and never success, leaves agreement unset, and shuts
        // the app.
        tap(awaitDialog("brNegative"), "brNegative");
        awaitEvent("protocol:cancel");
        assertFalse(BRShared.getInstance().isAgreeProtocol());
        assertFalse(events.contains("protocol:success"));
        assertAppClosed();
    }

    @Test
    public void initPostsInitAndFetchesAreaCodesOutsideChinese() {
        initSdk();
        // The first dialog ever shown is the splash. It is already dismissed by the time init
        // succeeds, and its picture is the portrait splash drawable.
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        assertEquals(BRUISplash.class, splash.getClass());
        assertFalse(splash.isShowing());
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        ImageView picture = (ImageView) root.getChildAt(0);
        assertEquals(activity().getResources().getIdentifier("weltania_splash_port", "drawable", activity().getPackageName()),
                shadowOf(picture.getDrawable()).getCreatedFromResId());
        // The init request carries the package name and the app key.
        assertEquals(activity().getPackageName(), server.lastRequest("/init").get("packageName"));
        assertEquals(WeltaNiaData.getAppKey(), server.lastRequest("/init").get("appKey"));
        // Under the default language, init makes no area-code request. After switching to en, both
        // /init and /language/sms_code carry that language.
        assertNull(server.lastRequest("/language/sms_code"));

        WeltaNiaData.getInstance().setLanguage("en");
        WeltaNiaApi.getInstance().onInit();
        await("second init:success", () -> count("init:success") == 2);
        assertEquals("en", server.lastRequest("/init").get("language"));
        assertEquals("en", server.lastRequest("/language/sms_code").get("language"));
        // After the third init the stored list has five entries: the second has code 852 and the
        // last is BRAreaCode.other().
        WeltaNiaApi.getInstance().onInit();
        await("third init:success", () -> count("init:success") == 3);
        List<BRAreaCode> codes = WeltaNiaData.getAreaCode();
        assertEquals(5, codes.size());
        assertEquals("852", codes.get(1).getCode());
        assertEquals(BRAreaCode.other().getCode(), codes.get(4).getCode());
    }

    @Test
    public void missingAppIdOrKeyShowsAnErrorWhoseButtonClosesTheApp() {
        WeltaNiaApi.getInstance().onProtocol();
        tap(awaitDialog("brPositive"), "brPositive");
        // Emptying the app key after agreement makes init stop before any request is sent and show
        // the params-empty error.
        WeltaNiaData.getInstance().setAppKey("");
        WeltaNiaApi.getInstance().onInit();
        Dialog error = awaitDialog("brPositive");
        assertEquals(string("weltania_params_empty"), text(error, "brMessage"));
        // Back does not dismiss the error; only its button closes the app.
        error.onBackPressed();
        assertTrue(error.isShowing());
        assertNull(server.lastRequest("/init"));
        assertFalse(events.contains("init:success"));
        tap(error, "brPositive");
        assertAppClosed();
    }

    @Test
    public void failedInitOffersANetworkCheckAndRetries() throws Exception {
        // The port is kept so a backend can be started again on the same address once the failure
        // has been shown.
        int port = server.port();
        server.stop();
        WeltaNiaApi.getInstance().onProtocol();
        tap(awaitDialog("brPositive"), "brPositive");
        WeltaNiaApi.getInstance().onInit();
        // With nothing listening, init shows an error dialog whose negative button opens the
        // network check.
        Dialog error = awaitDialog("brNegative");
        assertEquals(string("weltania_error_text"), text(error, "brTitle"));

        tap(error, "brNegative");
        Dialog check = awaitDialog("brPositive");
        assertEquals(string("weltania_checknet_title"), text(check, "brTitle"));
        String service = "服务测试：";
        // Three occurrences of the service label split the message into four pieces. The wait also
        // requires that the text not end on a bare label, so every service line has its result.
        await("network check results", () -> text(check, "brMessage").split(service).length == 4
                && !text(check, "brMessage").trim().endsWith(service));
        assertTrue(text(check, "brMessage").startsWith("网络连接：2G"));
        tap(check, "brPositive");
        assertFalse(check.isShowing());

        // Restarting the backend on the old port lets the retry succeed. Once the check closes,
        // the init error is offered again, and its positive button retries.
        server = new SdkBackend(port).start();
        Dialog again = awaitDialog("brPositive");
        assertEquals(string("weltania_error_text"), text(again, "brTitle"));
        tap(again, "brPositive");
        awaitEvent("init:success");
        // The failure never reached the game as init:error; the retry ended in success.
        assertFalse(events.contains("init:error"));
    }
}
