/*
 * Robolectric tests of the app's entry flow. TermsActivity shows an accept button until the
 * TermsAccepted flag in the UserPrefs preferences is set; after that it opens MainActivity and
 * finishes. Other tests feed the security-scan callback and check both the dialog's text and its
 * only way out. A last test registers a BRLifecycle listener and checks that activity and
 * permission results on MainActivity reach it.
 */
package com.bravafen.txyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.weltania.android.core.BRLifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * setup runs create, start and resume, so any redirect made in those callbacks has already
     * happened when this returns.
     */
    private static TermsActivity launch() {
        return Robolectric.buildActivity(TermsActivity.class).setup().get();
    }

    /**
     * Looks the id up by name at run time; a null result means the current layout has no such
     * view, which is how the tests tell the two screens apart.
     */
    private static View view(Activity a, String name) {
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    private static boolean accepted() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
                .getBoolean("TermsAccepted", false);
    }

    /**
     * The started intent must target MainActivity, and the terms screen must have finished itself.
     */
    private static void assertOpensGame(Activity terms) {
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void firstLaunchShowsTheTermsUntilAcceptedThenOpensTheGame() {
        TermsActivity first = launch();
        assertNotNull(view(first, "accept_button"));
        // Nothing was started, so the first launch stays on the terms screen.
        assertNull(shadowOf(first).getNextStartedActivity());
        // Leaving without tapping accept must not store the flag.
        first.finish();
        assertFalse(accepted());

        TermsActivity again = launch();
        // performClick returns true only when a click listener ran.
        assertTrue(view(again, "accept_button").performClick());
        assertTrue(accepted());
        assertOpensGame(again);
    }

    @Test
    public void laterLaunchOpensTheGameDirectly() {
        // commit writes synchronously, so the flag is in place before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("TermsAccepted", true).commit();
        TermsActivity terms = launch();
        assertNull(view(terms, "accept_button"));
        assertOpensGame(terms);
    }

    private static String scan(TermsActivity terms, String msg, int code, String param, String language) {
        terms.Result_Scanning(msg, code, param, language);
        // The callback may post its dialog, so the main looper is drained before the latest dialog
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void securityScanWarningIsFormattedAndFinishCloses() {
        TermsActivity terms = launch();
        String appName = terms.getString(terms.getResources().getIdentifier("app_name", "string", terms.getPackageName()));
        // An unknown or empty language name leaves msg unchanged. A real string name with an empty
        // param gives "[Error_code]" plus that string, and a non-empty param is added after a
        // colon.
        assertEquals("Tampered device", scan(terms, "Tampered device", 3, "x", "no_such_string"));
        assertEquals("Tampered device", scan(terms, "Tampered device", 3, "x", ""));
        assertEquals("[Error_3] " + appName, scan(terms, "Tampered device", 3, "", "app_name"));
        assertEquals("[Error_7:libfoo] " + appName, scan(terms, "Tampered device", 7, "libfoo", "app_name"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Back is ignored, so the dialog can only be left through its positive button, which
        // finishes the activity.
        alert.onBackPressed();
        assertTrue(alert.isShowing());
        assertFalse(terms.isFinishing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void activityAndPermissionResultsReachTheSdkListeners() {
        List<String> seen = new ArrayList<>();
        BRLifecycle.SampleLifecycle recorder = new BRLifecycle.SampleLifecycle() {
            @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                seen.add("result " + requestCode + " " + resultCode + " " + intent.getStringExtra("order"));
            }

            @Override public void onRequestPermissionsResult(int requestCode, String[] names, int[] result) {
                seen.add("permission " + requestCode + " " + Arrays.toString(names) + " " + Arrays.toString(result));
            }
        };
        // The listener goes on the shared singleton before the activity is built and is removed in
        // finally, so later tests never see it.
        BRLifecycle.getInstance().addOnLifecycleListener(recorder);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            Intent pick = new Intent(Intent.ACTION_VIEW);
            game.get().startActivityForResult(pick, 42);
            // receiveResult delivers the result through onActivityResult, as a real one would;
            // RESULT_OK is -1, hence the -1 in the expected text.
            shadowOf(game.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("order", "BR1"));
            game.get().requestPermissions(new String[]{"android.permission.CAMERA"}, 7);
            // The callback is called by hand with a denied grant, and PERMISSION_DENIED is -1.
            game.get().onRequestPermissionsResult(7, new String[]{"android.permission.CAMERA"},
                    new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(Arrays.asList("result 42 -1 BR1", "permission 7 [android.permission.CAMERA] [-1]"), seen);
        } finally {
            BRLifecycle.getInstance().removeLifecycleListener(recorder);
        }
    }
}
