// Stand-in for the OAID device-id service, which these machines lack: answers once, at once, with an empty id.
package com.brplug.oaid;

import android.content.Context;

public class BROAID {

    private static final BROAID instance = new BROAID();

    public static BROAID getInstance() {
        return instance;
    }

    public void getOAID(Context context, BROAIDListener listener) {
        listener.onOAIDResult("unsupported", "");
    }
}
