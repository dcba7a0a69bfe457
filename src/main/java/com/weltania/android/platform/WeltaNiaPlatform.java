/*
 * Base platform adapter that stores the SDK, payment and channel codes when it is built. It turns
 * each SDK request (protocol, init, login, role upload, payment, logout, exit, floating button)
 * into either a dialog or a call to the matching onXEnd on the WeltaNiaCore singleton. Each public
 * doX method delegates to a protected onX hook, so a subclass can override one step and keep the
 * rest. The channel resolved in setSdkCode is shared state in WeltaNiaData that other code reads
 * back, for example BRDialog's screen scaling.
 */
package com.weltania.android.platform;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.bean.WeltaNiaUser;
import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.core.DataKeeper;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.data.WeltaNiaConfig;
import com.weltania.android.ui.BRUIExit;
import com.weltania.android.ui.BRUIFloating;
import com.weltania.android.ui.BRUILogin;
import com.weltania.android.ui.BRUIProtocol;
import com.weltania.android.ui.WebContainerDialog;
import com.weltania.android.utils.BRSQLite;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;

public class WeltaNiaPlatform {

    public WeltaNiaPlatform() {
        // The no-arg form passes the default platform code, which setSdkCode treats as the signal
        // to look up an APK channel.
        this("yxchannelmain", "boRan");
    }

    public WeltaNiaPlatform(String sdkPlatform, String paymentCode) {
        setSdkCode(sdkPlatform, paymentCode);
    }

    /**
     * Resolves the channel code in order of precedence: the given platform, then a non-empty APK
     * channel when the platform is the default one, then a fixed value when BRUtils reports a
     * Google platform, and last any non-empty provider channel, which wins over all. Example:
     * platform "yxchannelmain", APK channel "abc" and no provider channel give channel code "abc",
     * while the stored platform stays "yxchannelmain".
     */
    protected void setSdkCode(String sdkPlatform, String paymentCode) {
        WeltaNiaData.getInstance().setSdkPlatform(sdkPlatform);
        WeltaNiaData.getInstance().setPaymentCode(paymentCode);
        if (TextUtils.equals(sdkPlatform, "yxchannelmain")) {
            String apkChannel = BRUtils.getApkChannel(getContext(), WeltaNiaConfig.walleChannel);
            if (!TextUtils.isEmpty(apkChannel)) {
                // Only the local variable changes here, so the stored sdk platform keeps the
                // default value and can differ from the channel code.
                sdkPlatform = apkChannel;
            }
        }

        // On a Google platform both the stored platform and the channel are overwritten, which
        // discards any APK channel read above.
        if (BRUtils.isGooglePlatform()){
            sdkPlatform = "googleplay";
            WeltaNiaData.getInstance().setSdkPlatform(sdkPlatform);
        }
        WeltaNiaData.getInstance().setChannelCode(sdkPlatform);

        // A channel reported by the provider overrides the one set above
        String providerChannel = WeltaNiaCore.getInstance().getProvider().getProviderChannel(getContext());
        if (!TextUtils.isEmpty(providerChannel)){
            Log.i("providerChannel","providerChannel:"+providerChannel);
            WeltaNiaData.getInstance().setChannelCode(providerChannel);
        }else{
            Log.i("providerChannel","providerChannel:null");
        }
    }

    protected static Application getContext() {
        return WeltaNiaCore.getContext();
    }

    public void doProtocol() {
        new BRUIProtocol().onShow();
    }

    @Deprecated
    public void onProtocolEnd(WeltaNiaState state) {
        if (state.getCode() == WeltaNiaState.Code.success) {
            BRShared.getInstance().setAgreeProtocol(true);
        }
        WeltaNiaCore.getInstance().onProtocolEnd(state);
    }


    /**
     * Builds the state itself. Agreeing stores the flag and reports success; refusing reports
     * cancel without clearing an agreement stored earlier.
     */
    public void onProtocolEnd(boolean agreed) {
        if (agreed) {
            BRShared.getInstance().setAgreeProtocol(true);
            WeltaNiaCore.getInstance().onProtocolEnd(WeltaNiaState.success(""));
        } else {
            WeltaNiaCore.getInstance().onProtocolEnd(WeltaNiaState.cancel(""));
        }
    }

    public void doSplash() {
    }

    public void doFloating(Activity activity, boolean showing) {
        // The activity argument is not passed on; only the visibility flag reaches the floating
        // button singleton.
        onFloating(showing);
    }

    protected void onFloating(boolean showing) {
        BRUIFloating.getInstance().onFloating(showing);
    }

    public void doInit(WeltaNiaState initState) {
        onInit(initState);
    }

    protected void onInit(WeltaNiaState result) {
        WeltaNiaCore.getInstance().onInitEnd(result);
    }

    public void onRegister(BRLoginResult result) {
    }

    public void doLogin(boolean autoLogin) {
        onLogin(autoLogin);
    }

    /**
     * Always ends by showing the account login dialog. An extra verification step comes first only
     * for an auto login, when BRSQLite has a recent entry and DataKeeper asks for verification.
     */
    protected void onLogin(final boolean autoLogin) {
        if (autoLogin) {
            if (BRUtils.isNotEmpty(BRSQLite.lastRecent())) {
                if (DataKeeper.getInstance().isShowVerify()){
                    WebContainerDialog verifyWebView = new WebContainerDialog(BRLifecycle.getTopActivity(), "1","验证码");
                    verifyWebView.setVerifyCallback(new WebContainerDialog.VerifyCallback() {
                        @Override
                        public void verify(String verify) {
                            DataKeeper.getInstance().autoLoginParam = verify;
                            BRUILogin.account(autoLogin).onShow();
                        }

                        @Override
                        public void close() {
                        }
                    });
                    // The dialog is shown one second later on a Handler bound to the calling
                    // thread's Looper, so this path must run on a thread that has a Looper.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            verifyWebView.show();
                        }
                    }, 1000);
                }else{
                    BRUILogin.account(autoLogin).onShow();
                }
            } else {
                BRUILogin.account(autoLogin).onShow();
            }
        } else {
            BRUILogin.account(autoLogin).onShow();
        }
    }

    public void onLogin(WeltaNiaState result, WeltaNiaUser user) {
        WeltaNiaCore.getInstance().onLoginEnd(result, user);
    }

    public void doUpRole(WeltaNiaState state, WeltaNiaRole role) {
        onUpRole(state, role);
    }

    protected void onUpRole(WeltaNiaState state, WeltaNiaRole role) {
        WeltaNiaCore.getInstance().onUpRoleEnd(state, role);
    }

    public void doPayment(WeltaNiaState state, WeltaNiaPay pay) {
        onPayment(state, pay);
    }

    protected void onPayment(WeltaNiaState state, WeltaNiaPay pay) {
        WeltaNiaCore.getInstance().onPayEnd(state, pay);
    }

    public void doLogout(WeltaNiaState result) {
        onLogout(result);
    }

    protected void onLogout(WeltaNiaState result) {
        WeltaNiaCore.getInstance().onLogoutEnd(result);
    }

    public void doExit() {
        onExit();
    }

    protected void onExit() {
        // The base exit step shows a dialog instead of reporting a result. The outcome is reported
        // to the core separately, through onExit(WeltaNiaState).
        new BRUIExit().onShow();
    }

    public void onExit(WeltaNiaState result) {
        WeltaNiaCore.getInstance().onExitEnd(result);
    }
}
