/*
 * Robolectric tests, built on SdkTestCase and its server, user and events fields, of the forms
 * that follow a login: the real-name form, the phone binding form and the sub-account list. Each
 * test sets a server switch before logging in to choose the follow-up form. It then types and taps
 * by view id name, and waits on toasts, dialog state, recorded requests and events. Going by these
 * tests, a bindIdentify or bindPhone value of 1 lets the form be closed, and 2 makes it mandatory.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountFormsTest extends SdkTestCase {

    @Test
    public void realNameFormWantsANameAndAValidIdBeforeTheLoginIsReported() {
        server.bindIdentify = 1;
        Dialog login = login("realname", "pw-real");
        Dialog form = awaitDialog("brIDCode");
        // The login dialog is hidden while the follow-up form is up, and the login event waits
        // until the form is done.
        assertFalse(login.isShowing());
        type(form, "brIDCode", "110101199001011234");
        // A valid ID with no name is refused with the name toast.
        tap(form, "brSubmit");
        assertEquals(string("weltania_identify_name"), ShadowToast.getTextOfLatestToast());
        type(form, "brFullName", "张三");
        // A 14-digit ID is refused asynchronously with the "Invalid ID number" toast while the
        // form stays open.
        type(form, "brIDCode", "11010119900101");
        tap(form, "brSubmit");
        await("refused id", () -> "Invalid ID number".equals(ShadowToast.getTextOfLatestToast()) && form.isShowing());
        type(form, "brIDCode", "110101199001011234");
        tap(form, "brSubmit");
        awaitEvent("login:success");
        // These are the field names in the identify_set request: realName and identify.
        assertEquals("张三", server.lastRequest("/info/identify_set").get("realName"));
        assertEquals("110101199001011234", server.lastRequest("/info/identify_set").get("identify"));
    }

    @Test
    public void phoneBindingFormSendsACodeThenBindsThePhone() {
        server.bindPhone = 1;
        login("phoneless", "pw-phone");
        Dialog form = awaitDialog("brSafety");
        // Asking for a code with no phone typed only shows a toast.
        tap(form, "brRequest");
        assertEquals(string("weltania_input_phone"), ShadowToast.getTextOfLatestToast());
        type(form, "brAccount", "13800000001");
        tap(form, "brRequest");
        // The request button turns disabled once the code is sent.
        await("code sent", () -> form.isShowing() && !find(form, "brRequest").isEnabled());
        // Half a second on the main looper lets the toast show and the countdown label appear; it
        // reads 60 or 59 depending on whether a tick has run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(events.contains("login:success"));
        assertEquals("Verification code sent", ShadowToast.getTextOfLatestToast());
        assertTrue(text(form, "brRequest").matches("(60|59)秒后重新获取"));
        // codeFor gives the code the server issued for that number.
        type(form, "brSafety", server.codeFor("13800000001"));
        tap(form, "brSubmit");
        awaitEvent("login:success");
        assertFalse(form.isShowing());
        assertEquals("13800000001", server.lastRequest("/info/phone_bind/auth_code").get("phone"));
    }

    @Test
    public void aCancelledOptionalRealNameReturnsToTheFormAndAMandatoryOneCannotBeClosed() {
        server.bindIdentify = 1;
        Dialog login = login("realname", "pw-real");
        // Closing an optional real-name form returns to the login dialog and sends no identify_set
        // request.
        tap(awaitDialog("brIDCode"), "brClose");
        await("form again", login::isShowing);
        assertNull(server.lastRequest("/info/identify_set"));
        // The value 2 applies to the next submit of the same login dialog, which now leads to a
        // form that cannot be closed.
        server.bindIdentify = 2;
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        assertCannotClose(awaitDialog("brIDCode"));
        assertFalse(events.contains("login:success"));
    }

    @Test
    public void phoneBindingRetriesAfterAWrongCodeCanBeSkippedUnlessForced() {
        server.bindPhone = 1;
        login("phoneless", "pw-phone");
        Dialog form = awaitDialog("brSafety");
        type(form, "brAccount", "13800000002");
        tap(form, "brSubmit");
        // Submitting with a phone but no code shows the code toast.
        assertEquals(string("weltania_safety_code"), ShadowToast.getTextOfLatestToast());
        type(form, "brSafety", "000000");
        tap(form, "brSubmit");
        await("refused code", () -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()) && form.isShowing());
        assertFalse(events.contains("login:success"));
        // Closing the optional phone form after a wrong code still completes the login.
        tap(form, "brClose");
        awaitEvent("login:success");

        server.bindPhone = 2;
        // onLogin(false) reopens the password login dialog for a second round with the mandatory
        // setting.
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brPassword");
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        assertCannotClose(awaitDialog("brSafety"));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void subAccountsCanBeListedAddedRenamedAndEntered() {
        server.showTrumpets = true;
        login("many", "pw-many");
        Dialog list = awaitDialog("brTrumpets");
        await("list", () -> rows(list).getChildCount() == 1);
        // The list starts with one sub-account named after the account.
        assertEquals("many", text(list, "brAccount"));
        assertEquals("many", rowText(list, 0, "brTptName"));

        tap(list, "brSubjoin");
        // "no way!" is refused locally, while "小号2" below is accepted.
        type(list, "brTrumpet", "no way!");
        tap(list, "brSubmit");
        assertEquals(string("weltania_trumpet_valid"), ShadowToast.getTextOfLatestToast());
        type(list, "brTrumpet", "小号2");
        tap(list, "brSubmit");
        // A new sub-account is put in at row 0, which pushes the first one down to row 1.
        await("added", () -> rows(list).getChildCount() == 2 && "小号2".equals(rowText(list, 0, "brTptName")));

        // Renaming opens the row's editor, sets the text directly, then submits.
        tapRow(list, 1, "brTptWrite");
        ((TextView) row(list, 1, "brTptInput")).setText("Main1");
        tapRow(list, 1, "brTptSubmit");
        await("renamed", () -> "Main1".equals(rowText(list, 1, "brTptName")));
        assertEquals("Main1", server.lastRequest("/trumpet/set_remark").get("remark"));

        tapRow(list, 1, "brTptEnter");
        awaitEvent("login:success");
        // Entering row 1 logs in as the sub-account that was just renamed, and its token is also
        // available through WeltaNiaData.
        assertEquals(server.lastRequest("/trumpet/set_remark").get("mTrumpetToken"), user.getTrumpetToken());
        assertEquals(user.getTrumpetToken(), WeltaNiaData.getTrumpetToken());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void theFirstSubAccountIsEnteredAfterTheCountdownUnlessThePlayerActs() {
        server.showTrumpets = true;
        Dialog login = login("many", "pw-many");
        Dialog list = awaitDialog("brTrumpets");
        await("list", () -> rows(list).getChildCount() == 1);
        // Row 0 shows an auto-entry countdown before the test does anything.
        assertEquals(View.VISIBLE, row(list, 0, "brTptDelay").getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Opening the editor swaps the countdown for the editor, and a failed rename leaves it
        // that way.
        tapRow(list, 0, "brTptWrite");
        ((TextView) row(list, 0, "brTptInput")).setText("bad name");
        tapRow(list, 0, "brTptSubmit");
        assertEquals(string("weltania_trumpet_valid"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(list, 0, "brTptEditor").getVisibility());
        assertEquals(View.GONE, row(list, 0, "brTptDelay").getVisibility());
        // With the countdown stopped, 20 s pass without any check or rename request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(server.lastRequest("/trumpet/set_remark"));
        assertNull(server.lastRequest("/trumpet/check"));
        tap(list, "brSubjoin");
        type(list, "brTrumpet", "小号2");
        tap(list, "brSubmit");
        await("added", () -> rows(list).getChildCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull("the countdown starts afresh", server.lastRequest("/trumpet/check"));

        // brSwitch goes back to the still-open login dialog and reports no login.
        tap(list, "brSwitch");
        assertTrue(login.isShowing());
        assertFalse(events.contains("login:success"));
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        Dialog again = awaitDialog("brTrumpets");
        await("list", () -> rows(again).getChildCount() == 2);
        // Left alone this time, the countdown enters the first sub-account within 16 s through
        // /trumpet/check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        awaitEvent("login:success");
        assertEquals(user.getTrumpetToken(), server.lastRequest("/trumpet/check").get("mTrumpetToken"));
    }

    @Test
    public void anEmptySubAccountListShowsTheFirstOneAdded() {
        server.showTrumpets = true;
        // The list is cleared between adding the account and logging in, which is why the login
        // helper is not used here.
        server.addAccount("lone", "pw-lone");
        server.clearTrumpets("lone");
        initSdk();
        submitLogin("lone", "pw-lone");
        Dialog list = awaitDialog("brTrumpets");
        await("empty", () -> string("weltania_trumpets_empty").equals(text(list, "brLoading")));
        tap(list, "brSubjoin");
        type(list, "brTrumpet", "小号1");
        tap(list, "brSubmit");
        await("added", () -> rows(list).getAdapter().getCount() == 1);
        // The first addition hides the empty-state label and shows the list.
        assertEquals(View.VISIBLE, rows(list).getVisibility());
        assertEquals(View.GONE, find(list, "brLoading").getVisibility());
    }

    /**
     * A mandatory form hides its close button and ignores back.
     */
    private static void assertCannotClose(Dialog form) {
        assertEquals(View.GONE, find(form, "brClose").getVisibility());
        form.onBackPressed();
        assertTrue(form.isShowing());
    }

    /**
     * Registers the account, starts the SDK and submits the login form, then returns the login
     * dialog.
     */
    private Dialog login(String account, String password) {
        server.addAccount(account, password);
        initSdk();
        return submitLogin(account, password);
    }

    private static ListView rows(Dialog list) {
        return find(list, "brTrumpets");
    }

    private static View row(Dialog list, int index, String name) {
        // getChildAt returns null for a row index that is not laid out, so index must name a
        // visible row.
        View row = rows(list).getChildAt(index);
        return row.findViewById(row.getResources().getIdentifier(name, "id", row.getContext().getPackageName()));
    }

    private static String rowText(Dialog list, int index, String name) {
        return String.valueOf(((TextView) row(list, index, name)).getText());
    }

    private void tapRow(Dialog list, int index, String name) {
        row(list, index, name).performClick();
        // Drains the main looper so the work the click posted finishes before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
