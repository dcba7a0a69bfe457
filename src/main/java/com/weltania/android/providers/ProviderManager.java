/*
 * Concrete provider backed by the AppLog SDK. feedInit only stores the context; feedActive later
 * reads the app id and channel from manifest meta-data, initialises AppLog and forwards the
 * current resume. feedInit must therefore run before feedActive, otherwise the null context
 * throws, the catch swallows the exception and AppLog is never initialised. Register and purchase
 * events go to GameReportHelper, and the channel comes from HumeSDK.
 */
package com.weltania.android.providers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.ads.convert.hume.readapk.HumeSDK;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;

public class ProviderManager extends ProviderAction {
    private Context context;

    @Override
    public String getProviderName() {
        return "toutiao";
    }

    @Override
    public void feedInit(Context context) {
        this.context = context;
    }

    @Override
    public void feedActive(Activity activity) {
        try {
            Context context = this.context;
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Prefixes are stripped from the meta-data values, so "APPID_123" gives "123". A
            // missing key makes getString return null, and the exception this causes is swallowed
            // below, leaving AppLog uninitialised.
            String appid = appInfo.metaData.getString("toutiao_appid").replace("APPID_", "");
            String channel = appInfo.metaData.getString("toutiao_channel").replace("CHANNEL_", "");
            InitConfig config = new InitConfig(appid, channel);
            config.setUriConfig(0);
            config.setEnablePlay(true);
            config.setImeiEnable(false);
            config.setAutoTrackEnabled(false);
            config.setLogEnable(true);
            AppLog.setEncryptAndCompress(false);
            AppLog.init(context, config);
            Log.i("Logger.GLOBAL_TAG", "Read Toutiao SDK info, id:" + appid + "channel:" + channel);
            // Calls onResume directly so that the activity which is already resumed at activation
            // time is reported to AppLog.
            onResume(activity);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume(Activity activity) {
        AppLog.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        AppLog.onPause(activity);
    }

    @Override
    public void feedRegister(String method, String account, boolean isSuccess) {
        Log.i("Logger.GLOBAL_TAG","Register post to toutiao");
        GameReportHelper.onEventRegister(method, isSuccess);
    }

    @Override
    public void feedPurchase(boolean isSuccess, int amount, String accountName, String orderNum, String productName) {
        // The amount is integer-divided by 100 before reporting with the "¥" currency, so 1999
        // becomes 19 and the remainder is dropped.
        int realAmount = amount/100;
        Log.i("Logger.GLOBAL_TAG","Report purchase to toutiao");
        GameReportHelper.onEventPurchase("", productName, "", 1, null, "¥", isSuccess, realAmount);
    }

    @Override
    public void debug(boolean isDebug) {}

    @Override
    public String getProviderChannel(Context context) {
        // The result may be null or empty; setSdkCode treats both as meaning there is no provider
        // channel.
        String channel = HumeSDK.getChannel(context);
        if (!TextUtils.isEmpty(channel)){
            Log.i("Logger.GLOBAL_TAG","toutiao channel: "+channel);
        }
        return channel;
    }
}
