/*
 * Coordinates the SDK through one eagerly created singleton that holds the Application, the loaded
 * WeltaNiaPlatform channel, the provider and the event listeners. setContext must succeed before
 * the rest works, and several entry points call it lazily when no Application is stored yet.
 * Request methods pass the work to the channel or to a UI class on the main thread. The matching
 * End methods log the result, record it with BRDevtool and notify every BREventListener from a
 * main-thread task. A lifecycle listener keeps the floating view, splash and provider in step with
 * activity changes.
 */
package com.weltania.android.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;

import com.brplug.brgame.BRNative;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import com.weltania.android.BuildConfig;
import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.bean.WeltaNiaState;
import com.weltania.android.bean.WeltaNiaUser;
import com.weltania.android.event.BREventListener;
import com.weltania.android.event.BRLifecycleListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.platform.WeltaNiaPlatform;
import com.weltania.android.providers.ProviderAction;
import com.weltania.android.providers.ProviderManager;
import com.weltania.android.ui.BRUIAgreement;
import com.weltania.android.ui.BRUIConfirm;
import com.weltania.android.ui.BRUIInitialize;
import com.weltania.android.ui.BRUILogout;
import com.weltania.android.ui.BRUIPayment;
import com.weltania.android.ui.BRUIPermission;
import com.weltania.android.ui.BRUISplash;
import com.weltania.android.ui.BRUIUpRole;
import com.weltania.android.ui.BRUIUpdate;
import com.weltania.android.utils.BRCrash;
import com.weltania.android.utils.BRDevtool;
import com.weltania.android.utils.BRJson;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRSQLite;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeltaNiaCore {

    private static WeltaNiaCore instance = new WeltaNiaCore();

    public static WeltaNiaCore getInstance() {
        return instance;
    }

    private Application application;
    private WeltaNiaPlatform channel;
    /**
     * Every provider call in this class is skipped whenever DataKeeper reports isCloseProvider.
     */
    private ProviderAction provider = new ProviderManager();
    /**
     * Copy-on-write, so a listener can be added or removed while a main-thread loop is iterating
     * over a snapshot.
     */
    private List<BREventListener> eventListeners = new CopyOnWriteArrayList<>();
    /**
     * Registered with BRLifecycle in the constructor. Because the singleton is built when the
     * class initializes, the listener is subscribed from that moment.
     */
    private final BRLifecycleListener onLifecycle = new BRLifecycle.SampleLifecycle() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Each created activity re-enters setContext with its own Application. After the first
            // success, the repeat check at the top makes this call a no-op.
            WeltaNiaCore.setContext(activity.getApplication());
            if (WeltaNiaData.isLogged()) //浮标显示
                WeltaNiaCore.this.onFloating(activity, true);
            if(!DataKeeper.getInstance().isCloseProvider())
                provider.onCreate(activity);

        }

        @Override
        public void onActivityResumed(Activity activity) {
            //浮标显示
            if (WeltaNiaData.isLogged())
                WeltaNiaCore.this.onFloating(activity, true);
            BRUtils.setKeepScreen(true);
            // onSplash(null) is posted on every resume except for BRUIAgreement, so resuming that
            // screen never triggers it.
            if (!(activity instanceof BRUIAgreement)) {
                onSplash(null);
            }
            if(!DataKeeper.getInstance().isCloseProvider())
            provider.onResume(activity);

        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Hides the floating view on pause. onFloating drops the request if the stored flag
            // already matches.
            if (WeltaNiaData.isLogged())
                WeltaNiaCore.this.onFloating(activity, false);
            if(!DataKeeper.getInstance().isCloseProvider())
            provider.onPause(activity);
        }
    };

    private WeltaNiaCore() {
        // One-time registration. addOnLifecycleListener's duplicate check would ignore a second
        // call anyway.
        BRLifecycle.getInstance().addOnLifecycleListener(onLifecycle);
    }

    static void setContext(Application application) {
        // Once an Application is stored, every later call returns here, so the body below
        // completes at most once per process. A failed attempt stores nothing, so a later call can
        // try again.
        if (WeltaNiaCore.getContext() != null && BRUtils.isNotEmpty(WeltaNiaCore.getContext())) {
            BRLogger.d("Repeat initialization");
            return;
        }
        // A null argument is replaced by an Application found through BRUtils.invokeApp. If that
        // also fails, the method returns without storing anything.
        if (BRUtils.isEmpty(application)) {
            application = BRUtils.invokeApp(); //应用
            if (BRUtils.isEmpty(application)) {
                BRLogger.d("Failed to reflect Context");
                return;
            }
        }
        // Other processes return here, before anything is stored, so getContext stays null in
        // them.
        if (!BRUtils.isMainProcess(application)) {
            BRLogger.d("Disable non-main process initialization");
            return;
        }


        WeltaNiaCore.getInstance().application = application;
        WeltaNiaData.getInstance().setSdkSign(BRUtils.readAssetsString("weltania_sign_config.json"));
        BRNative.set(WeltaNiaData.getUserPhone("")); //native
        WeltaNiaData.getInstance().setSingleWeltaNia(BRUtils.isSingleWELTANIA(application)); //单BRSdk
        WeltaNiaData.getInstance().setSdkConfig(BRUtils.readAssetsString("weltania_config.json")); //配置
        application.unregisterActivityLifecycleCallbacks(BRLifecycle.getInstance()); // once, if getTopActivity came first
        application.registerActivityLifecycleCallbacks(BRLifecycle.getInstance());
        BRLogger.d("v%s", BuildConfig.VERSION_NAME);


        WeltaNiaData.getInstance().setSdkChannel(BRUtils.readAssetsString("weltania_channel.json"));
        BRCrash.getInstance().install(application);
        BRDevtool.install(application);
        //第三方登录
        WeltaNiaCore.setChannel(WeltaNiaCore.loadChannel());
        WeltaNiaCore.loadStethoReflectPlugin(application);
    }


    /**
     * 使用反射动态加载Stetho插件
     */
    private static void loadStethoReflectPlugin(Application application) {
        try {
            // Only runs when WeltaNiaData.isDebug is true. Any failure below, from the asset copy
            // to the interceptor, is caught and logged, and the shared OkHttp client stays as it
            // was.
            if (!WeltaNiaData.isDebug()) {
                // 非debug直接退出
                return;
            }

            File brGameCacheDir = application.getDir("brgame", Context.MODE_PRIVATE);
            File stethoCoreFile = new File(brGameCacheDir, "brplug-stetho-core.dex");
            BRUtils.copyAssetsFile(application, stethoCoreFile);
            // The app's class loader is the parent, so the loaded interceptor class resolves
            // OkHttp's Interceptor to the same type the cast below uses.
            DexClassLoader dexClassLoader = new DexClassLoader(stethoCoreFile.getAbsolutePath(), null, null,
                    application.getClassLoader());
            Class stethoClass = dexClassLoader.loadClass("com.brplug.facebook.stetho.Stetho");
            Method stethoMethod = stethoClass.getMethod("initializeWithDefaults", Context.class);
            stethoMethod.invoke(null, application);
            BRLogger.d("Load facebook stetho success");

            Class stethoInterceptorClass = dexClassLoader.loadClass("com.brplug.facebook.stetho.okhttp3.StethoInterceptor");
            // OkHttpClient is immutable, so the interceptor goes into a new client built from the
            // current one, and BRUtils.setOkHttp then replaces the shared client.
            OkHttpClient.Builder builder = BRUtils.getOkHttp().newBuilder();
            builder.addNetworkInterceptor((Interceptor) stethoInterceptorClass.newInstance());
            BRUtils.setOkHttp(builder.build());
            BRLogger.d("Load facebook stetho interceptor success");

        } catch (Throwable e) {
            BRLogger.w(e, "Load facebook failed");
        }
    }

    static void setOnEvent(BREventListener onEvent) {
        // The contains check stops a listener being added twice, so it is notified at most once
        // per event.
        if (!WeltaNiaCore.getInstance().eventListeners.contains(onEvent))
            WeltaNiaCore.getInstance().eventListeners.add(onEvent);
    }

    static void removeEvent(BREventListener onEvent) {
        WeltaNiaCore.getInstance().eventListeners.remove(onEvent);
    }

    public static void setChannel(WeltaNiaPlatform channel) {
        // Request methods call getChannel when their main-thread task runs, so a replacement set
        // here applies to every task that runs afterwards.
        WeltaNiaCore.getInstance().channel = channel;
    }

    public static Application getContext() {
        return WeltaNiaCore.getInstance().application;
    }

    public static WeltaNiaPlatform getChannel() {
        return WeltaNiaCore.getInstance().channel;
    }

    public ProviderAction getProvider() {
        return provider;
    }

    /**
     * The class name comes from WeltaNiaData.getChannel. Any failure to load or instantiate it falls
     * back to a plain WeltaNiaPlatform, so getChannel is not null afterwards.
     */
    private static WeltaNiaPlatform loadChannel() {
        try { //第三方接入
            String channel = WeltaNiaData.getChannel();
            // newInstance needs a public no-argument constructor. A wrong type fails the cast, and
            // that is caught as well.
            WeltaNiaPlatform platform = (WeltaNiaPlatform) Class.forName(channel).newInstance();
            BRLogger.d("Plugin: %s", channel);
            return platform;
        } catch (Throwable e) {
            BRLogger.e(e, "No third-party plugins found");
            return new WeltaNiaPlatform();
        }
    }

    /**
     * 开启闪屏
     */
    private void onSplash(final Runnable runnable) {
        // 需要显示在主线程
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                // The runnable is passed through unchanged. onProtocol and onInit pass their
                // follow-up work this way, and the lifecycle listener passes null. The task is
                // posted with a delay argument of 100.
                BRUISplash.onShow(runnable);
            }

        }, 100);
    }

    public void onFloating(Activity activity, boolean showing) {
        // Compares the request with the stored flag, so a repeated show or hide is logged and
        // dropped. The flag changes immediately on the calling thread, while doFloating runs later
        // on the main thread. onLoginEnd and onLogoutEnd pass a null activity, and that null
        // reaches doFloating unchanged.
        if (showing != WeltaNiaData.getFloatShowing()) {
            BRLogger.d("[onFloating] %s", String.valueOf(showing));
            WeltaNiaData.getInstance().setFloatShowing(showing);
            // 需要在主线程执行
            BRUtils.mainThread(new BRUtils.Worker() {

                @Override
                protected void onRunning() throws Throwable {
                    WeltaNiaCore.getChannel().doFloating(activity, showing);
                }
            });
        } else {
            BRLogger.d("[onFloating] Repeat %s", String.valueOf(showing));
        }
    }

    void onProtocol() {
        // Makes sure setContext has run, then posts the check through the splash follow-up.
        if (BRUtils.isEmpty(WeltaNiaCore.getContext()))
            WeltaNiaCore.setContext(BRUtils.invokeApp());
        onSplash(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                // The channel shows its protocol UI only when BRShared has no stored agreement.
                // Otherwise onProtocolEnd receives a success state with an empty message.
                if (!BRShared.getInstance().isAgreeProtocol()) {
                    WeltaNiaCore.getChannel().doProtocol();
                } else {
                    onProtocolEnd(WeltaNiaState.success(""));
                }
            }

        });
    }

    public void onProtocolEnd(final WeltaNiaState state) {
        // Like the other End methods, it logs and records the state on the calling thread, then
        // notifies listeners in registration order from a main-thread task.
        BRLogger.d("[onProtocolEnd] (%s)", state.getCode());
        BRDevtool.get().event("onProtocolEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onProtocolEnd(state);
            }

        });
    }

    void onInit() {
        if (BRUtils.isEmpty(WeltaNiaCore.getContext()))
            WeltaNiaCore.setContext(BRUtils.invokeApp());
        onSplash(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                // The initialize UI is shown only when both the app id and the app key are
                // non-empty. Otherwise an error dialog appears, and its only button exits the app.
                if (!BRUtils.isEmpty(WeltaNiaData.getAppId()) && !BRUtils.isEmpty(WeltaNiaData.getAppKey())) {
                    new BRUIInitialize().onShow();
                } else {
                    BRUIConfirm.error(WeltaNiaCore.getContext().getString(ResourceUtils.getStringIdByName("weltania_params_empty")))
                            .onPositive(ResourceUtils.getStringIdByName("weltania_close_text"), confirm -> {
                                BRUtils.exitApp();
                            }).onShow();
                }
            }

        });
    }

    public void onInitEnd(final WeltaNiaState state) {

        // feedInit and then feedActive each call getTopActivity, which can set up BRLifecycle on
        // its own. Both run for any state, not only success, and before the state is logged.
        BRLogger.d("Logger.GLOBAL_TAG:%b", DataKeeper.getInstance().isCloseProvider());
        if(!DataKeeper.getInstance().isCloseProvider()){
            provider.feedInit(BRLifecycle.getTopActivity());
            provider.feedActive(BRLifecycle.getTopActivity());
        }

        BRLogger.d("[onInitEnd] (%s)", state.getCode());
        BRDevtool.get().event("onInitEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onInitFinished(state);
            }

        });
    }

    void onLogin(final boolean autoLogin) {
        // Until WeltaNiaData has an init result, the method reschedules itself on the main thread
        // with a delay argument of 500 and returns. This repeats for as long as no result exists,
        // so the login runs once initialization stores one.
        if (BRUtils.isEmpty(WeltaNiaData.getInitResult())) { // 未初始化
            BRUtils.mainThread(new BRUtils.Worker() {

                @Override
                protected void onRunning() throws Throwable {
                    WeltaNiaCore.this.onLogin(autoLogin);
                }

            }, 500L);
            return;
        }

        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                // When an update is pending, login waits until the update dialog is dismissed.
                // Otherwise the channel's doLogin is called directly.
                if (WeltaNiaData.getInitResult().hasUpdate()) { // 显示更新Dialog
                    new BRUIUpdate() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            super.onDismiss(dialog);
                            WeltaNiaCore.getChannel().doLogin(autoLogin);
                        }

                    }.onShow();
                } else {
                    WeltaNiaCore.getChannel().doLogin(autoLogin);
                }
            }

        });
    }

    public void onLoginEnd(final WeltaNiaState state, final WeltaNiaUser user) {
        BRLogger.d("[onLoginEnd] (%s) %s", state.getCode(), BRJson.toJson(user));
        BRDevtool.get().event("onLoginEnd", state, user);
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onLoginFinished(state, user);
                // The floating view is refreshed only after a successful login, using isLogged
                // rather than assuming true.
                if (state.getCode() == WeltaNiaState.Code.success) {
                    WeltaNiaCore.this.onFloating(null, WeltaNiaData.isLogged());
                }
            }

        });
    }

    void onUpRole(final WeltaNiaRole role) {
        // onUpRole and onPay both require a logged-in user. Otherwise they only show a short
        // toast, and no End callback is sent.
        if (WeltaNiaData.isLogged()) {
            BRUtils.mainThread(new BRUtils.Worker() {

                @Override
                protected void onRunning() throws Throwable {
                    new BRUIUpRole(role).onShow();
                }

            });
        } else {
            BRUtils.shortToast(WeltaNiaCore.getContext().getString(ResourceUtils.getStringIdByName("weltania_not_login")));
        }
    }

    public void onUpRoleEnd(final WeltaNiaState state, final WeltaNiaRole role) {
        BRLogger.d("[onUpRoleEnd] (%s) %s", state.getCode(), BRJson.toJson(role));
        BRDevtool.get().event("onUpRoleEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onUpRoleFinished(state, role);
            }

        });
    }

    void onPay(final WeltaNiaPay pay) {
        if (WeltaNiaData.isLogged()) {
            BRUtils.mainThread(new BRUtils.Worker() {

                @Override
                protected void onRunning() throws Throwable {
                    new BRUIPayment(pay).onRequest();
                }

            });
        } else {
            BRUtils.shortToast(WeltaNiaCore.getContext().getString(ResourceUtils.getStringIdByName("weltania_not_login")));
        }
    }

    public void onPayEnd(final WeltaNiaState state, final WeltaNiaPay pay) {
        BRLogger.d("[onPayEnd] (%s) %s", state.getCode(), BRJson.toJson(pay));
        BRDevtool.get().event("onPayEnd", state, pay);

        // Only a successful payment is reported to the provider. The account name comes from the
        // most recent BRSQLite account, or is empty when there is none.
        if(state.isSuccess()){
            BRSQLite.Account account = BRSQLite.lastRecent();
            String name = account!=null ? account.account : "";

            if(!DataKeeper.getInstance().isCloseProvider()) {
                // The price string is parsed as a whole number, so "30" becomes 30.
                int price = Integer.parseInt(pay.getProductPrice());
                provider.feedPurchase(true, price, name, pay.getOrderNum(), pay.getProductName());
            }
        }

        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onPayFinished(state, pay);
            }

        });
    }

    void onLogout() {
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                // Only opens the logout dialog. Clearing the login data happens in onLogoutEnd,
                // and only on success.
                new BRUILogout().onShow();
            }

        });
    }

    public void onLogoutEnd(final WeltaNiaState state) {
        BRLogger.d("[onLogoutEnd] (%s)", state.getCode());
        BRDevtool.get().event("onLogoutEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onLogoutFinished(state);
                if (state.getCode() == WeltaNiaState.Code.success) {
                    // Listeners are told first, then the data is cleared, and only then is the
                    // floating view refreshed, so its isLogged read sees the cleared data.
                    WeltaNiaData.getInstance().onLogout();
                    WeltaNiaCore.this.onFloating(null, WeltaNiaData.isLogged());
                }
            }

        });
    }

    void onExit() {
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                WeltaNiaCore.getChannel().doExit();
            }

        });
    }

    public void onExitEnd(final WeltaNiaState state) {
        BRLogger.d("[onExitEnd] (%s)", state.getCode());
        BRDevtool.get().event("onExitEnd", state);
        BRUtils.mainThread(new BRUtils.Worker() {

            @Override
            protected void onRunning() throws Throwable {
                for (BREventListener listener : eventListeners)
                    listener.onExitFinished(state);
                // A successful exit closes the app, and only after every listener has been told.
                if (state.getCode() == WeltaNiaState.Code.success)
                    BRUtils.exitApp();
            }

        });
    }

    public void onPermission(BRUIPermission.Permission[] values, BRValueListener<BRUIPermission.Permission[]> listener, boolean retry) {
        // Makes sure setContext has run before the request, and passes values, listener and retry
        // to BRUIPermission unchanged.
        if (BRUtils.isEmpty(WeltaNiaCore.getContext()))
            WeltaNiaCore.setContext(BRUtils.invokeApp());
        BRUIPermission.request(values, listener, retry);
    }

    WeltaNiaData getSdkData() {
        return WeltaNiaData.getInstance();
    }

    void onConfiguration(Configuration configuration) {
        // BRLifecycle passes the configuration to each listener. The core's own listener inherits
        // SampleLifecycle's empty onConfiguration, so it does nothing with it.
        BRLifecycle.getInstance().onConfiguration(configuration);
    }

}
