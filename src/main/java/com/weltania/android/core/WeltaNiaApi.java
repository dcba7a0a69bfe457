/*
 * Singleton front door of the SDK. Every call forwards unchanged: listener registration goes to
 * WeltaNiaCore's static methods, actions go to the WeltaNiaCore instance, and activity results go
 * to BRLifecycle. GameExample shows the call order the flow uses: setOnEvent first, then
 * onProtocol, then onInit after onProtocolEnd succeeds, then onLogin after onInitFinished
 * succeeds.
 */
package com.weltania.android.core;

import android.content.Intent;
import android.content.res.Configuration;

import com.weltania.android.bean.WeltaNiaPay;
import com.weltania.android.bean.WeltaNiaRole;
import com.weltania.android.event.BREventListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.ui.BRUIPermission;

/**
 * The game's entry point to the SDK. Results arrive through the BREventListener given to setOnEvent.
 */
public class WeltaNiaApi {

    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance always
     * returns this one object.
     */
    private static WeltaNiaApi instance = new WeltaNiaApi();

    public static WeltaNiaApi getInstance() {
        return instance;
    }

    private WeltaNiaApi() {
    }

    public void setOnEvent(BREventListener listener) {
        // Registration is static on WeltaNiaCore, so it does not touch the core instance.
        WeltaNiaCore.setOnEvent(listener);
    }

    public void removeEvent(BREventListener listener) {
        WeltaNiaCore.removeEvent(listener);
    }

    public void onProtocol() {
        WeltaNiaCore.getInstance().onProtocol();
    }

    public void onInit() {
        WeltaNiaCore.getInstance().onInit();
    }

    public void onLogin(boolean autoLogin) {
        WeltaNiaCore.getInstance().onLogin(autoLogin);
    }

    public void onUpRole(WeltaNiaRole role) {
        WeltaNiaCore.getInstance().onUpRole(role);
    }

    public void onPay(WeltaNiaPay pay) {
        WeltaNiaCore.getInstance().onPay(pay);
    }

    public void onLogout() {
        WeltaNiaCore.getInstance().onLogout();
    }

    public void onExit() {
        WeltaNiaCore.getInstance().onExit();
    }

    /**
     * Passes the permissions, the listener and the retry flag through to the core unchanged.
     */
    public void onPermission(BRUIPermission.Permission[] values, BRValueListener<BRUIPermission.Permission[]> listener, boolean retry) {
        WeltaNiaCore.getInstance().onPermission(values, listener, retry);
    }

    public WeltaNiaData getSdkData() {
        return WeltaNiaCore.getInstance().getSdkData();
    }

    public void onConfiguration(Configuration configuration) {
        WeltaNiaCore.getInstance().onConfiguration(configuration);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must forward its onActivityResult here, or BRLifecycle listeners never
        // see the result.
        BRLifecycle.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The host activity must forward this too. BRUIPermission's lifecycle listener only gets
        // its permission answer through this path.
        BRLifecycle.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
