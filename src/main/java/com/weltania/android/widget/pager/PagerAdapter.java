package com.weltania.android.widget.pager;

/**
 * The support library's PagerAdapter under the SDK's name.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
