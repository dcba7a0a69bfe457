/*
 * Checks the HTTP layer behind BRUtils. That covers the common parameters added to every request,
 * redirect and retry handling of the shared OkHttp client and of BRIntercept, and how
 * BRHttpListener reports results, shows its loading box and reacts to a missing network. Requests
 * go either to the SdkTestCase server or to local servers started inside a test. Recorder turns
 * each callback into a string in results, so a test can wait for the first entry and compare it.
 */
package com.weltania.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.weltania.android.SdkTestCase;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.ui.BRUILoading;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRulesTest extends SdkTestCase {

    /**
     * Filled by listener callbacks and polled by await. The copy-on-write list lets writes and
     * reads come from different threads without locking.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    private class Recorder extends BRHttpListener {
        Recorder(String hint) {
            super(hint);
        }

        @Override
        protected void onSuccess(String body) throws Throwable {
            // A success whose data is null records an empty account. The wrong-password case below
            // shows a server refusal arriving at onFailure with the server's message.
            JSONObject data = checkSuccess(body).getData();
            results.add("ok:" + (data == null ? "" : data.getJSONObject("user").getString("account")));
        }

        @Override
        protected void onFailure(Throwable e, String msg) {
            // The base onFailure is still called, so its toast appears.
            super.onFailure(e, msg);
            results.add("fail:" + msg);
        }
    }

    /**
     * Sends one form POST without a loading hint and returns the first recorded outcome. results
     * is cleared first so an answer from an earlier step cannot be taken.
     */
    private String post(String path, BRHashMap body) {
        results.clear();
        BRUtils.httpPost(server.baseUrl() + path, body, new Recorder(null));
        await(path, () -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void everyPostCarriesTheCommonParametersBuiltAtSendTime() throws Exception {
        initSdk();
        WeltaNiaData.getInstance().setLoginResult(new JSONObject(
                "{\"user\":{\"userToken\":\"ut1\",\"trumpet\":{\"trumpetToken\":\"tt1\"}}}"));
        // The test server has no /probe handler, so the call fails with its message, yet the
        // request is still recorded. Spaces, &, = and non-ASCII text survive form encoding.
        assertEquals("fail:Unknown request: /probe", post("/probe", new BRHashMap("account", "a b&c=d").put("nick", "李雷")));
        Map<String, String> sent = server.lastRequest("/probe");
        assertEquals("a b&c=d", sent.get("account"));
        assertEquals("李雷", sent.get("nick"));
        // 23 fields in total: the two given ones plus 21 common ones.
        assertEquals(23, sent.size());
        assertEquals(WeltaNiaData.getAppId(), sent.get("appId"));
        assertFalse(sent.get("appId").isEmpty());
        assertEquals(WeltaNiaData.getAppKey(), sent.get("appKey"));
        assertEquals("android", sent.get("gamePlatform"));
        assertEquals("yxchannelmain", sent.get("sdkPlatform"));
        assertEquals("-1", sent.get("sdkVersionCode"));
        assertEquals("ut1", sent.get("userToken"));
        assertEquals("tt1", sent.get("trumpetToken"));
        assertEquals("zh-CN", sent.get("language"));
        assertEquals(BRUtils.getDeviceId(), sent.get("deviceId"));
        assertEquals(32, sent.get("deviceId").length());
        assertTrue(sent.get("simulator").matches("[01]"));

        WeltaNiaData.getInstance().onLogout();
        post("/empty", null);
        Map<String, String> empty = server.lastRequest("/empty");
        // After logout both token fields are still sent, but empty; a null body therefore yields
        // only the 21 common fields.
        assertEquals(21, empty.size());
        assertEquals("", empty.get("trumpetToken"));
        assertEquals("", empty.get("userToken"));

        OkHttpClient client = BRUtils.getOkHttp();
        // A form body built directly on the shared client also gets the common fields, and the
        // caller's own fields survive encoding.
        client.newCall(new Request.Builder().url(server.baseUrl() + "/form")
                .post(new FormBody.Builder().add("q", "1+1 = 2&x").add("名", "值").build()).build()).execute().close();
        Map<String, String> form = server.lastRequest("/form");
        assertEquals("1+1 = 2&x", form.get("q"));
        assertEquals("值", form.get("名"));
        assertEquals("android", form.get("gamePlatform"));
        client.newCall(new Request.Builder().url(server.baseUrl() + "/json")
                .post(RequestBody.create(MediaType.get("application/json"), "{\"k\":1}")).build()).execute().close();
        // The JSON body's key is not recorded; only the 21 common fields arrive as form fields.
        assertEquals(21, server.lastRequest("/json").size());
        client.newCall(new Request.Builder().url(server.baseUrl() + "/get?q=1").build()).execute().close();
        // A GET gets no common parameters; only its own query is recorded.
        assertEquals("{q=1}", String.valueOf(server.lastRequest("/get")));
    }

    @Test
    public void redirectsAreFollowedWithTheBodyAndFailuresAndTimeoutsRetriedOnlyAsAsked() throws Exception {
        initSdk();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        AtomicInteger flaky = new AtomicInteger();
        // One handler answers every path with the request method, the Referer header and whether
        // the body contains appId=, so each response shows how its request arrived.
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Referer") + " " + body.contains("appId=");
            int code = 200;
            // /old redirects with 302 to /new. /moved answers 301 without a Location header.
            // /flaky fails with 500 until its third call. /down always fails with 503, and flaky
            // counts its calls too.
            if (path.equals("/old")) {
                ex.getResponseHeaders().set("Location", base + "/new");
                code = 302;
            } else if (path.equals("/moved")) {
                code = 301;
            } else if (path.equals("/flaky")) {
                code = flaky.incrementAndGet() < 3 ? 500 : 200;
            } else if (path.equals("/down")) {
                flaky.incrementAndGet();
                code = 503;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        http.start();
        // Accepts connections but never answers, which forces read timeouts.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        List<Socket> calls = new CopyOnWriteArrayList<>();
        try {
            OkHttpClient client = BRUtils.getOkHttp();
            try (Response r = client.newCall(new Request.Builder().url(base + "/old").post(new FormBody.Builder().build()).build()).execute()) {
                assertEquals(200, r.code());
                assertEquals(base + "/new", r.request().url().toString());
                // The followed redirect stays a POST, carries the old URL as Referer and still
                // holds the common parameters.
                assertEquals("POST " + base + "/old true", r.body().string());
            }
            try (Response r = client.newCall(new Request.Builder().url(base + "/moved").build()).execute()) {
                // A 301 without a Location header is returned as it is.
                assertEquals(301, r.code());
            }
            try (Response r = client.newCall(new Request.Builder().url(base + "/flaky").build()).execute()) {
                assertEquals(500, r.code());
                // The shared client never retries a 500: the server saw exactly one call.
                assertEquals(1, flaky.get());
            }
            flaky.set(0);
            // BRIntercept.header(2, false) retries a failing status up to twice, so /flaky
            // succeeds on its third call. Redirects are turned off on this client.
            OkHttpClient retrying = new OkHttpClient.Builder().followRedirects(false)
                    .addInterceptor(BRIntercept.header(2, false)).build();
            try (Response r = retrying.newCall(new Request.Builder().url(base + "/flaky").build()).execute()) {
                assertEquals(200, r.code());
                assertEquals(3, flaky.get());
            }
            try (Response r = retrying.newCall(new Request.Builder().url(base + "/old").build()).execute()) {
                assertEquals(302, r.code());
            }
            flaky.set(0);
            try (Response r = retrying.newCall(new Request.Builder().url(base + "/down").build()).execute()) {
                assertEquals(503, r.code());
                // /down is hit three times, one try plus two retries, and the last 503 is
                // returned.
                assertEquals(3, flaky.get());
            }
            // 200 ms read timeout, with the whole call capped at 5 seconds, so three timed-out
            // attempts fit well inside the cap.
            OkHttpClient impatient = retrying.newBuilder().readTimeout(200, TimeUnit.MILLISECONDS).callTimeout(5, TimeUnit.SECONDS).build();
            Request unanswered = new Request.Builder().url("http://127.0.0.1:" + silent.getLocalPort() + "/").build();
            // Keeps accepting connections until silent is closed, so calls counts every attempt.
            new Thread(() -> {
                try {
                    while (true) calls.add(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            assertThrows(SocketTimeoutException.class, () -> impatient.newCall(unanswered).execute());
            // Timeouts are retried like failing statuses: three connections were made before the
            // exception surfaced.
            assertEquals(3, calls.size());
        } finally {
            // Stops the servers and closes the accepted sockets even when an assertion fails.
            http.stop(0);
            silent.close();
            for (Socket call : calls) call.close();
        }
    }

    @Test
    public void listenerDeliversSuccessOrTheServersMessageAndDismissesItsBox() throws Exception {
        initSdk();
        server.addAccount("lilei", "pw1");
        BRUtils.httpPost(WeltaNiaData.getUserPhone("/login/user"), new BRHashMap("userName", "lilei").put("userTemp", "pw1"),
                new Recorder("Logging in"));
        await("login answer", () -> !results.isEmpty());
        assertEquals("[ok:lilei]", results.toString());
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof BRUILoading);
        assertEquals("Logging in", text(box, "brMessage"));
        assertFalse(box.isShowing());

        // A refused login arrives as a failure carrying the server's message, which is also
        // toasted.
        assertEquals("fail:Wrong password", post("/login/user", new BRHashMap("userName", "lilei").put("userTemp", "pw2")));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        ConnectivityManager manager = (ConnectivityManager) activity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, httpPost shows a dialog instead of sending; the last recorded
        // request is still the earlier pw2 one.
        shadowOf(manager).setActiveNetworkInfo(null);
        results.clear();
        BRUtils.httpPost(WeltaNiaData.getUserPhone("/login/user"), new BRHashMap("userName", "lilei").put("userTemp", "pw1"),
                new Recorder(null));
        Dialog offline = awaitDialog("brPositive");
        assertEquals("pw2", server.lastRequest("/login/user").get("userTemp"));
        // The network is restored before the tap, so tapping the positive button resends the
        // request and it succeeds.
        shadowOf(manager).setActiveNetworkInfo(network);
        tap(offline, "brPositive");
        await("retried login", () -> !results.isEmpty());
        assertEquals("[ok:lilei]", results.toString());

        server.stop();
        // With the server stopped, the failure still carries a non-empty message.
        String failure = post("/login/user", new BRHashMap("userName", "lilei"));
        assertTrue(failure, failure.startsWith("fail:") && failure.length() > 5);
    }
}
