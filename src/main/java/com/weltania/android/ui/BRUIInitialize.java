/*
 * A message-less loading dialog that runs SDK initialisation. Showing it first clears login state.
 * onShow then fetches the OAID, stores it, logs a dev event and posts the package name to /init.
 * On success the init result is stored and the channel may be replaced. zh_CN builds then report
 * init done directly, while all other builds first load the SMS area codes. Any failure opens an
 * error prompt that can open a network check or restart the whole init.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.brplug.oaid.BROAID;
import com.brplug.oaid.BROAIDListener;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.core.WeltaNiaApi;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRAreaCode;
import com.weltania.android.data.BRResponse;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.platform.WeltaNiaPlatform;
import com.weltania.android.utils.BRDevtool;
import com.weltania.android.utils.BRHashMap;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

public class BRUIInitialize extends BRUILoading {
    public BRUIInitialize() {
        super((String) null);
    }

    @Override
    public void onShow() {
        super.onShow();
        BRLogger.d("BRUIInitialize");

        BROAID.getInstance().getOAID(WeltaNiaCore.getContext(), new BROAIDListener() {
            @Override
            public void onOAIDResult(String reason, String oaid) {
                BRLogger.d("[%s] %s", reason, oaid);
                WeltaNiaData.getInstance().setDeviceOAID(oaid);
                BRDevtool.get().event("OAIData", oaid);
                onFinished(oaid);
            }
        });
    }

    @Override
    public void show() {
        // Login state is cleared each time this dialog is shown, before any init request is made.
        WeltaNiaData.getInstance().onLogout();
        super.show();
    }

    private void onFinished(String oaid){
        BRLogger.d("OAID: %s", oaid);
        // Continues only from the OAID callback, so /init is never posted before an OAID result
        // arrives.
        BRHashMap params = new BRHashMap("packageName", getAppContext().getPackageName());
        BRUtils.httpPost(WeltaNiaData.getUserPhone("/init"), params, new BRHttpListener(this) {
            @Override
            protected void onFailure(Throwable throwable, String message) {
                super.onFailure(throwable, message);
                onInitFailure(throwable, message);
            }

            @Override
            protected void onSuccess(String result) throws Throwable {
                BRResponse response = checkSuccess(result);
                WeltaNiaData.getInstance().setInitResult(response.getData());
                onInitSuccess(response);
            }
        });
    }

    private void onInitSuccess(BRResponse response){
        // Off the main channel, a server demand for main login swaps the channel for WeltaNiaPlatform
        // built from the platform and payment code.
        boolean isMainChannel = TextUtils.equals("yxchannelmain", WeltaNiaData.getSdkPlatform());
        if (!isMainChannel && WeltaNiaData.getInitResult().isMainLogin()) {
            BRLogger.d("The current channel is invalid(%s)", WeltaNiaData.getSdkPlatform());
            WeltaNiaCore.setChannel(new WeltaNiaPlatform(WeltaNiaData.getSdkPlatform(), WeltaNiaData.getPaymentCode()));
        }

        if (WeltaNiaData.isZh_CN()) {
            WeltaNiaCore.getChannel().doInit(WeltaNiaState.success(response.getMsg()));
        } else {
            onInitAreaCode(response);
        }
    }

    private void onInitAreaCode(BRResponse res) {
        BRUtils.httpPost(WeltaNiaData.getUserApi("/language/sms_code"), null, new BRHttpListener(this) {
            @Override
            protected void onFailure(Throwable throwable, String message) {
                super.onFailure(throwable, message);
                onInitFailure(throwable, message);
                // Unlike a failed /init call, a failed area-code load also reports an init error
                // to the channel.
                WeltaNiaCore.getChannel().doInit(WeltaNiaState.error(message));
            }

            @Override
            protected void onSuccess(String result) throws Throwable {
                BRResponse response = checkSuccess(result);
                WeltaNiaData.getInstance().setAreaCode(response.getArray());
                // The "other" entry is always appended after the server's list.
                WeltaNiaData.getAreaCode().add(BRAreaCode.other());
                WeltaNiaCore.getChannel().doInit(WeltaNiaState.success(res.getMsg()));
            }
        });
    }

    /**
     * Pressing the close button restarts the whole init through WeltaNiaApi.
     */
    private void onInitFailure(Throwable throwable, String message){
        // When the network check dialog is dismissed, this same error prompt opens again. The user
        // therefore moves between the two until choosing the close button.
        BRUIConfirm.error(message).onNegative(ResourceUtils.getStringIdByName("weltania_checknet_title"), view -> new BRUINetCheck() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                super.onDismiss(dialog);
                onInitFailure(throwable, message);
            }
        }.onShow()).onPositive(ResourceUtils.getStringIdByName("weltania_close_text"), view -> {
            WeltaNiaApi.getInstance().onInit();
        }).onShow();
    }
}
