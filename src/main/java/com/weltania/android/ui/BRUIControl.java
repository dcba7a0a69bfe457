/*
 * Shows a dialog with a web view and a navigation bar of radio buttons, one button per float item
 * in the login result. Checking a button loads that item's URL into the web view, with the server
 * and role IDs added. The layout is fixed once from the screen shape: in portrait the bar runs
 * along the bottom, and in landscape it sits on the same left or right edge as the floating
 * button. Each button's icons arrive over HTTP after the button is built, so a transparent
 * placeholder fills the icon slot until both images are set on the main thread.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import okhttp3.Response;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.utils.BREmulatorCheck;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;
import com.weltania.android.widget.BRWebView;

import java.io.InputStream;
import java.util.List;

public class BRUIControl extends BRDialog implements RadioGroup.OnCheckedChangeListener {
    /**
     * Fixed when the dialog is created, so a later rotation does not rebuild the bar. A square
     * screen counts as landscape because the test is strictly greater.
     */
    private final boolean isPortrait = BRUtils.getScreenH() > BRUtils.getScreenW();
    private RadioGroup navigation;
    private BRWebView webView;

    public BRUIControl() {
        setContentView(ResourceUtils.getLayoutIdByName("weltania_control"));
    }

    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        webView = findViewById(ResourceUtils.getViewIdByName("brWebView"));
        // Stored in a static field that onCheckedChanged reads later to flag the URL.
        BREmulatorCheck.saveIsEmu = BREmulatorCheck.isEmulator(getContext());
        Log.i("getPaymentUrl:" , "saveIsEmu:" + BREmulatorCheck.saveIsEmu);
        navigation = new RadioGroup(getAppContext());
        // Exposes this dialog object to the page's JavaScript under the name appAndroidJS.
        webView.addJavascriptInterface(this, "appAndroidJS");

        // The bar is 56dp thick. In portrait it spans the full width; in landscape it spans the
        // full height.
        int navSize = BRUtils.dp2px(56);
        FrameLayout.LayoutParams navigationParams = new FrameLayout.LayoutParams(isPortrait ? FrameLayout.LayoutParams.MATCH_PARENT : navSize, isPortrait ? navSize : FrameLayout.LayoutParams.MATCH_PARENT);
        // The content layout stacks the web view and the bar vertically in portrait and places
        // them side by side in landscape. The bar lays out its own buttons along the other axis.
        int orientation = isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
        navigation.setLayoutParams(navigationParams);
        ((LinearLayout)super.getContent()).setOrientation(orientation);
        navigation.setOrientation(isPortrait ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        boolean isLeft = BRUIFloating.getInstance().isEdgeAsLeft();
        int navPadding16Dp = BRUtils.dp2px(16);
        // In landscape with the floating button on the left, the bar is inserted at index 0 so it
        // comes before the web view. In every other case it is appended after the web view. The
        // 16dp padding always goes on the bar's outer edge.
        if (!isPortrait && isLeft) {
            navigation.setPadding(navPadding16Dp, 0, 0, 0);
            ((LinearLayout)super.getContent()).addView(navigation, 0);
        } else {
            if(isPortrait){
                navigation.setPadding(0, 0, 0, navPadding16Dp);
            }else{
                navigation.setPadding(0, 0, navPadding16Dp, 0);
            }
            ((LinearLayout)super.getContent()).addView(navigation);
        }
        navigation.setBackgroundColor(Color.WHITE);
        navigation.setOnCheckedChangeListener(this);
        // Packs the buttons toward the bar's outer edge: the bottom in portrait, or the floating
        // button's side in landscape.
        navigation.setGravity(isPortrait ? Gravity.BOTTOM : (isLeft ? Gravity.LEFT : Gravity.RIGHT));
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams params) {
        super.setWindowAttrs(params);
        setControlAttrs(params);
    }

    /**
     * The width starts from the short side of the screen. In portrait the height is 1.35 times
     * that width, so a 1080x2340 screen gives 1080x1458, and the window slides in from the bottom.
     * In landscape the width grows by 40dp for the side bar, the height is left as the base class
     * set it, and the window attaches to the floating button's edge. The method is static and
     * reads only the screen size and the floating edge.
     */
    public static void setControlAttrs(WindowManager.LayoutParams params){
        int screenW = BRUtils.getScreenW();
        int screenH = BRUtils.getScreenH();
        params.width = Math.min(screenW, screenH);

        if (screenH > screenW) {
            params.windowAnimations = ResourceUtils.getStyleIdByName("weltania_bottom_in_out");
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.height = (int)(params.width * 1.35f);
        } else {
            params.width = params.width + BRUtils.dp2px(40);

            boolean isLeft = BRUIFloating.getInstance().isEdgeAsLeft();
            if (isLeft) {
                params.windowAnimations = ResourceUtils.getStyleIdByName("weltania_left_in_out");
                params.gravity = Gravity.LEFT;
            } else {
                params.windowAnimations = ResourceUtils.getStyleIdByName("weltania_right_in_out");
                params.gravity = Gravity.RIGHT;
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
    }

    /**
     * Adds one button per float item and then checks the first one, which fires onCheckedChanged
     * and loads that item's URL. With no items the bar stays empty and nothing is loaded.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);

        List<BRLoginResult.FloatItem> floatItems = WeltaNiaData.getLoginResult().getFloatItems();
        if (BRUtils.isNotEmpty(floatItems)) {
            for(BRLoginResult.FloatItem item : floatItems){
                navigation.addView(buildNavigationItem(item));
            }

            ((RadioButton)navigation.getChildAt(0)).setChecked(true);
        }
    }

    private RadioButton buildNavigationItem(BRLoginResult.FloatItem item) {
        Resources resources = getAppContext().getResources();

        // The subclass shifts the canvas in onDrawNavigationIcon before the normal drawing, so the
        // icon and the text are centred together.
        RadioButton button = new RadioButton(getAppContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                onDrawNavigationIcon(this, canvas);
                super.onDraw(canvas);
            }
        };

        //使RadioButton看不到原始图标
        setNavigationPadding(button);
        setNavigationIcon(button, resources.getDrawable(ResourceUtils.getDrawableIdByName("weltania_transparent")),
                resources.getDrawable(ResourceUtils.getDrawableIdByName("weltania_transparent")));

        // The active icon is requested only after the normal icon has been decoded, and the two
        // are set together on the main thread. Both onFailure bodies are empty, so if either
        // request fails the button keeps its transparent placeholder.
        BRUtils.httpGet(item.getNormal(), null, new BRHttpListener() {
            @Override
            protected void onHandle(Response response) throws Throwable {
                InputStream inputStream = response.body().byteStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                Drawable normalIcon = new BitmapDrawable(resources, bitmap);

                BRUtils.httpGet(item.getActive(), null, new BRHttpListener() {
                    @Override
                    protected void onHandle(Response response) throws Throwable {
                        InputStream inputStream = response.body().byteStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        Drawable activeIcon = new BitmapDrawable(resources, bitmap);

                        BRUtils.mainThread(new BRUtils.Worker() {
                            @Override
                            protected void onRunning() throws Throwable {
                                //logo图像显示时，才使RadioButton显示我们自定义的Drawable
                                setNavigationIcon(button, normalIcon, activeIcon);
                            }
                        });

                        // Each response is closed only after its stream has been decoded into a
                        // bitmap.
                        response.close();
                    }

                    @Override
                    public boolean isNetworkActive(BRValueListener<BRUIConfirm> onRetry) {
                        return true;
                    }

                    @Override
                    protected void onFailure(Throwable throwable, String message) {
                    }
                });

                response.close();
            }

            @Override
            public boolean isNetworkActive(BRValueListener<BRUIConfirm> onRetry) {
                return true;
            }

            @Override
            protected void onFailure(Throwable throwable, String message) {
            }
        });

        int radioBtnSize = BRUtils.dp2px(36);
        // A size of 0 along the bar's axis with weight 1 makes the buttons share the bar's length
        // equally. Across the bar each button is 36dp.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(isPortrait ? 0 : radioBtnSize, isPortrait ? radioBtnSize : 0);
        params.weight = 1.0f;

        // Checked text uses the theme colour and unchecked text is gray.
        int btColor = resources.getColor(ResourceUtils.getColorIdByName("weltania_theme"));
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{
                        btColor,
                        Color.GRAY
                });

        // The size is given in pixels: 10sp multiplied by the app's font scale.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, BRUtils.sp2px(10) * WeltaNiaData.getFontScale());
        button.setCompoundDrawablePadding(0);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(colorStateList);
        button.setLayoutParams(params);
        // Removing the button drawable hides the radio circle, so only the top icon and the text
        // remain.
        button.setButtonDrawable(null);
        button.setText(item.getName());
        // The tag holds the item URL, which onCheckedChanged reads back.
        button.setTag(item.getUrl());
        return button;
    }

    /**
     * In portrait the button gets 8dp of top padding and no side padding. In landscape it gets 8dp
     * on the side away from the floating edge (right when the floating button is on the left) and
     * no top or bottom padding.
     */
    private void setNavigationPadding(RadioButton button){
        int paddingTop = isPortrait ? BRUtils.dp2px(8) : 0;
        boolean isLeft = BRUIFloating.getInstance().isEdgeAsLeft();
        int paddingLeft = isLeft ? 0 : BRUtils.dp2px(8);
        int paddingRight = isLeft ? BRUtils.dp2px(8) : 0;
        int paddingBottom = 0;
        if (isPortrait) {
            paddingLeft = paddingRight = 0;
        }
        if (!isPortrait) {
            paddingTop = paddingBottom = 0;
        }

        button.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void onDrawNavigationIcon(RadioButton button, Canvas canvas){
        // Index 1 is the top compound drawable, where setNavigationIcon places the icons.
        Drawable icon = button.getCompoundDrawables()[1];
        if (BRUtils.isNotEmpty(icon)) {
            Paint buttonPaint = button.getPaint();
            Paint.FontMetrics fontMetrics = buttonPaint.getFontMetrics();
            float textHeight = fontMetrics.bottom - fontMetrics.top;
            float drawableHeight = icon.getBounds().height();
            // offsetY is the height of the icon, the text and the gap. The top padding pushes that
            // block to the bottom, and the translate then lifts it by half the free space. For a
            // 120px button with 30px text, a 72px icon and no gap, offsetY is 102, the padding is
            // 18 and the translate is -9, so the block spans 9 to 111.
            float offsetY = textHeight + drawableHeight + button.getCompoundDrawablePadding();
            button.setPadding(0, (int)(button.getHeight()  - offsetY), 0, 0);
            canvas.translate(0, (offsetY - button.getHeight()) / 2f);
        }
    }

    //使RadioButton显示我们自定义的Drawable
    private void setNavigationIcon(RadioButton button, Drawable normalIcon, Drawable activeIcon){
        // Icons are drawn as a 24dp square.
        int w = BRUtils.dp2px(24);
        int h = w;
        // Unchecked shows the normal icon and checked shows the active one. setCompoundDrawables
        // uses the bounds as given, so the 24dp bounds must be set first.
        StateListDrawable drawable = new StateListDrawable();
        drawable.setBounds(0, 0, w, h);
        drawable.addState(new int[]{-android.R.attr.state_checked}, normalIcon);
        drawable.addState(new int[]{android.R.attr.state_checked}, activeIcon);

        button.setCompoundDrawables(null, drawable, null, null);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's tag is its item URL. A null tag would become the text "null".
        String url = String.valueOf(group.findViewById(checkedId).getTag());
        // Without an SDK role, both IDs are empty strings.
        String serverID = BRUtils.isNotEmpty(WeltaNiaData.getSdkRole()) ? WeltaNiaData.getSdkRole().getServerId() : "";
        String roleID = BRUtils.isNotEmpty(WeltaNiaData.getSdkRole()) ? WeltaNiaData.getSdkRole().getRoleId() : "";
        // URLs containing debug.html pass through unchanged. Any other URL gets the IDs joined
        // with &, so a URL of page?a=1 with server s1 and role r9 becomes
        // page?a=1&cpServerId=s1&cpRoleId=r9.
        url = String.format(url.contains("debug.html") ? "%s" : "%s&cpServerId=%s&cpRoleId=%s", url, serverID, roleID);
        // 模拟器情况，加上flag
        if(BREmulatorCheck.saveIsEmu) {
            url += "&is_simlator=1";
        }
        Log.i("getPaymentUrl:" , "u:" + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        // The web view's resume, pause and destroy follow the dialog's start, stop and dismiss.
        super.onStart();
        webView.onResume();
        BRLogger.d("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.onPause();
        BRLogger.d("");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        webView.onDestroy();
        BRLogger.d("");
    }
}
