/*
 * Drives the SDK's update prompt, its runtime-permission flow and its screen-scale offer through
 * the running game screen. Each test checks what the prompt shows, which activity it starts and
 * what it reports back. Every wait goes through SdkTestCase's await loop, which idles the main
 * looper until a condition holds, and views are looked up by resource name. The update test runs a
 * forced update and then an optional one in the same test, so its second half relies on the first
 * having finished init. Permission answers go back through the activity's own result dispatch, so
 * the SDK receives them along the same path the game screen would use.
 */
package com.weltania.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.ui.BRUIPermission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

public class PromptsTest extends SdkTestCase {

    /**
     * Matching the title as well as "showing" keeps the wait from ending on a dialog left over
     * from an earlier step. The looper is not run between the wait and the return, so the dialog
     * returned is the one the condition matched.
     */
    private Dialog awaitTitled(String title) {
        await(title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d, "brTitle") != null && string(title).equals(text(d, "brTitle"));
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Delivers a permission answer as the system does, through the activity's result dispatch. */
    private void answer(ShadowActivity.PermissionsRequest request, int code, int... results) {
        // The results must follow the order of request.requestedPermissions: GRANTED then DENIED
        // here means camera was granted and audio denied.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who-prefix makes dispatchActivityResult route the
        // intent to the permission-result callback. The code passed in decides whether the SDK
        // takes the answer as a reply to its own request.
        ReflectionHelpers.callInstanceMethod(activity(), "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, code),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "test"));
        // Idling lets the SDK's reply, such as a new request or the callback, run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call takes one entry off the application's queue of started activities and returns null
     * when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void updatePromptComesBeforeLoginForcedOrOptional() {
        // With updateType 2 the prompt ignores back and lets the flow go on only through its
        // positive button.
        server.updateType = 2;
        initSdk();
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog update = awaitTitled("weltania_update_title");
        assertEquals(string("weltania_update_message"), text(update, "brMessage"));
        update.onBackPressed();
        assertTrue(update.isShowing());
        assertNull(nextStarted());
        // The positive button opens the backend's update page, and the login flow then reaches its
        // protocol box.
        tap(update, "brPositive");
        assertEquals(server.baseUrl() + "/web/update", nextStarted().getDataString());
        awaitDialog("brProtocol");

        // A second init is needed to fetch the new updateType. The wait expects two init:success
        // events because the one from initSdk is still in the list.
        server.updateType = 1;
        WeltaNiaApi.getInstance().onInit();
        await("second init", () -> events.stream().filter("init:success"::equals).count() == 2);
        WeltaNiaApi.getInstance().onLogin(false);
        update = awaitTitled("weltania_update_title");
        // With updateType 1, back dismisses the prompt without opening the update page, and login
        // goes on.
        update.onBackPressed();
        assertFalse(update.isShowing());
        assertNull(nextStarted());
        awaitDialog("brProtocol");
    }

    @Test
    public void permissionRequestIsAnsweredThroughTheGameScreenAndRetriedOnce() {
        String camera = "android.permission.CAMERA", audio = "android.permission.RECORD_AUDIO";
        List<String> left = new ArrayList<>();
        // Passing true lets the SDK ask a second time for permissions that were refused. The
        // callback fires only once the whole flow has ended.
        WeltaNiaApi.getInstance().onPermission(new BRUIPermission.Permission[]{
                new BRUIPermission.Permission(camera), new BRUIPermission.Permission(audio)},
                denied -> left.add("denied " + denied.length), true);
        ShadowActivity screen = shadowOf(activity());
        await("first request", () -> screen.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest first = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{camera, audio}, first.requestedPermissions);

        // An answer under a different request code is not taken as the SDK's own, so no new
        // request follows and the last request is still the first.
        answer(first, first.requestCode + 1, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(first, screen.getLastRequestedPermission());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Camera is granted before the real answer arrives, so the retry asks again only for
        // audio, the one permission still missing.
        app.grantPermissions(camera);
        answer(first, first.requestCode, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        await("retry", () -> screen.getLastRequestedPermission() != first);
        ShadowActivity.PermissionsRequest retry = screen.getLastRequestedPermission();
        assertArrayEquals(new String[]{audio}, retry.requestedPermissions);
        // The callback has not fired while the retry is pending.
        assertTrue(left.isEmpty());

        // Denying the retry ends the flow, and the callback gets the one permission still denied,
        // so left holds "denied 1".
        answer(retry, retry.requestCode, PackageManager.PERMISSION_DENIED);
        await("answer", () -> !left.isEmpty());
        assertEquals(List.of("denied 1"), left);

        app.grantPermissions(audio);
        // Audio is already granted and false is passed, so the callback runs with an empty array
        // and no new system request is made, which the unchanged last request shows.
        WeltaNiaApi.getInstance().onPermission(new BRUIPermission.Permission[]{new BRUIPermission.Permission(audio)},
                denied -> left.add("granted " + denied.length), false);
        await("granted", () -> left.contains("granted 0"));
        assertEquals(retry, screen.getLastRequestedPermission());
    }

    /**
     * The login offers the scale when its protocol line wraps, as it does on a 280 dp screen with real text layout.
     * The offer is opened directly: an SDK request in this second sandbox would load the emulator check's native
     * library, which the JVM binds to one class loader only.
     */
    @Test
    @Config(qualifiers = "w280dp-h600dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoScaleOfferDeclinedOrAcceptedStoresTheChoiceAndRestarts() {
        new com.weltania.android.ui.BRUIAutoScale().onShow();
        // Declining the offer stores -1 as the minimum screen.
        tap(awaitDialog("brNegative"), "brNegative");
        assertEquals(-1, com.weltania.android.utils.BRShared.getInstance().getMinScreen());
        new com.weltania.android.ui.BRUIAutoScale().onShow();
        Dialog offer = awaitDialog("brPositive");
        // Accepting disables the decline button while the choice is stored and the process is
        // killed for a restart.
        tap(offer, "brPositive");
        assertFalse(find(offer, "brNegative").isEnabled());
        await("restart", () -> org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The stored minimum is wider than the 280 dp width this test is configured with.
        assertTrue(com.weltania.android.utils.BRShared.getInstance().getMinScreen() > 280);
        assertEquals(com.bravafen.txyx.TermsActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
