// Stand-in for the Presto security SDK, which these machines lack: initialising does nothing and reports no detection.
package com.bishopsoft.Presto.SDK;

import android.app.Activity;

public class Presto {

    private static final Presto instance = new Presto();

    public static Presto getInstance() {
        return instance;
    }

    public void Presto_Init(Activity activity) {
    }
}
