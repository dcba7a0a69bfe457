/*
 * Checks the SDK's side reports: the analytics line logged at init, the crash handler present once
 * the protocol dialog shows, the reading of shell output in BREmulatorUtils, and the emulator flag
 * sent with init requests. The crash and emulator tests change process-wide state: the default
 * uncaught handler and BREmulatorCheck's static fields. They restore that state in finally blocks
 * so later tests in the same sandbox start clean.
 */
package com.weltania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.utils.BREmulatorCheck;
import com.weltania.android.utils.BREmulatorUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ReportingTest extends SdkTestCase {

    /**
     * Keeps only the message texts logged under the tag, in logging order.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void initFeedsTheAnalyticsWithTheManifestIds() {
        initSdk();
        // Init logs exactly one line under this tag, built from the ids in the manifest.
        assertEquals(List.of("Read Toutiao SDK info, id:000000channel:default"), logs("Logger.GLOBAL_TAG"));
    }

    @Test
    public void uncaughtCrashesAreLoggedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is set before the SDK installs its own, so the SDK's handler has it
        // as the previous one to hand crashes on to.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        // Clearing installed makes the crash handler install again in this test, even if an
        // earlier test already installed it.
        ReflectionHelpers.setField(com.weltania.android.utils.BRCrash.getInstance(), "installed", false);
        try {
            WeltaNiaApi.getInstance().onProtocol();
            // By the time the protocol dialog shows, the crash handler is in place, so the
            // worker's throw reaches it.
            awaitDialog("brPositive");
            IllegalStateException boom = new IllegalStateException("boom");
            Thread worker = new Thread(() -> { throw boom; }, "game-worker");
            worker.start();
            worker.join();
            assertEquals(List.of(boom), handedOn);
            // The SDK logs the crash under its own tag, with the name of the thread that died.
            assertTrue(logs("WeltaNia").contains("Uncaught exception in game-worker"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void shellOutputLongerThanThePipeNeitherBlocksTheShellNorIsCut() throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // seq 1 20000 prints more than a pipe buffer holds. With the last flag true, all of it
        // comes back with the newlines dropped; with false, the result is an empty string. Both
        // calls run on a worker with a 10 s limit, so a blocked shell fails the test instead of
        // hanging it.
        String[] seq = {"seq 1 20000"};
        try {
            Future<String> read = worker.submit(() -> BREmulatorUtils.execCommand(seq, false, true));
            assertEquals(IntStream.rangeClosed(1, 20000).mapToObj(String::valueOf).collect(Collectors.joining()), read.get(10, TimeUnit.SECONDS));
            assertEquals("", worker.submit(() -> BREmulatorUtils.execCommand(seq, false, false)).get(10, TimeUnit.SECONDS));
        } finally {
            worker.shutdownNow();
        }
    }

    private String simulatorFlag(String abi) {
        // Resetting isInit makes the next init evaluate the emulator check again under the
        // overridden ABI.
        ReflectionHelpers.setStaticField(BREmulatorCheck.class, "isInit", false);
        ShadowSystemProperties.override("ro.product.cpu.abi", abi);
        int before = events.size();
        WeltaNiaApi.getInstance().onInit();
        // Waits for any one new event, then reads the simulator field of the latest /init request.
        await("init", () -> events.size() > before);
        return server.lastRequest("/init").get("simulator");
    }

    @Test
    public void emulatorFlagNeedsTwoSignalsAndIsSentWithRequests() throws Exception {
        WeltaNiaApi.getInstance().onProtocol();
        awaitDialog("brPositive");
        // The flag needs an x86 ABI and also an Intel or AMD host CPU, so the expected value
        // depends on /proc/cpuinfo: arm64 gives "0", and x86_64 gives "1" only on such a CPU.
        String cpu = Files.readString(Path.of("/proc/cpuinfo")).toLowerCase();
        boolean intelOrAmd = cpu.contains("intel") || cpu.contains("amd");
        try {
            assertEquals("0", simulatorFlag("arm64-v8a"));
            assertEquals(intelOrAmd ? "1" : "0", simulatorFlag("x86_64"));
            // isInit is not reset here, so switching back to an arm ABI still sends the flag found
            // before. Two earlier inits plus this one make events.size() reach 3.
            ShadowSystemProperties.override("ro.product.cpu.abi", "arm64-v8a");
            WeltaNiaApi.getInstance().onInit();
            await("third init", () -> events.size() == 3);
            assertEquals(intelOrAmd ? "1" : "0", server.lastRequest("/init").get("simulator"));
        } finally {
            // Both static fields are reset so a flagged result does not leak into later tests.
            ReflectionHelpers.setStaticField(BREmulatorCheck.class, "isInit", false);
            ReflectionHelpers.setStaticField(BREmulatorCheck.class, "saveIsEmu", false);
        }
    }
}
