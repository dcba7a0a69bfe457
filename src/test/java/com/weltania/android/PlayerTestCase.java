package com.weltania.android;

import android.app.Dialog;
import android.widget.CheckBox;

import com.weltania.android.core.WeltaNiaApi;

/** A game that has initialised the SDK and logs a player in through the login form. */
public abstract class PlayerTestCase extends SdkTestCase {

    protected void logIn(String account, String password) {
        WeltaNiaApi.getInstance().onLogin(false);
        Dialog form = awaitDialog("brSubmit");
        type(form, "brAccount", account);
        type(form, "brPassword", password);
        ((CheckBox) find(form, "brProtocol")).setChecked(true);
        tap(form, "brSubmit");
        awaitEvent("login:success");
    }
}
