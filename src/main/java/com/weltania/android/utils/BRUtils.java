/*
 * Gathers the SDK's static helpers, most of which reach the app through WeltaNiaCore.getContext()
 * and need it set first. Device identifiers are cached in WeltaNiaData once non-empty, so later
 * calls skip the system lookup. Each HTTP helper builds an OkHttp request, then enqueue asks the
 * listener about the network and passes a closure that rebuilds the same request for a retry. One
 * lazily built client, shared through getOkHttp, carries BRIntercept's interceptors, and setOkHttp
 * swaps it for all later requests. The screen and font helpers change DisplayMetrics and
 * Configuration in place.
 */
package com.weltania.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRConstant;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.ui.BRUIConfirm;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Static helpers of the SDK: threading, views and screen, app and device information, assets,
 * and the shared OkHttp client. Context comes from WeltaNiaCore.getContext().
 */
public class BRUtils {

    /**
     * Built on first use by getOkHttp. Both accessors are synchronized on the class, so concurrent
     * first calls build only one client.
     */
    private static OkHttpClient okHttp;

    /**
     * A Runnable whose failures, any Throwable from onRunning, go to onFailure instead of the
     * thread. It may be run or posted again.
     */
    public static abstract class Worker implements Runnable {

        @Override
        public void run() {
            // Catching Throwable sends errors as well as exceptions to onFailure. A failing Worker
            // posted to a Handler therefore does not crash the thread, unless onFailure itself
            // throws.
            try {
                onRunning();
            } catch (Throwable e) {
                onFailure(e);
            }
        }

        protected abstract void onRunning() throws Throwable;

        protected void onFailure(Throwable e) {
            BRLogger.w(e);
        }
    }

    /**
     * True for null, empty text, an empty collection or map, and a zero-length array.
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        } else if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        } else if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        } else if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        } else if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        // Any other object counts as non-empty, including 0, false and a Boolean.
        return false;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static String fmtNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Joins base and path with one "/". An empty path gives base; an absolute http(s) path is
     * returned as is.
     */
    public static String fmtUrl(String base, String path) {
        if (isEmpty(path)) {
            return fmtNull(base);
        }
        // An empty base returns path unchanged, so a relative path stays relative.
        if (path.startsWith("http://") || path.startsWith("https://") || isEmpty(base)) {
            return path;
        }
        // A trailing slash on base and a leading slash on path are each trimmed once. So ("api/",
        // "/login") and ("api", "login") both give "api/login".
        String head = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return head + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String fmtError(Throwable e) {
        // Falls back to the simple class name, such as SocketTimeoutException, when the message is
        // null or empty.
        return isEmpty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
    }

    /**
     * Always posts, even when called on the main thread.
     */
    public static void mainThread(Runnable runnable) {
        // When the caller is already on the main thread, the code after this call runs before the
        // runnable. A new Handler is made each time, so a posted runnable cannot be removed later.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void mainThread(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void shortToast(final String msg) {
        if (isEmpty(msg)) {
            return;
        }
        Runnable toast = () -> Toast.makeText(WeltaNiaCore.getContext(), msg, Toast.LENGTH_SHORT).show();
        // Unlike mainThread, this shows the toast at once when called on the main thread; other
        // threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            mainThread(toast);
        }
    }

