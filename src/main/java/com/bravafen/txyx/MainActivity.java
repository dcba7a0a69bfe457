/*
 * Runs the Unity player. Activity results and permission results go first to the Unity base class
 * and then, with the same arguments, to the WeltaNiaApi singleton. Both forwards are needed for
 * that SDK to see the outcome of requests it starts.
 */
package com.bravafen.txyx;

import android.content.Intent;
import android.os.Bundle;

import com.weltania.android.core.WeltaNiaApi;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WeltaNiaApi.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WeltaNiaApi.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
