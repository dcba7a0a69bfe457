/*
 * Dialog that shows the login result's notices as pages of web views with a page indicator. onShow
 * copies the notices and shows the dialog only when there is at least one. The adapter builds each
 * page's web view on first use and keeps it in a cache indexed by position. When a page is
 * selected and its page has loaded to at least 80 percent progress, the notice id is recorded as
 * shown. Back steps through the current page's web history first. On dismiss, every cached web
 * view is destroyed.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;
import com.weltania.android.widget.BRIndicator;
import com.weltania.android.widget.BRWebView;
import com.weltania.android.widget.pager.PagerAdapter;
import com.weltania.android.widget.pager.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 公告对话框
 */
public class BRUIBulletin extends BRDialog {

    private ViewPager viewPage;
    private BRIndicator indicator;
    private BulletinAdapter adapter;
    /**
     * Filled in onShow and read by the adapter's getCount and instantiateItem and by the page
     * listener, so the adapter must be notified after each change.
     */
    private List<BRLoginResult.Notice> notices = new ArrayList<>();

    public BRUIBulletin() {
        this.setContentView(ResourceUtils.getLayoutIdByName("weltania_bulletin"));
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.setTitle(BRUIBulletin.this.getString(ResourceUtils.getStringIdByName("weltania_bulletin_text")));

        this.adapter = new BulletinAdapter();
        this.viewPage = findViewById(ResourceUtils.getViewIdByName("brViewPage"));
        this.indicator = findViewById(ResourceUtils.getViewIdByName("brIndicator"));

        int normalColor = getAppContext().getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme50"));
        int selectedColor = getAppContext().getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme"));
        this.indicator.setIndicatorColor(normalColor, selectedColor);
        this.viewPage.setOffscreenPageLimit(1);
        this.viewPage.setAdapter(this.adapter);
        this.viewPage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BRUIBulletin.this.indicator.setCurrentIndex(position);
                BRUIBulletin.this.indicator.setCurrentIndex(position);
                BRWebView bulletin = BRUIBulletin.this.adapter.getWebView(position);
                BRLoginResult.Notice notice = notices.get(position);
                // A notice counts as shown only if its page already exists and has reached 80
                // percent load progress when selected.
                if (BRUtils.isNotEmpty(bulletin) && BRUtils.isNotEmpty(notice) && bulletin.getProgress() >= 80) {
                    BRShared.getInstance().addShownNotice(notice.getId());
                }
            }
        });
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams lp) {
        super.setWindowAttrs(lp);

        int width = BRUtils.getScreenW();
        int height = BRUtils.getScreenH();

        // Example 2340x1080 landscape gives a 1080x1080 sheet; 1080x2340 portrait gives 1080 wide
        // and 1560 (two thirds of the height) tall.
        if (width > height) {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.width = Math.min(height, width);
            lp.height = Math.min(height, width);
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.height = BRUtils.isPortrait() ? height * 2 / 3 : width;
            lp.width = Math.min(width, height);
        }

        lp.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
    }

    @Override
    public void onShow() {
        // Notices are appended, not replaced, so each onShow call adds the login result's current
        // list to what is already held.
        if (BRUtils.isNotEmpty(WeltaNiaData.getLoginResult().getNotices())) {
            this.notices.addAll(WeltaNiaData.getLoginResult().getNotices());
            if (BRUtils.isNotEmpty(this.notices)) {
                super.onShow();
                this.indicator.setIndicatorCount(this.notices.size());
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The SparseArray is walked by index, and keyAt turns each index into its position key;
        // this covers every web view ever created, even those no longer attached.
        for (int i = 0; i < adapter.bulletins.size(); i++) {
            adapter.bulletins.get(this.adapter.bulletins.keyAt(i)).onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on a page with history goes back inside the web view and consumes the key, so the
        // dialog only closes once the page has no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            BRWebView bulletin = this.adapter.getWebView(this.viewPage.getCurrentItem());
            if (BRUtils.isNotEmpty(bulletin) && bulletin.canGoBack()) {
                bulletin.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The position and notice arguments are not used; the page URL is loaded by instantiateItem
     * after creation.
     */
    private BRWebView generationWebView(int position, BRLoginResult.Notice notice) {

        BRWebView bulletin = new BRWebView();
        bulletin.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return bulletin;
    }

    private class BulletinAdapter extends PagerAdapter {
        /**
         * Cache of web views indexed by page position; entries are added on first instantiate and
         * never removed, so a page keeps its loaded state when paged away and back.
         */
        private SparseArray<BRWebView> bulletins = new SparseArray<>();

        BRWebView getWebView(int index) {
            return bulletins.get(index);
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            // The web view is created and loaded only on the first visit to a position; later
            // calls re-attach the cached view.
            if (bulletins.indexOfKey(position) < 0) {
                BRLoginResult.Notice notice = notices.get(position);
                bulletins.put(position, generationWebView(position, notice));
                bulletins.get(position).loadUrl(notice.getUrl());
            }
            parent.addView(bulletins.get(position));
            return bulletins.get(position);
        }

        @Override
        public void destroyItem(ViewGroup parent, int position, Object object) {
            // Only detaches the view from the pager; the cached web view stays alive until
            // onDismiss.
            parent.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