    public static void setOnClick(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard() {
        InputMethodManager manager = (InputMethodManager) WeltaNiaCore.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void setClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) WeltaNiaCore.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void openBrowser(String url) {
        if (isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may be the Application and not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WeltaNiaCore.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught here. Uri.parse does not validate, so a malformed
            // url reaches startActivity.
            BRLogger.w(e, "No browser for %s", url);
        }
    }

    /**
     * Closes quietly: null is ignored and a failure to close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The color with its alpha replaced, e.g. 0.25 gives 0x40.
     */
    public static int setAlpha(float alpha, int color) {
        // Math.round(0.25 * 255) is round(63.75) = 64 = 0x40, shifted into the top byte, while the
        // mask keeps the color's RGB bytes.
        return (Math.round(alpha * 255) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Random lowercase letters and digits.
     */
    public static String randStr(int len) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        // Each of the 36 characters is equally likely. len 0 gives "", and a negative len throws
        // from the StringBuilder capacity.
        Random random = new Random();
        StringBuilder builder = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /**
     * 32 lowercase hex digits of the MD5 of the UTF-8 text; "" on failure.
     */
    public static String getLongMd5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as unsigned. %032x restores the leading zeros the number
            // would drop, for example when the digest starts with 0x0f.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // A null s throws inside the try, so it also gives "".
            BRLogger.w(e);
            return "";
        }
    }

    public static int dp2px(float dp) {
        return dp2px(WeltaNiaCore.getContext(), dp);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 10
        // dp at density 2.625 is 26.25 + 0.5, which gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Without the system font scale: callers multiply by WeltaNiaData.getFontScale() themselves.
     */
    public static int sp2px(float sp) {
        return dp2px(sp);
    }

    public static int getScreenW() {
        return getScreenWidth(WeltaNiaCore.getContext());
    }

    public static int getScreenH() {
        return getScreenHeight(WeltaNiaCore.getContext());
    }

    public static int getScreenWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    private static DisplayMetrics realMetrics(Context context) {
        // getRealMetrics measures the whole display including the system bars, so these sizes can
        // exceed the app's window.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static boolean isPortrait() {
        // A square screen counts as landscape.
        return getScreenH() > getScreenW();
    }

    public static boolean isFullscreen(Activity activity) {
        return activity != null
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Applies the auto-scale: the screen width becomes minScreenDp dp, on the context's and the top
     * activity's metrics.
     */
    public static void setMinScreen(Context context, int minScreenDp) {
        DisplayMetrics[] all = {context.getResources().getDisplayMetrics(),
                BRLifecycle.getTopActivity().getResources().getDisplayMetrics()};
        for (DisplayMetrics metrics : all) {
            // For example, a 1080-pixel-wide screen with minScreenDp 360 gets density 3.0 and
            // densityDpi 480, so 360 dp spans the full width. The formula reads only widthPixels,
            // so applying it twice to a shared metrics object gives the same result. Setting
            // scaledDensity to density drops the system font scale from sp sizes.
            metrics.density = (float) metrics.widthPixels / minScreenDp;
            metrics.scaledDensity = metrics.density;
            metrics.densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
        }
    }

    public static String getAppName() {
        Context context = WeltaNiaCore.getContext();
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static Drawable getAppIcon() {
        Context context = WeltaNiaCore.getContext();
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    public static int getVersionCode() {
        try {
            Context context = WeltaNiaCore.getContext();
            // Any lookup failure gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName() {
        try {
            Context context = WeltaNiaCore.getContext();
            return fmtNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "WIFI", "2G" to "5G", "NONE" when offline, "UNKNOWN" for anything else.
     */
    public static String getNetWorkMode() {
        try {
            ConnectivityManager manager = (ConnectivityManager) WeltaNiaCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A connected network whose subtype is not listed below, such as Ethernet, reaches the
            // default case and gives UNKNOWN.
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                default:
                    return "UNKNOWN";
            }
        } catch (Throwable e) {
            // The broad catch also covers a missing network-state permission, which then reads as
            // UNKNOWN rather than NONE.
            return "UNKNOWN";
        }
    }

    public static String getBrandModel() {
        return Build.BRAND + " " + Build.MODEL;
    }

    /**
     * MD5 of the Android ID, kept as the install id.
     */
    public static String getDeviceId() {
        String id = WeltaNiaData.getInstallId();
        // The id is derived only when WeltaNiaData has none, so once stored it stays the same
        // across calls.
        if (isEmpty(id)) {
            id = getLongMd5(getAndroidId());
            WeltaNiaData.getInstance().setInstallId(id);
        }
        return id;
    }

    /**
     * The wlan0 hardware address, "" when the system hides it.
     */
    public static String getMacAddress() {
        String mac = WeltaNiaData.getMacAddress();
        if (isEmpty(mac)) {
            try {
                // The scan does not stop at a match. Every wlan0 with an address is cached, and
                // the last one wins.
                for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] address = network.getHardwareAddress();
                    if ("wlan0".equalsIgnoreCase(network.getName()) && address != null) {
                        StringBuilder builder = new StringBuilder();
                        for (byte b : address) {
                            // %02x prints a negative byte as its unsigned value, so (byte) 0xA4
                            // prints "a4".
                            builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
                        }
                        mac = builder.toString();
                        WeltaNiaData.getInstance().setMacAddress(mac);
                    }
                }
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        }
        return fmtNull(mac);
    }

    public static String getAndroidId() {
        String id = WeltaNiaData.getAndroidId();
        if (isEmpty(id)) {
            // A null from Settings.Secure becomes "". Because isEmpty treats it as missing, the
            // next call reads it again.
            id = fmtNull(Settings.Secure.getString(WeltaNiaCore.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            WeltaNiaData.getInstance().setAndroidId(id);
        }
        return id;
    }

    /**
     * The IMEI, readable only below Android 10 with READ_PHONE_STATE; otherwise "".
     */
    @SuppressWarnings("deprecation")
    public static String getAndroidImei() {
        String imei = WeltaNiaData.getAndroidIMEI();
        if (isEmpty(imei) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                TelephonyManager manager = (TelephonyManager) WeltaNiaCore.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                imei = fmtNull(manager.getDeviceId());
                WeltaNiaData.getInstance().setAndroidIMEI(imei);
            } catch (Throwable e) {
                // A missing READ_PHONE_STATE throws SecurityException and lands here. imei stays
                // uncached, so a later call tries again.
                BRLogger.w(e);
            }
        }
        return fmtNull(imei);
    }

    public static boolean isSimulator() {
        return BREmulatorCheck.isEmulator(WeltaNiaCore.getContext());
    }

    /**
     * The Application from ActivityThread, or null.
     */
    public static Application invokeApp() {
        try {
            // Callers such as BRShared.prefs get null when this reflection fails.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            BRLogger.w(e);
            return null;
        }
    }

    /**
     * The first activity that ActivityThread holds as not paused, or null.
     */
    public static Activity invokeActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            // The first record whose paused flag is false is returned. With several unpaused
            // activities, the map's iteration order decides which one.
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    Field activity = record.getClass().getDeclaredField("activity");
                    activity.setAccessible(true);
                    return (Activity) activity.get(record);
                }
            }
        } catch (Throwable e) {
            BRLogger.w(e);
        }
        return null;
    }

    /**
     * True when this process is the app's main process, or when its name cannot be found.
     */
    public static boolean isMainProcess(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A secondary process named like pkg:remote does not equal the package name pkg, so it
            // returns false.
            name = Application.getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null list leaves name null, which counts as the main process.
            if (manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
        }
        return name == null || name.equals(context.getPackageName());
    }

    /**
     * The boolean manifest meta-data "isSingleWeltaNia", false when absent.
     */
    public static boolean isSingleWELTANIA(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A value of another type, such as the string "true", makes getBoolean return the
            // default false.
            return metaData != null && metaData.getBoolean("isSingleWeltaNia", false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The whole asset as UTF-8 text, "" when it is missing or unreadable.
     */
    public static String readAssetsString(String name) {
        // A null context fails while the stream is being opened; that failure lands in the catch
        // and also gives "".
        try (InputStream in = WeltaNiaCore.getContext().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            BRLogger.w(e, "Read asset [%s] failed", name);
            return "";
        }
    }

    /**
     * Copies the asset named target.getName() over target and makes the copy read-only, as
     * DexClassLoader requires of loaded files.
     */
    public static void copyAssetsFile(Context context, File target) throws IOException {
        // Deleting first matters because a read-only copy left by an earlier call could not be
        // opened for writing.
        target.getParentFile().mkdirs();
        target.delete();
        try (InputStream in = context.getAssets().open(target.getName());
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
        target.setReadOnly();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Only the n bytes actually read are written, so a short final read copies no leftover
        // bytes from the buffer.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Reads key from the Walle channel JSON (APK Signing Block entry 0x71777777) of the installed
     * APK; "" when there is none.
     */
    public static String getApkChannel(Context context, String key) {
        if (context == null) {
            return "";
        }
        // sourceDir is the installed base APK, which is read in place.
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            long eocd = -1;
            // The ZIP end-of-central-directory record is at least 22 bytes and may be followed by
            // a comment of up to 0xFFFF bytes. Its signature is therefore searched backwards over
            // that window, read little-endian through reverseBytes.
            for (long i = apk.length() - 22; i >= 0 && i >= apk.length() - 22 - 0xFFFF; i--) {
                apk.seek(i);
                if (Integer.reverseBytes(apk.readInt()) == 0x06054b50) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                return "";
            }
            apk.seek(eocd + 16);
            // Offset 16 of that record holds the central directory's start as an unsigned 32-bit
            // value. The mask keeps large offsets from turning negative.
            long centralDir = Integer.reverseBytes(apk.readInt()) & 0xFFFFFFFFL;
            byte[] magic = new byte[16];
            // The 16-byte magic of the APK signing block sits right before the central directory.
            apk.seek(centralDir - 16);
            apk.readFully(magic);
            if (!"APK Sig Block 42".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return "";
            }
            // The block size is stored 8 bytes before the magic and does not count its own leading
            // 8-byte field. So centralDir minus that size is the first pair.
            apk.seek(centralDir - 24);
            // Pairs of (8-byte length, 4-byte id, value) run from the block start to its footer.
            for (long pos = centralDir - Long.reverseBytes(apk.readLong()); pos < centralDir - 24; ) {
                apk.seek(pos);
                long length = Long.reverseBytes(apk.readLong());
                if (Integer.reverseBytes(apk.readInt()) == 0x71777777) {
                    // length counts the 4-byte id plus the value, hence the minus 4. The file is
                    // already positioned just past the id.
                    byte[] value = new byte[(int) length - 4];
                    apk.readFully(value);
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString(key, "");
                }
                // Each pair takes its 8-byte length field plus length bytes.
                pos += 8 + length;
            }
        } catch (Throwable e) {
            // A truncated file, malformed block or bad JSON ends here, and the method returns "".
            BRLogger.w(e, "Read apk channel failed");
        }
        return "";
    }

    public static boolean isGooglePlatform() {
        return TextUtils.equals(WeltaNiaData.getPlatform(), BRConstant.googleChannel);
    }

    public static Locale getLangLocale(Context context) {
        // forLanguageTag does not throw on an ill-formed tag; it drops the bad subtags.
        return Locale.forLanguageTag(WeltaNiaData.getLanguage());
    }

    /**
     * Keeps the system font scale in WeltaNiaData and resets the activity's to 1, so text sizes
     * are scaled once, by the SDK.
     */
    public static void adjustFontScale(Activity activity) {
        // Resources.getSystem() keeps the device's own font scale after the activity's copy has
        // been reset below, so it is read from there every time.
        WeltaNiaData.getInstance().setFontScale(Resources.getSystem().getConfiguration().fontScale);
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        // Resetting only when needed avoids a redundant updateConfiguration.
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    public static void setKeepScreen(boolean on) {
        // The flag goes on whichever window BRLifecycle reports as top and stays with that window
        // after another activity comes forward.
        Window window = BRLifecycle.getTopActivity().getWindow();
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Starts the app's launch activity in a new task, then ends this process.
     */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // CLEAR_TASK together with NEW_TASK drops the existing task's activities, so the
            // relaunch starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        // The process is killed even when there is no launch intent.
        Process.killProcess(Process.myPid());
    }

    public static void exitApp() {
        BRLifecycle.getInstance().clearActivities();
        Process.killProcess(Process.myPid());
    }

    /**
     * Posts a form: multipart with the body's entries (null as ""), or an empty form for no body.
     * The common parameters are added by BRIntercept.body().
     */
    public static Call httpPost(final String url, final BRHashMap body, final BRHttpListener listener) {
        RequestBody requestBody;
        if (isEmpty(body)) {
            // An empty body still sends an empty form, because OkHttp requires a body for POST.
            requestBody = new FormBody.Builder().build();
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                // Every value is sent as text: 3 becomes "3", and a nested map becomes its
                // toString form.
                builder.addFormDataPart(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
            requestBody = builder.build();
        }
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // The retry captures the same map, so a retried post rebuilds the request from the map's
        // contents at retry time.
        return enqueue(request, listener, confirm -> httpPost(url, body, listener));
    }

    /**
     * A GET with the query's entries, if any, added as URL parameters.
     */
    public static Call httpGet(final String url, final BRHashMap query, final BRHttpListener listener) {
        // A malformed url makes HttpUrl.get throw to the caller before anything is queued.
        // addQueryParameter percent-encodes, so callers pass raw names and values.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (query != null) {
            for (Map.Entry<String, Object> entry : query.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        return enqueue(request, listener, confirm -> httpGet(url, query, listener));
    }

    /**
     * Nothing is sent while the listener reports no network; its retry issues the request again.
     */
    private static Call enqueue(Request request, BRHttpListener listener, BRValueListener<BRUIConfirm> onRetry) {
        Call call = getOkHttp().newCall(request);
        // The Call is returned even when it was not sent, so callers get a handle either way. The
        // listener doubles as the OkHttp callback.
        if (listener.isNetworkActive(onRetry)) {
            call.enqueue(listener);
        }
        return call;
    }

    /**
     * The client has BRIntercept's header, body and logger interceptors, outermost first, and
     * leaves redirects to the header interceptor.
     */
    public static synchronized OkHttpClient getOkHttp() {
        if (okHttp == null) {
            // No timeouts are set, so OkHttp's defaults apply.
            okHttp = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .addInterceptor(BRIntercept.header(0, true))
                    .addInterceptor(BRIntercept.body())
                    .addInterceptor(BRIntercept.logger())
                    .build();
        }
        return okHttp;
    }

    public static synchronized void setOkHttp(OkHttpClient client) {
        // Only requests built after this call use the new client. Passing null makes the next
        // getOkHttp build the default client again.
        okHttp = client;
    }
}
