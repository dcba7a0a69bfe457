/*
 * Runs the SDK's whole start-up flow headlessly under Robolectric and prints what the player would
 * see. It starts a local SdkBackend, points WeltaNiaData at it, launches TermsActivity, taps
 * accept and builds whatever activity that started. It then registers a listener that chains
 * onProtocol, onInit and onLogin, each only after the previous step succeeded. Finally it pumps
 * the main looper, printing each new dialog and tapping its brPositive button, until a dialog with
 * brAccount but no brPositive shows (the login box) or 200 rounds pass.
 */
package com.bravafen.txyx.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravafen.txyx.TermsActivity;
import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.bean.WeltaNiaUser;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.event.BREventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkBackend;

/**
 * The start of the app here: Robolectric is the Android host, so this runs through JUnit. It starts the SDK
 * backend stand-in, launches the app as Android would, and then does what the Unity game does with the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The last dialog printed and handled. getLatestDialog keeps returning the same dialog on
     * every poll until a newer one shows, so comparing against this stops one dialog from being
     * printed and tapped again.
     */
    private Dialog shown;

    @Test
    public void run() throws Exception {
        SdkBackend server = new SdkBackend().start();
        // Set before any activity is built or SDK call made, so the SDK's requests are sent to the
        // local server.
        WeltaNiaData.getInstance().setSdkConfig(server.sdkConfig());
        System.out.println("SDK backend stand-in on " + server.baseUrl());

        Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        System.out.println("Launched " + terms.getClass().getSimpleName() + ":");
        print(terms.getWindow().getDecorView());
        // The button id is looked up by name at run time. Robolectric records the activity the
        // click starts instead of running it.
        terms.findViewById(terms.getResources().getIdentifier("accept_button", "id", terms.getPackageName())).performClick();
        Intent next = shadowOf(terms).getNextStartedActivity();
        // The started Intent's component names the next activity; that class is loaded and built
        // with the same Intent, so it keeps its extras. asSubclass throws ClassCastException if
        // the class is not an Activity.
        Activity game = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Accepted the terms; opened " + game.getClass().getSimpleName());

        // Local only: the listener never reads it. It ends the polling loop once the login box is
        // seen.
        boolean loginShown = false;
        WeltaNiaApi.getInstance().setOnEvent(new BREventListener() {
            @Override public void onProtocolEnd(WeltaNiaState state) {
                System.out.println("onProtocolEnd: " + state.getCode());
                // Each step starts only when the previous callback reports success, giving the
                // order onProtocol, then onInit, then onLogin. A failure stops the chain, and the
                // loop below then runs out its 200 rounds.
                if (state.isSuccess()) WeltaNiaApi.getInstance().onInit();
            }
            @Override public void onInitFinished(WeltaNiaState state) {
                System.out.println("onInitFinished: " + state.getCode());
                if (state.isSuccess()) WeltaNiaApi.getInstance().onLogin(false);
            }
            @Override public void onLoginFinished(WeltaNiaState state, WeltaNiaUser user) { System.out.println("onLoginFinished: " + state.getCode()); }
            @Override public void onUpRoleFinished(WeltaNiaState state, WeltaNiaRole role) { System.out.println("onUpRoleFinished: " + state.getCode()); }
            @Override public void onPayFinished(WeltaNiaState state, WeltaNiaPay pay) { System.out.println("onPayFinished: " + state.getCode()); }
            @Override public void onLogoutFinished(WeltaNiaState state) { System.out.println("onLogoutFinished: " + state.getCode()); }
            @Override public void onExitFinished(WeltaNiaState state) { System.out.println("onExitFinished: " + state.getCode()); }
        });
        WeltaNiaApi.getInstance().onProtocol();
        // Bounded at 200 rounds, so a flow that never reaches the login box gives up after roughly
        // 200 × 20 ms of real sleep plus the work done.
        for (int i = 0; i < 200 && !loginShown; i++) {
            // Advances Robolectric's main-looper clock by 50 ms and runs every task due in that
            // time, which is where the SDK's main-thread callbacks and dialog shows happen.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // Real time for work on other threads, such as HTTP replies, to finish and post back
            // before the next idle.
            Thread.sleep(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog != shown) {
                shown = dialog;
                System.out.println("The SDK shows a dialog:");
                print(dialog.getWindow().getDecorView());
                int agree = dialog.getContext().getResources().getIdentifier("brPositive", "id", game.getPackageName());
                int account = dialog.getContext().getResources().getIdentifier("brAccount", "id", game.getPackageName());
                // A box with an account field but no positive button is taken to be the login box
                // and ends the loop. Any box with a positive button is accepted, which moves the
                // flow on to its next dialog.
                if (dialog.findViewById(account) != null && dialog.findViewById(agree) == null) {
                    loginShown = true;
                } else if (dialog.findViewById(agree) != null) {
                    System.out.println("The player taps: " + ((TextView) dialog.findViewById(agree)).getText());
                    dialog.findViewById(agree).performClick();
                }
            }
        }
        server.stop();
    }

    /**
     * Depth-first walk of the view tree. A view that is not VISIBLE is skipped together with its
     * whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText(), hint = ((TextView) view).getHint();
            // Buttons and edit fields are TextViews too, so they print. A TextView with neither
            // text nor hint prints nothing.
            if (text.length() > 0 || hint != null)
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text + (hint != null ? "  (" + hint + ")" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
