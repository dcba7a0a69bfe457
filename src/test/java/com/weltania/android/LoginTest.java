/*
 * Covers login through the account form and through auto login, the area-code picker, and the
 * saved-account store. Tests set server flags and accounts, then step through each dialog in the
 * login chain: form checks, the real-name and brSafety steps, the brTrumpets list, the bulletin
 * and the cover. Helpers type into and submit the form, wait for toasts, and read ListView rows by
 * child index and resource id. listIn finds the drop-down of saved accounts inside the form's view
 * tree. BRSQLite keeps saved accounts, whose passwords go in through BRNative.e and come back out
 * through BRNative.d.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brplug.brgame.BRNative;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.utils.BRSQLite;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class LoginTest extends SdkTestCase {

    private void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void submit(Dialog login, String account, String password) {
        type(login, "brAccount", account);
        type(login, "brPassword", password);
        tap(login, "brSubmit");
    }

    /**
     * Waits until the list has created row number index, since rows appear only after layout. With
     * a null name it returns the row itself; otherwise it returns the child whose id is looked up
     * by name in the app's resources.
     */
    private View row(ListView list, int index, String name) {
        await("row " + index, () -> list.getChildCount() > index);
        View row = list.getChildAt(index);
        return name == null ? row : row.findViewById(activity().getResources().getIdentifier(name, "id", activity().getPackageName()));
    }

    /**
     * Searches depth-first, children in order, and returns the first ListView found, or null when
     * the tree has none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Goes through row() so each row is awaited, and collects the brAccount text of every row in
     * list order.
     */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(String.valueOf(((TextView) row(list, i, "brAccount")).getText()));
        return names;
    }

    @Test
    public void accountLoginChecksTheFormThenRunsRealNamePhoneSubAccountBulletinAndCover() {
        server.addAccount("alice", "secret1");
        server.bindIdentify = 1;
        server.bindPhone = 1;
        server.showTrumpets = true;
        server.notices.add("n1");
        server.showCover = true;
        initSdk();
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brRegQuick");
        submit(login, "alice", "secret1");
        // The first submit is refused before any field is checked, because the protocol box is not
        // ticked yet.
        assertEquals(string("weltania_protocol_notify"), ShadowToast.getTextOfLatestToast());
        tap(login, "brProtocol");
        // With the protocol ticked, an empty account and then an empty password are each refused
        // locally, so the server has had no login request yet.
        submit(login, "", "secret1");
        assertEquals(string("weltania_account_hint"), ShadowToast.getTextOfLatestToast());
        submit(login, "alice", "");
        assertEquals(string("weltania_password_hint"), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/login/user"));
        // A wrong password does reach the server, whose message is toasted, and nothing is saved
        // locally.
        submit(login, "alice", "wrong");
        awaitToast("Wrong password");
        assertNull(BRSQLite.lastRecent());
        submit(login, "alice", "secret1");

        // With bindIdentify and bindPhone set, a correct login is followed by the identity dialog
        // and then the brSafety dialog. The name typed here is what /info/identify_set receives.
        Dialog identify = awaitDialog("brIDCode");
        type(identify, "brFullName", "Alice Li");
        type(identify, "brIDCode", "110101199001011234");
        tap(identify, "brSubmit");
        tap(awaitDialog("brSafety"), "brClose");
        assertEquals("Alice Li", server.lastRequest("/info/identify_set").get("realName"));
        Dialog trumpets = awaitDialog("brTrumpets");
        // Entering the first row of the brTrumpets list completes the login. The token the server
        // checked is the one kept on the user.
        row(find(trumpets, "brTrumpets"), 0, "brTptEnter").performClick();
        awaitEvent("login:success");
        assertEquals(server.lastRequest("/trumpet/check").get("mTrumpetToken"), user.getTrumpetToken());
        // The saved password round-trips through BRNative.d back to secret1.
        assertEquals("secret1", BRNative.d(BRSQLite.lastRecent().password));
        // The bulletin is closed first, and only then does the cover appear.
        tap(awaitDialog("brViewPage"), "brClose");
        awaitDialog("brCover");
    }

    @Test
    public void autoLoginFallsBackToTheFormWhenRefusedAndOtherwiseHoldsTheBannerThreeSeconds() {
        // addAccount's return value is the key the account is saved under in BRSQLite.
        String alice = server.addAccount("alice", "secret1");
        initSdk();
        // The saved password is wrong, so auto login fails and falls back to the form, prefilled
        // with the saved account.
        BRSQLite.save(alice, "alice", BRNative.e("stale"));
        WeltaNiaApi.getInstance().onLogin(true);
        awaitToast("Wrong password");
        Dialog login = awaitDialog("brRegQuick");
        assertEquals("alice", text(login, "brAccount"));
        tap(login, "brProtocol");
        // Only the password is retyped, because the account field already holds alice.
        type(login, "brPassword", "secret1");
        tap(login, "brSubmit");
        awaitEvent("login:success");
        // Cleared so the awaitEvent below can only be satisfied by the second login.
        events.clear();

        // The second auto login uses the password saved after the form login. The brSwitch banner
        // stays up at least 3000 ms of uptime before login succeeds.
        long start = SystemClock.uptimeMillis();
        WeltaNiaApi.getInstance().onLogin(true);
        Dialog banner = awaitDialog("brSwitch");
        assertEquals("alice", text(banner, "brAccount"));
        awaitEvent("login:success");
        assertTrue(SystemClock.uptimeMillis() - start >= 3000);
        assertEquals("secret1", server.lastRequest("/login/user").get("userTemp"));
    }

    @Test
    public void switchAccountOpensTheFormWhoseDropDownPicksAndDeletesSavedAccounts() {
        String bob = server.addAccount("bob", "secret2");
        String alice = server.addAccount("alice", "secret1");
        initSdk();
        BRSQLite.save(bob, "bob", BRNative.e("secret2"));
        BRSQLite.save(alice, "alice", BRNative.e("secret1"));
        synchronized (server) { // the stand-in answers once released, so the switch cancels the auto login in flight
            WeltaNiaApi.getInstance().onLogin(true);
            // Tapping brSwitch on the banner before the login answers cancels it. That leaves a
            // Canceled toast and opens the form with the account saved last.
            tap(awaitDialog("brSwitch"), "brSwitch");
        }
        awaitToast("Canceled");
        Dialog login = awaitDialog("brRecord");
        assertEquals("alice", text(login, "brAccount"));
        // brRecord opens the drop-down of saved accounts, and alice, saved last, is listed first.
        tap(login, "brRecord");
        ListView records = listIn(login.getWindow().getDecorView());
        assertEquals(List.of("alice", "bob"), names(records));
        // Picking bob's row fills both fields, the account and his decoded password.
        row(records, 1, "brAccount").performClick();
        assertEquals("bob", text(login, "brAccount"));
        assertEquals("secret2", text(login, "brPassword"));
        tap(login, "brRecord");
        // Deleting row 0 removes alice, and the list refreshes to a single row.
        row(records, 0, "brDelete").performClick();
        await("alice deleted", () -> records.getChildCount() == 1);
        assertEquals(List.of("bob"), names(records));
        // The drop-down is closed again, and bob is submitted as selected.
        tap(login, "brRecord");
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        awaitEvent("login:success");
        assertEquals("bob", server.lastRequest("/login/user").get("userName"));
    }

    @Test
    public void areaCodePickerFiltersAndPutsThePickedCodeBeforeTheAccount() {
        // Accepting the protocol and then initialising in English makes init fetch the area codes
        // from /language/sms_code.
        WeltaNiaApi.getInstance().onProtocol();
        tap(awaitDialog("brPositive"), "brPositive");
        awaitEvent("protocol:success");
        WeltaNiaData.getInstance().setLanguage("en");
        WeltaNiaApi.getInstance().onInit();
        awaitEvent("init:success");
        assertNotNull(server.lastRequest("/language/sms_code"));
        server.addAccount("85261234567", "secret1");
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brRegQuick");
        // Typing a plus sign into the account field opens the area-code picker.
        type(login, "brAccount", "+");
        Dialog picker = awaitDialog("brKeyword");
        ListView codes = find(picker, "brAreaCode");
        // The other entry stays in every result. xyz matches nothing and still leaves 1 row, and
        // Hong leaves Hong Kong plus other.
        await("all codes", () -> codes.getCount() == 5);
        type(picker, "brKeyword", "xyz");
        await("only other", () -> codes.getCount() == 1);
        type(picker, "brKeyword", "Hong");
        await("hong kong and other", () -> codes.getCount() == 2);
        assertEquals("+852", String.valueOf(((TextView) row(codes, 0, "brCode")).getText()));
        // Picking a row closes the picker and writes +852 into the account field. The digits typed
        // after it complete the user name, which reaches the server without the plus, as
        // 85261234567.
        row(codes, 0, null).performClick();
        await("login back", () -> !picker.isShowing());
        assertEquals("+852", text(login, "brAccount"));
        type(login, "brAccount", text(login, "brAccount") + "61234567");
        type(login, "brPassword", "secret1");
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        awaitEvent("login:success");
        assertEquals("85261234567", server.lastRequest("/login/user").get("userName"));
    }

    @Test
    public void areaCodeSearchesLowercaseNamesAndCodesAndPrintsThePlusCode() throws Exception {
        WeltaNiaApi.getInstance().onProtocol();
        // org.json's lenient parser accepts the unquoted keys and single-quoted values used here.
        WeltaNiaData.getInstance().setAreaCode(new JSONArray("[{name:'Hong Kong',code:'852'},{name:'Singapore',code:'65'}]"));
        BRAreaCode hongKong = WeltaNiaData.getAreaCode().get(0);
        // isSearch matches the query against the lowercase name and against the code. kong matches
        // Hong Kong, 85 matches 852, and 65 does not match it.
        assertTrue(hongKong.isSearch("kong"));
        assertTrue(hongKong.isSearch("85"));
        assertFalse(hongKong.isSearch("65"));
        // toString prints the name followed by the code with a plus, in brackets.
        assertEquals("Hong Kong(+852)", hongKong.toString());
        assertEquals(string("weltania_area_other"), BRAreaCode.other().toString());
    }

    @Test
    public void savedAccountsComeMostRecentFirstThroughSaveUpdateAndDelete() {
        WeltaNiaApi.getInstance().onProtocol();
        // save inserts or replaces by id, and lastRecent returns the account saved most recently.
        BRSQLite.save("1", "alice", "a");
        BRSQLite.save("2", "bob", "b");
        assertEquals("bob", BRSQLite.lastRecent().account);
        // Re-saving id 1 makes alice the most recent again. update changes only bob's password and
        // does not move him ahead of her.
        BRSQLite.save("1", "alice", "a2");
        BRSQLite.update("2", "b2");
        List<BRSQLite.Account> all = BRSQLite.findAll();
        assertEquals(2, all.size());
        assertEquals("alice", all.get(0).account);
        assertEquals("a2", all.get(0).password);
        assertEquals("b2", all.get(1).password);
        // Deleting alice leaves bob, and deleting him leaves nothing, so lastRecent returns null.
        BRSQLite.delete(all.get(0));
        assertEquals("bob", BRSQLite.lastRecent().account);
        BRSQLite.delete(BRSQLite.lastRecent());
        assertNull(BRSQLite.lastRecent());
    }
}
