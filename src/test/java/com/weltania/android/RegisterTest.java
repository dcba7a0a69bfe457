/*
 * Exercises the three registration forms reached from the login dialog: account, quick and phone.
 * Each ends in a successful login that BRSQLite stores as the most recent account. openRegister
 * runs init, opens the login, ticks its protocol box, taps one registration button and waits for a
 * view of the new form. Refusals are checked through the newest toast, and the backend's last
 * request shows what the form sent.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.brplug.brgame.BRNative;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.utils.BRSQLite;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class RegisterTest extends SdkTestCase {

    /**
     * viewName must be a view the login dialog lacks; otherwise the wait would return the login
     * itself.
     */
    private Dialog openRegister(String button, String viewName) {
        initSdk();
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brRegQuick");
        tap(login, "brProtocol");
        tap(login, button);
        return awaitDialog(viewName);
    }

    /**
     * Only the newest toast is compared, so if nothing newer appears, an older toast with the same
     * text also satisfies the wait.
     */
    private void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountRegistrationRefusesMismatchedPasswordsThenLogsInPastTheCaptcha() {
        server.captcha = true;
        Dialog register = openRegister("brRegAccount", "brPassword2");
        // The register form has its own protocol box, which must be ticked separately.
        tap(register, "brProtocol");
        type(register, "brAccount", "carol");
        type(register, "brPassword", "pass123");
        type(register, "brPassword2", "pass124");
        tap(register, "brRegister");
        // Mismatched passwords are refused on the device with a toast, before any request.
        assertEquals(string("weltania_password_diff"), ShadowToast.getTextOfLatestToast());
        type(register, "brPassword2", "pass123");
        tap(register, "brRegister");
        // With captcha on, submitting opens the captcha page; backing out of it keeps the form
        // open without registering.
        tap(awaitCaptcha(), "web_container_back");
        assertTrue(register.isShowing());
        tap(register, "brRegister");
        // The ticket passed through the captcha's reg is forwarded as captchaVerifyParam, and
        // registration then logs in.
        awaitCaptcha().reg("ticket-3");
        awaitEvent("login:success");
        assertEquals("ticket-3", server.lastRequest("/reg/user_name").get("captchaVerifyParam"));
        assertEquals("pass123", server.lastRequest("/reg/user_name").get("userTemp"));
        assertEquals("carol", BRSQLite.lastRecent().account);
    }

    @Test
    public void quickRegistrationGeneratesTheAccountAndLogsIn() {
        Dialog register = openRegister("brRegQuick", "brPassword2");
        String account = text(register, "brAccount");
        String password = text(register, "brPassword");
        // Quick registration fills in an account made of br plus six lowercase letters or digits,
        // and puts the same generated password in both fields.
        assertTrue(account.matches("br[a-z0-9]{6}"));
        assertEquals(password, text(register, "brPassword2"));
        tap(register, "brRegister");
        // Without the box ticked, submitting only shows the protocol reminder toast.
        assertEquals(string("weltania_protocol_notify"), ShadowToast.getTextOfLatestToast());
        tap(register, "brProtocol");
        tap(register, "brRegister");
        awaitEvent("login:success");
        assertEquals(account, server.lastRequest("/reg/user_name").get("userName"));
        // The stored password is compared after passing through BRNative.d.
        assertEquals(password, BRNative.d(BRSQLite.lastRecent().password));
    }

    @Test
    public void phoneRegistrationCountsDownTheCodeRequestAndRefusesACodeSentToAnotherPhone() {
        Dialog register = openRegister("brRegPhone", "brSafety");
        tap(register, "brProtocol");
        type(register, "brAccount", "13800000000");
        tap(register, "brRequest");
        awaitToast("Verification code sent");
        // After a code is requested, the button is disabled and shows the countdown. Both 60 and
        // 59 are accepted because a second may tick before the check.
        assertFalse(find(register, "brRequest").isEnabled());
        assertTrue(List.of(string60(60), string60(59)).contains(text(register, "brRequest")));
        type(register, "brSafety", server.codeFor("13800000000"));
        // A code issued for one number is refused once the form's number is changed to another.
        type(register, "brAccount", "13800000001");
        type(register, "brPassword", "pass123");
        tap(register, "brRegister");
        awaitToast("Wrong verification code");
        // Restoring the original number makes the same code valid.
        type(register, "brAccount", "13800000000");
        tap(register, "brRegister");
        awaitEvent("login:success");
        assertEquals("13800000000", BRSQLite.lastRecent().account);
        assertEquals("pass123", BRNative.d(BRSQLite.lastRecent().password));
    }

    /**
     * Builds the resend-code text for a given number of seconds, for comparison with the countdown
     * button.
     */
    private String string60(int seconds) {
        return activity().getString(activity().getResources().getIdentifier("weltania_resend_code", "string", activity().getPackageName()), seconds);
    }
}
