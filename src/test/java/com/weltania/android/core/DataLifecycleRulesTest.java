/*
 * Checks rules of the SDK's core singletons directly, without going through the UI. For
 * WeltaNiaData that means how it joins hosts and paths, and when it counts a user as logged in.
 * For BRShared it means how it stores a code time in seconds, returns defaults and keeps string
 * sets. For BRLifecycle it means how it fans activity and permission results out to listeners and
 * tracks the top activity. The data test swaps in a new WeltaNiaData through reflection, so that
 * configuration starts from defaults.
 */
package com.weltania.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.weltania.android.SdkTestCase;
import com.weltania.android.data.WeltaNiaConfig;
import com.weltania.android.utils.BRShared;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataLifecycleRulesTest extends SdkTestCase {

    @Test
    public void hostsAreJoinedAndTheWebHostDerivedFromTheUserPhoneHost() throws Exception {
        // Before the reset, the user API host is the test server's base URL.
        assertEquals(server.baseUrl() + "/init", WeltaNiaData.getUserApi("/init"));
        WeltaNiaData data = fresh();
        assertTrue(WeltaNiaData.isZh_CN());
        assertEquals(WeltaNiaConfig.userPhone, WeltaNiaData.getUserPhone(""));
        // Even with default config, a page given without a leading slash is joined with one.
        assertEquals("https://sdk.example/page", WeltaNiaData.getSdkWeb("page"));
        // An empty SDKWebHost makes the web host derive from the UserPhone host.
        data.setSdkConfig("{\"UserPhone\":\"https://user.phone.game.com/\",\"SDKWebHost\":\"\","
                + "\"UserApi\":\"https://api.game.com\",\"PayPhone\":\"https://pay.game.com/\"}");
        assertEquals("https://sdk.game.com/contract?type=2", WeltaNiaData.getSdkWeb("/contract?type=2"));
        // A trailing slash on a configured host and a missing leading slash on a path both end up
        // as exactly one slash between them.
        assertEquals("https://user.phone.game.com/login/user", WeltaNiaData.getUserPhone("/login/user"));
        assertEquals("https://api.game.com/init", WeltaNiaData.getUserApi("init"));
        assertEquals("https://pay.game.com/game/init", WeltaNiaData.getPayPhone("/game/init"));
        // An absolute URL passed as the path is returned unchanged rather than appended to the
        // host.
        assertEquals("https://cdn.other.com/x", WeltaNiaData.getPayPhone("https://cdn.other.com/x"));
        // A non-empty SDKWebHost from a later config takes precedence over the derived host.
        data.setSdkConfig("{\"SDKWebHost\":\"https://web.game.com\"}");
        assertEquals("https://web.game.com/page", WeltaNiaData.getSdkWeb("/page"));

        assertFalse(WeltaNiaData.isLogged());
        // A user token alone does not count as logged in; isLogged also needs the trumpet token.
        data.setLoginResult(new JSONObject("{\"user\":{\"userToken\":\"ut\"}}"));
        assertEquals("ut", WeltaNiaData.getUserToken());
        assertFalse(WeltaNiaData.isLogged());
        data.setLoginResult(new JSONObject("{\"user\":{\"userToken\":\"ut\",\"trumpet\":{\"trumpetToken\":\"tt\"}}}"));
        assertTrue(WeltaNiaData.isLogged());
        // onLogout clears the result; getUserToken then returns an empty string, not null.
        data.onLogout();
        assertFalse(WeltaNiaData.isLogged());
        assertEquals("", WeltaNiaData.getUserToken());
        // Any language other than the default turns isZh_CN off.
        data.setLanguage("en");
        assertFalse(WeltaNiaData.isZh_CN());
    }

    @Test
    public void sharedSettingsKeepSecondsDefaultsAndCopiesOfSets() {
        BRShared shared = BRShared.getInstance();
        // On a fresh store, showBindPhone defaults to true.
        assertTrue(shared.showBindPhone());
        long now = System.currentTimeMillis() / 1000;
        shared.refreshCodeTime();
        long codeTime = shared.getPhoneCodeTime();
        // refreshCodeTime stores a time in seconds about a minute ahead. The window allows for the
        // clock moving during the call: with now at 1000, any value from 1059 to 1062 passes.
        assertTrue(String.valueOf(codeTime), codeTime >= now + 59 && codeTime <= now + 62);

        Set<String> fallback = new HashSet<>();
        // A missing key returns the caller's fallback instance itself.
        assertSame(fallback, BRShared.get("guides", fallback));
        Set<String> guides = new HashSet<>(Arrays.asList("a", "b"));
        BRShared.put("guides", guides);
        guides.add("late");
        Set<String> read = BRShared.get("guides", fallback);
        // Adding "late" after put did not change what was stored.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), read);
        read.add("c");
        // Changing a set that was read does not write back to the store.
        assertEquals(2, BRShared.get("guides", fallback).size());
        shared.addShownNotice(5);
        shared.addShownNotice("n6");
        // Notice ids given as numbers or as strings are both stored as strings in the shownNotices
        // set.
        assertEquals(new HashSet<>(Arrays.asList("5", "n6")), BRShared.get("shownNotices", fallback));
    }

    @Test
    public void resultsReachEveryListenerAndTheTopActivityFollowsResume() {
        initSdk();
        List<String> got = new ArrayList<>();
        BRLifecycle lifecycle = BRLifecycle.getInstance();
        // A listener that throws from both callbacks is registered first. The recorders added
        // after it must still be called, and the exception must not reach the activity.
        lifecycle.addOnLifecycleListener(new BRLifecycle.SampleLifecycle() {
            @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) { throw new IllegalStateException(); }
            @Override public void onRequestPermissionsResult(int requestCode, String[] p, int[] r) { throw new IllegalStateException(); }
        });
        BRLifecycle.SampleLifecycle[] recorders = new BRLifecycle.SampleLifecycle[2];
        for (int i = 0; i < 2; i++) {
            String name = "L" + i;
            recorders[i] = new BRLifecycle.SampleLifecycle() {
                @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                    got.add(name + " result " + requestCode + " " + resultCode + " " + intent.getStringExtra("k"));
                }
                @Override public void onRequestPermissionsResult(int requestCode, String[] p, int[] r) {
                    got.add(name + " permission " + requestCode + " " + p[0] + " " + r[0]);
                }
            };
            lifecycle.addOnLifecycleListener(recorders[i]);
        }
        // Adding recorders[0] a second time must not make it record twice.
        lifecycle.addOnLifecycleListener(recorders[0]);
        Activity game = activity();
        Intent request = new Intent(Intent.ACTION_PICK);
        game.startActivityForResult(request, 42);
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("k", "v"));
        game.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Each result reaches every listener in the order they were added; RESULT_OK appears as
        // -1.
        assertEquals(Arrays.asList("L0 result 42 -1 v", "L1 result 42 -1 v",
                "L0 permission 7 android.permission.CAMERA 0", "L1 permission 7 android.permission.CAMERA 0"), got);
        lifecycle.removeLifecycleListener(recorders[0]);
        got.clear();
        game.onRequestPermissionsResult(8, new String[]{"p"}, new int[]{PackageManager.PERMISSION_DENIED});
        // After removal only L1 records; PERMISSION_DENIED appears as -1.
        assertEquals(Arrays.asList("L1 permission 8 p -1"), got);

        assertSame(game, BRLifecycle.getTopActivity());
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // Setting up a second activity makes it the top activity.
        assertSame(other.get(), BRLifecycle.getTopActivity());
        other.pause();
        got.clear();
        lifecycle.addOnLifecycleListener(new BRLifecycle.SampleLifecycle() {
            @Override public void onActivityPaused(Activity a) { got.add("paused " + a.getClass().getSimpleName()); }
            @Override public void onActivityResumed(Activity a) { got.add("resumed " + a.getClass().getSimpleName()); }
        });
        // The field game, not the local of the same name, is the controller. Pausing and resuming
        // it notifies listeners in that order and makes its activity the top one again.
        this.game.pause().resume();
        assertEquals(Arrays.asList("paused MainActivity", "resumed MainActivity"), got);
        assertSame(game, BRLifecycle.getTopActivity());
    }

    /**
     * Replaces the static instance field with an object built through the declared no-argument
     * constructor, made accessible. Every later getInstance call in the test sees default
     * configuration.
     */
    private static WeltaNiaData fresh() throws Exception {
        Constructor<WeltaNiaData> constructor = WeltaNiaData.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = WeltaNiaData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        return WeltaNiaData.getInstance();
    }
}
