/*
 * Shared constants held as interface fields, which are implicitly public static final: map key
 * names, JSON file names, default platform and payment codes, the RSA public key for the signed
 * config, and server request paths grouped in Api.
 */
package com.weltania.android.data;

public interface BRConstant {
    int versionCode = -1;
    String versionName = "";

    /**
     * WeltaNiaData.getSdkPlatform returns this when no platform has been set.
     */
    String sdkPlatform = "yxchannelmain";
    /**
     * These two are key names inside WeltaNiaData's config map, not the id and key values themselves.
     */
    String appId = "AppId";
    String appKey = "AppKey";
    String signJson = "weltania_sign_config.json";
    /**
     * WeltaNiaData.getPaymentCode returns this when no payment code has been set.
     */
    String paymentCode = "boRan";
    int    floatingSize = 48;
    String configJson = "weltania_config.json";
    String channelJson = "weltania_channel.json";
    String jsInterface = "appAndroidJS";

    String googleChannel = "googleplay";
    /**
     * Public key used by WeltaNiaData.setSdkSign to decrypt the "Sign" payload.
     */
    String rsaPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCXVfYj8uxD08XhVbHOCMRW2FmY21PdAokpnWB1HNCDn4TBu7N/eNvV6MRgGAZyhFAq3okPy4FMVLCP7YX8bt/kU1kkQT2su0+m6wTivkMD6WIpij8nJjLuhk2HHeMptzfwdFecfGNnDYSzCUqUCzkB/ghBfqZQl5o31ttlwIYlyQIDAQAB";
    long   autoLoginDelay = 3000L;

    /** Sdk服务器的请求路径 */
    interface Api {

        /**
         * Each path starts with a slash and carries no host.
         */
        String logTrumpet     = "/trumpet/check";
        String reqRedirect    = "/handle_request";
        String bindPhone      = "/info/phone_bind/auth_code";
        String sdkIdentify    = "/game/sdk/identify";
        String setIdentify    = "/info/identify_set";
        String orderQuery     = "/game/check_pay_status";
        String regAccount     = "/reg/user_name";
        String uploadRole     = "/game_role";
        String setTrumpet     = "/trumpet/set_remark";
        String trumpets       = "/trumpet/list";
        String addTrumpet     = "/trumpet/add";
        String regCodeNum     = "/reg/get_phone";
        String regPhone       = "/reg/auth_phone";
        String trackerLog     = "/ad_sdk_send_info";
        String areaCode       = "/language/sms_code";
        String authLogin      = "/login/auth";
        String userLogin      = "/login/user";
        String bindCode       = "/info/phone_bind/get_code";
        String productPay     = "/game/init";
        String channelLog     = "/login/platform";
        String userLogout     = "/logout";
        String crashCommit    = "/crash";
        String initSdk        = "/init";
    }
}
