/*
 * Gives every SDK test the same harness. Before each test it rebuilds the SDK's static state,
 * starts a backend and the game activity, and subscribes listener. Helpers find views by resource
 * name, tap them and idle the looper, and await is the polling loop all waits rest on. Order
 * matters: initSdk must run before any login, and awaitCaptcha expects init to have stored the
 * verify URL in DataKeeper.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravafen.txyx.MainActivity;
import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.bean.WeltaNiaUser;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.event.BREventListener;
import com.weltania.android.ui.WebContainerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.SdkBackend;

/**
 * Starts the game screen as Android would, with the SDK pointed at a fresh backend stand-in, and records every
 * event the SDK reports to the game. The SDK's singletons outlive a test in Robolectric's sandbox, so they are
 * made anew before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected SdkBackend server;
    protected ActivityController<MainActivity> game;
    /**
     * A copy-on-write list lets await conditions stream or search events while SDK callbacks add
     * to it.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the user from the latest login callback.
     */
    protected WeltaNiaUser user;

    /**
     * Each callback records kind:code, so an init with a success state becomes "init:success", the
     * form that awaitEvent and count look for.
     */
    protected final BREventListener listener = new BREventListener() {
        @Override public void onProtocolEnd(WeltaNiaState state) { events.add("protocol:" + state.getCode()); }
        @Override public void onInitFinished(WeltaNiaState state) { events.add("init:" + state.getCode()); }
        @Override public void onLoginFinished(WeltaNiaState state, WeltaNiaUser login) {
            user = login;
            events.add("login:" + state.getCode());
        }
        @Override public void onUpRoleFinished(WeltaNiaState state, WeltaNiaRole role) { events.add("role:" + state.getCode()); }
        @Override public void onPayFinished(WeltaNiaState state, WeltaNiaPay pay) { events.add("pay:" + state.getCode()); }
        @Override public void onLogoutFinished(WeltaNiaState state) { events.add("logout:" + state.getCode()); }
        @Override public void onExitFinished(WeltaNiaState state) { events.add("exit:" + state.getCode()); }
    };

    @Before
    public void startGame() throws Exception {
        // The core singletons are replaced through their private constructors before anything else
        // runs.
        renew("com.weltania.android.core.BRLifecycle", "instance");
        renew("com.weltania.android.core.WeltaNiaCore", "instance");
        renew("com.weltania.android.core.WeltaNiaData", "instance");
        // These static fields are set to null, and any value that is AutoCloseable is closed
        // first, so nothing built in a previous test is reused.
        for (String[] f : new String[][]{{"utils.BRSQLite", "instance"}, {"ui.BRUIFloating", "instance"},
                {"ui.BRUISplash", "instance"}, {"ui.BRUISplash", "runnable"}, {"ui.BRUIProtocol", "protocol"}, {"ui.BRDialog", "showing"}}) {
            Field field = Class.forName("com.weltania.android." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof AutoCloseable) ((AutoCloseable) field.get(null)).close();
            field.set(null, null);
        }
        server = new SdkBackend().start();
        // The backend's config is set before the activity starts, so whatever the game does during
        // setup already talks to this backend.
        WeltaNiaData.getInstance().setSdkConfig(server.sdkConfig());
        game = Robolectric.buildActivity(MainActivity.class).setup();
        // The listener is set after setup, so events fired while the activity is created are not
        // recorded.
        WeltaNiaApi.getInstance().setOnEvent(listener);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Needs a no-argument constructor and a static field; newInstance runs that constructor, so
     * any side effect it has happens here.
     */
    private static void renew(String className, String field) throws Exception {
        Class<?> type = Class.forName(className);
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    protected Activity activity() {
        return game.get();
    }

    /** Runs the main looper, letting HTTP threads answer, until the condition holds (10 s at most). */
    protected void await(String what, BooleanSupplier condition) {
        // The deadline is wall-clock because HTTP answers come from real threads. The condition is
        // checked right after idling, so one met on the last pass still passes before the timeout
        // assert.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Advancing the looper's clock by 50 ms lets delayed posts such as countdowns run, and
            // the 20 ms real sleep gives network threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected void awaitEvent(String event) {
        await(event, () -> events.contains(event));
    }

    /** The latest dialog, once it is showing and its layout holds the given view. */
    protected Dialog awaitDialog(String viewName) {
        // Only the latest dialog is checked, so a newer dialog without the view keeps the wait
        // going even if an older one has it.
        await("dialog with " + viewName, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d, viewName) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(Dialog dialog, String name) {
        int id = dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
        // An unknown name gives id 0 and so null, without a view lookup.
        return id == 0 ? null : (V) dialog.findViewById(id);
    }

    protected static String text(Dialog dialog, String name) {
        // A missing view throws here when getText is called on null.
        return String.valueOf(((TextView) find(dialog, name)).getText());
    }

    protected static void type(Dialog dialog, String name, String text) {
        ((TextView) find(dialog, name)).setText(text);
    }

    protected void tap(Dialog dialog, String name) {
        // A missing view throws here; idling afterwards runs the work the click posted.
        find(dialog, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String string(String name) {
        Activity a = activity();
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    /** The captcha page, once it shows, with the verify page that init named loaded. */
    protected WebContainerDialog awaitCaptcha() {
        await("captcha page", () -> ShadowDialog.getLatestDialog() instanceof WebContainerDialog && ShadowDialog.getLatestDialog().isShowing());
        WebContainerDialog captcha = (WebContainerDialog) ShadowDialog.getLatestDialog();
        // The page loaded must be the verify URL kept in DataKeeper.
        assertEquals(DataKeeper.getInstance().verifyUrl, shadowOf((WebView) find(captcha, "web_container_webview")).getLastLoadedUrl());
        return captcha;
    }

    /** Opens the login form and submits it with the protocol box ticked; returns the form. */
    protected Dialog submitLogin(String account, String password) {
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog form = awaitDialog("brPassword");
        type(form, "brAccount", account);
        type(form, "brPassword", password);
        ((android.widget.CheckBox) find(form, "brProtocol")).setChecked(true);
        tap(form, "brSubmit");
        return form;
    }

    protected void logIn(String account, String password) {
        submitLogin(account, password);
        awaitEvent("login:success");
    }

    /** Agrees to the protocol and finishes init, as the game does before login. */
    protected void initSdk() {
        // Each step waits for its event before the next call, because init is meant to follow
        // protocol success.
        WeltaNiaApi.getInstance().onProtocol();
        tap(awaitDialog("brPositive"), "brPositive");
        awaitEvent("protocol:success");
        WeltaNiaApi.getInstance().onInit();
        awaitEvent("init:success");
    }
}
