/*
 * Fields of the /init reply. Each integer flag is turned into a boolean by comparison with a fixed
 * value. The remaining fields are URLs, titles and the platform map, each returned as stored.
 */
package com.weltania.android.data;

import java.util.Map;

/**
 * Data of /init. Flags count only when 1.
 */
public class BRInitResult {
    private int isShowApp;
    private int isCloseProvider;
    /**
     * isMainLogin() is true only at exactly 1, so a value of 2 reads as false.
     */
    private int isMainLogin;
    /** 0 none, 1 optional, 2 forced. */
    private int updateType;
    private String updateApk;
    private String sdkTitle;
    private String authBox;
    private String boxUrl;
    private String fcmUrl;
    private String findPwd;
    private String xyUrl;
    private String ysUrl;
    private Map<String, String> platforms;

    /**
     * Despite the name, it turns on the captcha check before login (DataKeeper.isShowVerify).
     */
    public int getIsShowApp() {
        return isShowApp;
    }

    /**
     * Returned raw, unlike the other flags, so each caller does its own comparison.
     */
    public int getIsCloseProvider() {
        return isCloseProvider;
    }

    public boolean isMainLogin() {
        return isMainLogin == 1;
    }

    public boolean hasUpdate() {
        // Any positive value counts. For example, 1 gives hasUpdate true and forceUpdate false, 2
        // makes both true, and 0 or a negative value makes both false.
        return updateType > 0;
    }

    public boolean forceUpdate() {
        return updateType == 2;
    }

    public String updateApk() {
        return updateApk;
    }

    public String getSdkTitle() {
        return sdkTitle;
    }

    /**
     * Package name of the game box app.
     */
    public String getAuthBox() {
        return authBox;
    }

    public String getBoxUrl() {
        return boxUrl;
    }

    public String getFcmUrl() {
        return fcmUrl;
    }

    public String getFindPwd() {
        return findPwd;
    }

    public String getXyUrl() {
        return xyUrl;
    }

    public String getYsUrl() {
        return ysUrl;
    }

    public Map<String, String> getPlatforms() {
        return platforms;
    }
}
