/*
 * Decides once per process whether the device looks like an x86 emulator, and caches the answer in
 * two static fields. isEmulator scores three signals. The first is an x86 ABI, found through a
 * system property or the ApplicationInfo field. The second is "intel" or "amd" text in
 * /proc/cpuinfo, read two ways. The third is the result of the native detectS from the library
 * loaded in the static block. Two or more signals mean emulator.
 */
package com.weltania.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;

public class BREmulatorCheck {

    /**
     * Set after the first call, whether the checks succeed or throw, so every later call returns
     * saveIsEmu without running them again.
     */
    private static boolean isInit = false;
    public static boolean saveIsEmu = false;

    static {
        // A load failure is swallowed here; detectS then throws UnsatisfiedLinkError, which
        // isEmulator catches and turns into a cached false.
        try {
            System.loadLibrary("emulator_check");
        } catch (Exception | UnsatisfiedLinkError e) {
        }
    }

    public BREmulatorCheck() {
    }

    public static boolean isEmulator(Context context) {
        Log.i("getPaymentUrl:","isEmulator");
        if (isInit) {
            return saveIsEmu;
        } else {
            try {
                int count = 0;
                // Each group of checks adds at most one point, so three ABI hits still count once.
                boolean cpuX86 = checkX86Abi();
                boolean cpuX86_2 = checkX86Abi2(context);
                int currentArch = getSystemArch();
                boolean archX86 = currentArch == Arch.X86 || currentArch == Arch.X86_64;
                if (cpuX86 || cpuX86_2 || archX86) {
                    ++count;
                }

                boolean cpuInfoX86 = checkCpu();
                boolean cpuInfoX86_2 = checkCpu2();
                if (cpuInfoX86 || cpuInfoX86_2) {
                    ++count;
                }

                boolean nativeDetected = detectS();
                if (nativeDetected) {
                    ++count;
                }

                Log.i("getPaymentUrl:","b6:"+nativeDetected);
                // Example: an x86 ABI plus Intel text in cpuinfo, with detectS false, gives count
                // 2, so the result is true; ABI hits alone give 1 and false.
                boolean isEmu = count >= 2;

                saveIsEmu = isEmu;
                isInit = true;
                return isEmu;
            } catch (Exception | UnsatisfiedLinkError e) {
                // Any failure, including a missing native library, is cached as not-emulator.
                isInit = true;
                return false;
            }
        }
    }

    private static boolean checkX86Abi() {
        String cpuAbi = BREmulatorUtils.properties("ro.product.cpu.abi");

        Log.i("getPaymentUrl:","checkX86Abi:"+cpuAbi);

        return "x86".equals(cpuAbi) || "x86_64".equals(cpuAbi);
    }


    public static boolean checkX86Abi2(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String primaryCpuAbi = "";

        try {
            // primaryCpuAbi is read by reflection; if the field is missing or inaccessible, the
            // value stays empty and the check returns false.
            Field declaredField = ApplicationInfo.class.getDeclaredField("primaryCpuAbi");
            declaredField.setAccessible(true);
            Object value = declaredField.get(applicationInfo);
            if (value != null) {
                primaryCpuAbi = value.toString();
            }
        } catch (Exception e) {

        }

        Log.i("getPaymentUrl:","checkX86Abi2:"+primaryCpuAbi);




        return "x86".equals(primaryCpuAbi) || "x86_64".equals(primaryCpuAbi);
    }

    public static int getSystemArch() {


        // Reads the same property as checkX86Abi, but through BRPropertiesGet instead of getprop.
        String cpuAbi = BRPropertiesGet.getString("ro.product.cpu.abi");

        Log.i("getPaymentUrl:","getSystemArch:"+cpuAbi);


        if ("armeabi-v7a".equals(cpuAbi)) {
            return Arch.ARM32;
        } else if ("arm64-v8a".equals(cpuAbi)) {
            return Arch.ARM64;
        } else if ("x86".equals(cpuAbi)) {
            return Arch.X86;
        } else {
            // Any other or empty ABI value maps to Arch.ARM64, so it never counts as x86.
            return "x86_64".equals(cpuAbi) ? Arch.X86_64 : Arch.ARM64;
        }
    }
    //获取设备信息
    private static boolean checkCpu() {

        String cpuInfo = BREmulatorUtils.readCpuInfo();

        Log.i("getPaymentUrl:","checkCpu:"+cpuInfo);

        // Matching ignores case, and an empty read counts as no match.
        return TextUtils.isEmpty(cpuInfo) ? false : cpuInfo.toLowerCase().contains("intel") || cpuInfo.toLowerCase().contains("amd");
    }

    private static boolean checkCpu2() {
        // The whole string is one shell line, which execCommand writes to the input of sh.
        String[] cpuInfoCommand = new String[]{"cat /proc/cpuinfo"};
        String result = BREmulatorUtils.execCommand(cpuInfoCommand, false, true);

        Log.i("getPaymentUrl:","checkCpu2:"+result);

        return TextUtils.isEmpty(result) ? false : result.toLowerCase().contains("intel") || result.toLowerCase().contains("amd");
    }

    public static native boolean detectS();

    public interface Arch {
        int X86 = 0;
        int X86_64 = 1;
        int ARM32 = 2;
        int ARM64 = 3;
    }
}
