/*
 * Exercises the floating ball shown after login. Tapping it leads through a one-time guide image
 * to the control centre, whose web page calls back through the appAndroidJS bridge. The helpers
 * build touches at the ball's window position, read its WindowManager layout params, and reach the
 * bridge object registered on the control's WebView. Tests cover the tabs and the bridge calls
 * (clipboard, box, browser, password change, account switch), edge snapping and the hide area
 * after a drag, and re-showing a hidden ball on a strong accelerometer reading. place() is read
 * afresh for every touch, because drags and snaps move the ball.
 */
package com.weltania.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.ui.BRDialog;
import com.weltania.android.ui.BRUIControl;
import com.weltania.android.ui.BRUIFloating;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class FloatingTest extends SdkTestCase {

    /**
     * Filled by logInWithBall, and every other helper assumes that has run first.
     */
    private BRUIFloating ball;

    private void logInWithBall() {
        server.addAccount("hero01", "secret1");
        initSdk();
        logIn("hero01", "secret1");
        ball = BRUIFloating.getInstance();
        // The ball is attached asynchronously after login, so the helper waits until it has a
        // parent.
        await("ball shown", () -> ball.getParent() != null);
    }

    /**
     * The ball's position is read from its window layout params, which the drag and snap handling
     * update.
     */
    private WindowManager.LayoutParams place() {
        return (WindowManager.LayoutParams) ball.getLayoutParams();
    }

    /**
     * Builds one MotionEvent with equal down time and event time at the given coordinates, sends
     * it straight to the ball, then recycles it because obtained events come from a pool.
     */
    private void touch(int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        ball.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Presses 5 px inside the ball's top-left corner and releases at the target offset by the same
     * 5 px. The ball's corner therefore ends near (x, y) before any snapping.
     */
    private void drag(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, place().x + 5, place().y + 5);
        touch(MotionEvent.ACTION_MOVE, x + 5, y + 5);
        touch(MotionEvent.ACTION_UP, x + 5, y + 5);
    }

    /**
     * The first tap on the ball shows the guide, and later taps go straight to the control. The
     * helper waits for whichever BRDialog appears, taps through the guide image if it is there,
     * then returns the control. Down and up differ by 2 px on each axis, which still counts as a
     * tap.
     */
    private BRUIControl openControl() {
        touch(MotionEvent.ACTION_DOWN, place().x + 5, place().y + 5);
        touch(MotionEvent.ACTION_UP, place().x + 7, place().y + 7);
        await("guide or control", () -> ShadowDialog.getLatestDialog() instanceof BRDialog && ShadowDialog.getLatestDialog().isShowing());
        if (find(ShadowDialog.getLatestDialog(), "brImage") != null) tap(awaitDialog("brImage"), "brImage");
        return (BRUIControl) awaitDialog("brWebView");
    }

    private static WebView web(Dialog control) {
        return find(control, "brWebView");
    }

    /**
     * The bridge is the BRDialog registered as appAndroidJS, so tests call its methods directly,
     * as the web page would.
     */
    private static BRDialog page(Dialog control) {
        return (BRDialog) shadowOf(web(control)).getJavascriptInterface("appAndroidJS");
    }

    @Test
    public void ballLeadsThroughTheGuideToTheControlCentreTabs() {
        logInWithBall();
        // Tapping at x = 5, on the left edge, opens the first-time guide.
        touch(MotionEvent.ACTION_DOWN, 5, place().y + 5);
        touch(MotionEvent.ACTION_UP, 5, place().y + 5);
        Dialog guide = awaitDialog("brImage");
        assertNotNull(((android.widget.ImageView) find(guide, "brImage")).getDrawable());
        tap(guide, "brImage");
        Dialog control = awaitDialog("brWebView");
        assertNotSame(guide, control);
        // While the control centre is open, the ball is detached from the window.
        assertNull("ball hidden under the control centre", ball.getParent());
        RadioGroup tabs = null;
        ViewGroup content = (ViewGroup) web(control).getParent();
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof RadioGroup) tabs = (RadioGroup) content.getChildAt(i);
        assertEquals(3, tabs.getChildCount());
        assertEquals("welfare", ((RadioButton) tabs.getChildAt(1)).getText().toString());
        // The control opens on the account tab. Clicking the third tab reloads the same page with
        // tab=service.
        assertTrue(shadowOf(web(control)).getLastLoadedUrl().startsWith(server.baseUrl() + "/web/control?tab=account&cpServerId="));
        tabs.getChildAt(2).performClick();
        assertTrue(shadowOf(web(control)).getLastLoadedUrl().contains("/web/control?tab=service&cpServerId="));

        BRDialog bridge = page(control);
        // The server has no authBox set here, so jumpAPPBox only shows the empty-box toast.
        bridge.jumpAPPBox();
        await("no box toast", () -> string("weltania_authbox_empty").equals(ShadowToast.getTextOfLatestToast()));
        bridge.copyTextJS("GIFT-7788");
        await("copied", () -> string("weltania_copy_success").equals(ShadowToast.getTextOfLatestToast()));
        ClipboardManager clip = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-7788", clip.getPrimaryClip().getItemAt(0).getText().toString());
        bridge.exitWebViewJS();
        // exitWebViewJS closes the control and reattaches the ball.
        await("control closed, ball back", () -> !control.isShowing() && ball.getParent() != null);

        touch(MotionEvent.ACTION_DOWN, 5, place().y + 5);
        touch(MotionEvent.ACTION_UP, 5, place().y + 5);
        // The guide is not shown again, and the same tap now opens the control directly.
        assertTrue("the guide shows once", awaitDialog("brWebView") instanceof BRUIControl);
    }

    @Test
    public void draggedBallSnapsToTheNearerEdgeAndTheHideAreaHidesItUntilAShake() {
        logInWithBall();
        int width = activity().getResources().getDisplayMetrics().widthPixels;
        int height = activity().getResources().getDisplayMetrics().heightPixels;
        drag(width - 80, 100);
        // Released at width - 80, the ball is nearer the right edge, so it snaps flush right at x
        // = width - ball width. Released at 60, it snaps to x = 0.
        await("snapped right", () -> place().x == width - ball.getWidth());
        drag(60, 120);
        await("snapped left", () -> place().x == 0);
        View shape = ball.getChildAt(0);
        // Left idle at an edge, the ball's inner shape fades below full alpha and turns to 45
        // degrees.
        await("idle at the edge", () -> shape.getAlpha() < 1f && shape.getRotation() == 45f);

        // a move of 7 px is still a tap
        touch(MotionEvent.ACTION_DOWN, place().x + 5, place().y + 5);
        touch(MotionEvent.ACTION_MOVE, place().x + 12, place().y + 12);
        touch(MotionEvent.ACTION_UP, place().x + 12, place().y + 12);
        // Cancelling the guide dialog also brings the ball back, as the next line awaits.
        awaitDialog("brImage").cancel();
        await("ball back", () -> ball.getParent() != null);

        // A shadow accelerometer is registered so the SDK's shake listener has a sensor that
        // events can be sent from.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        float dp = activity().getResources().getDisplayMetrics().density;
        // onto the hide area's centre, 48 dp above the bottom plus its 48 dp radius
        drag(width / 2 - ball.getWidth() / 2, height - (int) (96 * dp) - ball.getWidth() / 2);
        await("hidden", () -> ball.getParent() == null);
        assertEquals(string("weltania_floating_removed"), ShadowToast.getTextOfLatestToast());
        assertTrue(WeltaNiaData.isLogged());
        // The main looper is run one second forward so that work posted while hiding has finished
        // before any sensor event is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        // Readings of 1, 2 and 9.8 are only gravity on a still phone and must not count as a
        // shake. The second event, with 25, 12 and 9.8, must count.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1).setValues(new float[]{1f, 2f, 9.8f}).build());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull("a still phone is no shake", ball.getParent());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(2).setValues(new float[]{25f, 12f, 9.8f}).build());
        await("shown again", () -> ball.getParent() != null);
        assertEquals(string("weltania_floating_showing"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageBridgeChangesPasswordOpensPagesAndSwitchesAccount() {
        // Setting authBox gives jumpAPPBox a package to launch.
        server.authBox = "com.weltania.box";
        logInWithBall();
        BRDialog bridge = page(openControl());
        bridge.onPwdChangeJS("secret1", "secret2");
        // Clears activities started so far. The next two lookups then return the box launch first
        // and the browser intent second, even though openUrlByBrowserJS is called first.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bridge.openUrlByBrowserJS(server.baseUrl() + "/web/event");
        bridge.jumpAPPBox();
        // Idling the main looper runs the work both bridge calls posted, so both intents have been
        // started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent box = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.weltania.box", box.getComponent().getPackageName());
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "/web/event", browser.getDataString());

        bridge.bindIdentifyJS();
        // bindIdentifyJS opens the real-name dialog, and it is cancelled so the account switch
        // runs with no dialog in the way.
        awaitDialog("brIDCode").cancel();
        bridge.changeAccountJS();
        // changeAccountJS logs out and hides the ball. The form opened afterwards is prefilled
        // with the saved account and with secret2, the password set by onPwdChangeJS.
        awaitEvent("logout:success");
        assertFalse(WeltaNiaData.isLogged());
        await("ball gone", () -> ball.getParent() == null);
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog form = awaitDialog("brSubmit");
        assertEquals("hero01", text(form, "brAccount"));
        assertEquals("secret2", text(form, "brPassword"));
    }
}
