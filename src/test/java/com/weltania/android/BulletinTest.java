/*
 * Drives the notices shown after login against the local test server. Each test sets
 * server.notices, showCover and coverEvent, logs in through the SdkTestCase helpers, then inspects
 * the dialogs the SDK raises. The tests check that the bulletin comes first and the cover follows.
 * They check what tapping the cover does with and without an event, and that the back key walks a
 * bulletin page's history before it closes the dialog. They also check that a cover which cannot
 * load shuts its loading box and brings the floating ball back.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.ui.BRUIFloating;
import com.weltania.android.ui.BRUILoading;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class BulletinTest extends SdkTestCase {

    @Test
    public void bulletinPagesAndThenTheCoverFollowTheLogin() {
        server.notices.add("n1");
        server.notices.add("n2");
        server.showCover = true;
        login("reader", "pw-reader");
        // The bulletin dialog comes first. The cover must wait until it is closed, which is why
        // the cover is awaited only after brClose is tapped.
        Dialog bulletin = awaitDialog("brViewPage");
        assertEquals(string("weltania_bulletin_text"), text(bulletin, "brTitle"));
        // Pages load asynchronously, so the list is polled until both notice pages exist before
        // their URLs are compared.
        await("pages", () -> pages(bulletin).size() == 2);
        assertEquals(List.of(server.baseUrl() + "/web/bulletin?id=n1", server.baseUrl() + "/web/bulletin?id=n2"), pages(bulletin));
        // Nothing newer than the bulletin has been shown yet, so the cover is still pending.
        assertEquals(bulletin, ShadowDialog.getLatestDialog());
        tap(bulletin, "brClose");

        Dialog cover = awaitDialog("brCover");
        await("cover image", () -> ((ImageView) find(cover, "brCover")).getDrawable() != null);
        // Without coverEvent the cover has nothing to open. The tap leaves it showing and starts
        // no activity, and only brClose dismisses it.
        tap(cover, "brCover");
        assertTrue(cover.isShowing());
        assertNull(shadowOf(activity().getApplication()).getNextStartedActivity());
        tap(cover, "brClose");
        assertFalse(cover.isShowing());
    }

    @Test
    public void aCoverWithAnEventOpensItsPageAndBackStepsThroughABulletinFirst() {
        server.showCover = true;
        server.coverEvent = true;
        login("eventful", "pw-event");
        Dialog cover = awaitDialog("brCover");
        tap(cover, "brCover");
        assertFalse(cover.isShowing());
        Intent browser = shadowOf(activity().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/web/event", browser.getDataString());

        // With the cover off and n3 added, the second login produces a single bulletin page and
        // nothing after it.
        server.showCover = false;
        server.notices.add("n3");
        // onLogin(false) shows the form. brProtocol is ticked first because a submit without it is
        // refused.
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog login = awaitDialog("brPassword");
        tap(login, "brProtocol");
        tap(login, "brSubmit");
        Dialog bulletin = awaitDialog("brViewPage");
        await("page", () -> pages(bulletin).size() == 1);
        WebView page = (WebView) ((ViewGroup) find(bulletin, "brViewPage")).getChildAt(0);
        // While history is available, the first back press calls goBack on the page and the dialog
        // stays open. Once history is empty, the second press closes it.
        shadowOf(page).setCanGoBack(true);
        pressBack(bulletin);
        assertTrue(bulletin.isShowing());
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        pressBack(bulletin);
        assertFalse(bulletin.isShowing());
        // Closing the bulletin raised no cover, because showCover was switched off.
        assertEquals(bulletin, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCoverThatCannotLoadClosesItsLoadingBoxAndBringsTheBallBack() {
        server.notices.add("n1");
        server.showCover = true;
        login("offline", "pw-off");
        Dialog bulletin = awaitDialog("brViewPage");
        // Stopping the server while the bulletin is up makes the cover request fail once the
        // bulletin is closed.
        server.stop();
        tap(bulletin, "brClose");
        await("loading box", () -> ShadowDialog.getLatestDialog() instanceof BRUILoading);
        // Both conditions must hold together: the loading dialog is still the latest one but no
        // longer showing, and the ball has a parent again.
        await("box closed, ball back", () -> !ShadowDialog.getLatestDialog().isShowing() && BRUIFloating.getInstance().getParent() != null);
    }

    /**
     * Registers the account on the server before initSdk, so the login that follows succeeds.
     */
    private void login(String account, String password) {
        server.addAccount(account, password);
        initSdk();
        logIn(account, password);
    }

    /**
     * A full press is a down event then an up event. The main looper is idled so that whatever the
     * dialog posts in response runs before the caller asserts.
     */
    private static void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sorting by natural order makes the result independent of the order the pager created its
     * pages in. For n1 and n2 this puts the n1 URL first.
     */
    private static List<String> pages(Dialog bulletin) {
        ViewGroup pager = find(bulletin, "brViewPage");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) urls.add(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl());
        urls.sort(null);
        return urls;
    }
}
