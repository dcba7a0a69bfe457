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
    public abstract void feedRegister(String str, String str2, boolean z);

    //登录
    public void feedLogin(String str, String str2, boolean z) {
    }

    //支付
    public void feedPurchase(boolean z, int i, String str, String str2, String str3) {
    }

    //自定义
    public void feedCustom(String str, HashMap<String, String> hashMap) {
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

    public String[] getNeededPermissions(String[] strArr) {
        if (strArr == null) {
            strArr = new String[0];
        }
        return strArr;
    }

    public String getProviderChannel(Context context){
        return "";
    }

    public String getUploadUrl(String str) {
        if (TextUtils.isEmpty(str)) {
            str = "";
        } else if (str.contains("channelName")) {
            str = str.replace("channelName", getProviderName().toLowerCase());
        }
        return str;
    }

}
