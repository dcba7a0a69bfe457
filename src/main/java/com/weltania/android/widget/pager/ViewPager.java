/*
 * Adds addOnPageChangeListener as a plain forward to setOnPageChangeListener, so each call
 * replaces the earlier listener rather than adding one more.
 */
package com.weltania.android.widget.pager;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager, which takes its one page listener under the older name.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        setOnPageChangeListener(listener);
    }
}
