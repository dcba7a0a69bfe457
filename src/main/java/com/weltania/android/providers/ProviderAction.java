/*
 * Base contract for an analytics or attribution provider. Subclasses must supply a name and
 * implement init, activation, debug and register reporting. Login, purchase, custom events, the
 * activity lifecycle callbacks and the channel lookup default to doing nothing or returning empty
 * values.
 */
package com.weltania.android.providers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class ProviderAction {
    public abstract String getProviderName();

    //初始化 获取基本信息
    public abstract void feedInit(Context context);

    //激活
    public abstract void feedActive(Activity activity);

    //调试
    public abstract void debug(boolean isDebug);

    //注册
    public abstract void feedRegister(String method, String account, boolean isSuccess);

    //登录
    public void feedLogin(String method, String account, boolean isSuccess) {
    }

    //支付
    public void feedPurchase(boolean isSuccess, int amount, String accountName, String orderNum, String productName) {
    }

    //自定义
    public void feedCustom(String eventName, HashMap<String, String> params) {
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onCreate(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onSaveInstance(Activity activity, Bundle bundle) {
    }

    public String[] getNeededPermissions(String[] permissions) {
        // A null array becomes an empty one, so callers never receive null. A non-null array is
        // returned as is.
        if (permissions == null) {
            permissions = new String[0];
        }
        return permissions;
    }

    public String getProviderChannel(Context context){
        return "";
    }

    /**
     * Replaces every occurrence of the text channelName with the lower-cased provider name. For
     * example, "a/channelName/b" becomes "a/abc/b" for a provider named "ABC". Null or empty input
     * returns an empty string.
     */
    public String getUploadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else if (url.contains("channelName")) {
            url = url.replace("channelName", getProviderName().toLowerCase());
        }
        return url;
    }

}
