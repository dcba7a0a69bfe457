// Stand-in for the ByteDance Hume channel-pack SDK, which these machines lack: the APK carries no channel.
package com.bytedance.ads.convert.hume.readapk;

import android.content.Context;

public class HumeSDK {

    public static String getChannel(Context context) {
        return "";
    }
}
