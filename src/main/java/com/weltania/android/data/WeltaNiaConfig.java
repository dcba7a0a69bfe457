/*
 * Interface fields are implicitly public static final, so these string literals are compile-time
 * constants copied into the code that reads them.
 */
package com.weltania.android.data;

/**
 * Built-in defaults, used when the config assets do not set UserPhone, UserApi, PayPhone or
 * SDKWebHost. An empty sdkHost is derived from userPhone by swapping "user.phone" for "sdk".
 */
public interface WeltaNiaConfig {
    String userPhone = "https://user.phone.example";
    String userApi = "https://user.api.example";
    String payPhone = "https://pay.phone.example";
    /**
     * Empty on purpose, which triggers the derivation from userPhone described above.
     */
    String sdkHost = "";
    /** Key of the channel entry in the APK's Walle block. */
    String walleChannel = "channel";
}
