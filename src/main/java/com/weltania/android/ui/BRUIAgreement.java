package com.weltania.android.ui;

import android.app.Activity;

/**
 * Type of the agreement screen: the splash is not opened on an activity of this type.
 */
public class BRUIAgreement extends Activity {
}
