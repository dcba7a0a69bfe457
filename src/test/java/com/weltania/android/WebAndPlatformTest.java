/*
 * Drives the login flows that branch away from the plain password form. These are the web pages
 * linked from the login dialog, the captcha page that guards password and automatic login, and
 * authorisation through an installed companion app via a signed broadcast reply. The third-party
 * platform picker is covered too. Views are located by resource-style names through the
 * SdkTestCase helpers awaitDialog, find, type and tap, and each test checks what the test server
 * recorded per endpoint. The private helpers at the bottom install the fake companion package,
 * build its reply intent, and assert that a linked page opens and returns to the form.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.ui.WebContainerDialog;
import com.weltania.android.utils.BRSQLite;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class WebAndPlatformTest extends SdkTestCase {

    @Test
    public void loginFormLinksOpenTheirPagesAndReturnToTheForm() {
        server.addAccount("reader", "pw-reader");
        initSdk();
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brPassword");
        type(login, "brAccount", "reader");
        type(login, "brPassword", "pw-reader");
        // Submitting before the protocol is accepted only shows a toast, and nothing is sent to
        // /login/user.
        tap(login, "brSubmit");
        assertEquals(string("weltania_protocol_notify"), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/login/user"));

        tap(login, "brForgot");
        // Each link hides the form and opens a web dialog with the expected title; closing it
        // brings the form back.
        assertPage(login, "找回密码", "/web/find_password");
        TextView protocol = find(login, "brProtocol");
        // The protocol text holds two clickable spans: the first opens the agreement page and the
        // second the privacy page.
        ClickableSpan[] links = ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class);
        links[0].onClick(protocol);
        assertPage(login, "用户协议", "/web/agreement");
        links[1].onClick(protocol);
        assertPage(login, "隐私政策", "/web/privacy");
        TextView adult = find(login, "brProAdult");
        ((Spanned) adult.getText()).getSpans(0, adult.length(), ClickableSpan.class)[0].onClick(adult);
        assertPage(login, "防沉迷说明", "/web/fcm");

        // Opening and closing the pages keeps what was typed in the form.
        assertEquals("pw-reader", text(login, "brPassword"));
        // Tapping the protocol view accepts the agreement, so the second submit goes through.
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        awaitEvent("login:success");
    }

    @Test
    public void captchaPageGuardsAccountAndAutoLoginWhenInitAsksForIt() {
        // With server.captcha set, init makes the SDK place a captcha page in front of password
        // login.
        server.captcha = true;
        server.addAccount("guarded", "pw-guard");
        initSdk();
        Dialog login = submitLogin("guarded", "pw-guard");
        WebContainerDialog captcha = awaitCaptcha();
        // Backing out of the captcha closes it and leaves the form open, without any login request
        // having been made.
        tap(captcha, "web_container_back");
        assertFalse(captcha.isShowing());
        assertTrue(login.isShowing());
        assertNull(server.lastRequest("/login/user"));

        tap(login, "brSubmit");
        // reg hands the captcha page a ticket, and the login request then carries it as
        // captchaVerifyParam.
        awaitCaptcha().reg("ticket-1");
        awaitEvent("login:success");
        assertEquals("ticket-1", server.lastRequest("/login/user").get("captchaVerifyParam"));

        events.clear();
        // Automatic login with the remembered account also passes through the captcha, with its
        // own ticket.
        WeltaNiaApi.getInstance().onLogin(true);
        awaitCaptcha().reg("ticket-2");
        awaitEvent("login:success");
        assertEquals("ticket-2", server.lastRequest("/login/user").get("captchaVerifyParam"));
        assertEquals("guarded", server.lastRequest("/login/user").get("userName"));
    }

    @Test
    public void gameBoxAppAuthorisesTheLoginThroughItsSignedReply() throws Exception {
        String userId = server.addAccount("boxfan", "pw-box");
        String token = tokenOf("boxfan", "pw-box");
        openLoginWithBox();
        Dialog login = awaitDialog("brPassword");
        // Because the installed package matches server.authBox, the quick-registration button
        // shows the companion's label instead.
        assertEquals("Game Box", text(login, "brRegQuick"));
        tap(login, "brRegQuick");
        assertEquals(string("weltania_protocol_notify"), ShadowToast.getTextOfLatestToast());
        tap(login, "brProtocol");
        tap(login, "brRegQuick");
        // Once the protocol is accepted, the tap hides the form and starts the companion's
        // authorise activity.
        assertFalse(login.isShowing());

        Intent ask = shadowOf(activity()).getNextStartedActivity();
        // The activity name is the companion package plus WeltaNiaAuthorize. The intent names the
        // caller in brReferrer and carries a brAuthFlag that the reply has to echo.
        assertEquals(new ComponentName(BOX, BOX + ".WeltaNiaAuthorize"), ask.getComponent());
        assertEquals(activity().getPackageName(), ask.getStringExtra("brReferrer"));
        // Simulates the companion answering with a broadcast signed over flag, account and token.
        activity().sendBroadcast(reply(ask.getStringExtra("brAuthFlag"), userId, token));
        awaitEvent("login:success");
        // The token from the accepted reply is exchanged at /login/auth.
        assertEquals(token, server.lastRequest("/login/auth").get("userToken"));
    }

    @Test
    public void gameBoxRepliesThatDoNotMatchAreRefusedAndAnAbsentBoxMeansQuickRegistration() throws Exception {
        String userId = server.addAccount("boxfan", "pw-box");
        String token = tokenOf("boxfan", "pw-box");
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brPassword");
        // Without the companion installed, the button is quick registration. It opens a dialog
        // with a generated account starting with br, and no activity is started.
        assertEquals(string("weltania_reg_quick"), text(login, "brRegQuick"));
        tap(login, "brProtocol");
        tap(login, "brRegQuick");
        Dialog quick = awaitDialog("brPassword2");
        assertTrue(text(quick, "brAccount").startsWith("br"));
        assertNull(shadowOf(activity()).getNextStartedActivity());
        quick.cancel();

        openLoginWithBox();
        login = awaitDialog("brPassword");
        tap(login, "brProtocol");
        // Two tampered replies are sent. The first carries a flag other than the one that was
        // sent. The second has the right flag, but its token is swapped after signing, so the
        // signature no longer matches.
        for (int i = 0; i < 2; i++) {
            tap(login, "brRegQuick");
            String flag = shadowOf(activity()).getNextStartedActivity().getStringExtra("brAuthFlag");
            activity().sendBroadcast(i == 0 ? reply("br-guessed", userId, token) : reply(flag, userId, token).putExtra("brUserToken", "stolen"));
            // The broadcast is handled on the main looper, so the looper is idled before the toast
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(string("weltania_auth_invalid"), ShadowToast.getTextOfLatestToast());
            // A rejected reply leaves the form open for another try.
            assertTrue(login.isShowing());
        }
        // Neither rejected reply reaches /login/auth.
        assertNull(server.lastRequest("/login/auth"));
        assertFalse(events.contains("login:success"));
    }

    @Test
    public void platformPickerSignsInThroughTheChannelAndItsAccountLogsInAgainLater() {
        server.platforms.put("wechat", "WeChat");
        server.platforms.put("qq", "QQ");
        initSdk();
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog picker = awaitDialog("brPlatforms");
        // Platforms the server announces at init are listed after the account entry.
        assertEquals(List.of(string("weltania_platforms_account"), "WeChat", "QQ"), choices(picker));
        // Back on the picker opens the exit confirmation; choosing to stay reports exit:cancel and
        // keeps the picker showing.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(awaitDialog("brNegative"), "brPositive");
        awaitEvent("exit:cancel");
        assertTrue(picker.isShowing());

        choose(picker, string("weltania_platforms_account"));
        Dialog login = awaitDialog("brPassword");
        // Reached from the picker, the form's quick button offers platform login instead of
        // registration and leads back to the picker.
        assertEquals(string("weltania_login_quick"), text(login, "brRegQuick"));
        tap(login, "brRegQuick");
        choose(awaitDialog("brPlatforms"), "QQ");
        awaitEvent("login:success");
        assertEquals("yxchannelmain_openid_qq", server.lastRequest("/login/platform").get("openId"));
        // The stored login result carries the same trumpet token as the user object from
        // SdkTestCase.
        assertEquals(WeltaNiaData.getLoginResult().getUser().getTrumpet().getTrumpetToken(), user.getTrumpetToken());

        events.clear();
        // A later automatic login sends the remembered account, now named by the platform's
        // openId, through the ordinary /login/user endpoint.
        WeltaNiaApi.getInstance().onLogin(true);
        choose(awaitDialog("brPlatforms"), string("weltania_platforms_account"));
        awaitEvent("login:success");
        assertEquals("yxchannelmain_openid_qq", server.lastRequest("/login/user").get("userName"));
    }

    @Test
    public void aChannelLoginGoesOnWhenTheOptionalRealNameIsCancelled() {
        server.platforms.put("wechat", "WeChat");
        // Setting bindIdentify to 1 makes a real-name form follow the channel login. Closing that
        // form must not stop the login.
        server.bindIdentify = 1;
        initSdk();
        WeltaNiaApi.getInstance().onLogin(false);
        choose(awaitDialog("brPlatforms"), "WeChat");
        tap(awaitDialog("brIDCode"), "brClose");
        awaitEvent("login:success");
        // The channel account is saved as the most recent account in BRSQLite.
        assertEquals("yxchannelmain_openid_wechat", BRSQLite.lastRecent().account);
    }

    /**
     * Reads the picker rows' labels in display order, casting every row to TextView.
     */
    private static List<String> choices(Dialog picker) {
        ViewGroup items = find(picker, "brPlatforms");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) texts.add(((TextView) items.getChildAt(i)).getText().toString());
        return texts;
    }

    /**
     * Clicks the row whose label equals choice. An unknown label gives index -1, getChildAt
     * returns null, and performClick then throws NullPointerException. Afterwards the main looper
     * is idled so the click's work runs before the method returns.
     */
    private void choose(Dialog picker, String choice) {
        ViewGroup items = find(picker, "brPlatforms");
        items.getChildAt(choices(picker).indexOf(choice)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Package of the fake companion app. It is also the prefix of its authorise activity name and
     * of its reply action.
     */
    private static final String BOX = "com.brgame.store";

    /** Logs in through the form, as the box app's own login would, and returns the token; the form comes back. */
    private String tokenOf(String account, String password) {
        // authBox has to be set before initSdk so that init names the companion package to the
        // SDK.
        server.authBox = BOX;
        initSdk();
        logIn(account, password);
        // Drops this login's events so later awaitEvent calls only see the companion flow.
        events.clear();
        // The token of this real login stands in for the one the companion would hold.
        return WeltaNiaData.getLoginResult().getUser().getUserToken();
    }

    /**
     * Registers a fake installed package with a non-localised label, which the login form then
     * shows on its quick button.
     */
    private void openLoginWithBox() {
        PackageInfo box = new PackageInfo();
        box.packageName = BOX;
        box.applicationInfo = new ApplicationInfo();
        box.applicationInfo.packageName = BOX;
        box.applicationInfo.nonLocalizedLabel = "Game Box";
        shadowOf(activity().getPackageManager()).installPackage(box);
        WeltaNiaApi.getInstance().onLogin(false);
    }

    /**
     * Builds the companion's reply broadcast. The signature is the MD5 of flag, account and token
     * joined by commas. It is written as 32 lowercase hex digits; %032x pads with zeros, so a
     * digest starting with byte 0x0a still yields a leading "0a" that BigInteger alone would lose.
     */
    private Intent reply(String flag, String account, String token) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((flag + "," + account + "," + token).getBytes(StandardCharsets.UTF_8));
        return new Intent("com.brgame.store.AUTH_LOGIN").putExtra("brAuthFlag", flag).putExtra("brAccount", account)
                .putExtra("brUserToken", token).putExtra("brReferrer", activity().getPackageName())
                .putExtra("brSignature", String.format("%032x", new BigInteger(1, md5)));
    }

    /**
     * Asserts that a link hid the form and opened a web dialog with this title. That dialog's
     * WebView has to have loaded the server's base URL plus path, and closing it must bring the
     * form back.
     */
    private void assertPage(Dialog login, String title, String path) {
        Dialog page = awaitDialog("brWebView");
        assertFalse(login.isShowing());
        assertEquals(title, text(page, "brTitle"));
        assertEquals(server.baseUrl() + path, shadowOf((WebView) find(page, "brWebView")).getLastLoadedUrl());
        tap(page, "brClose");
        assertFalse(page.isShowing());
        assertTrue(login.isShowing());
    }
}
