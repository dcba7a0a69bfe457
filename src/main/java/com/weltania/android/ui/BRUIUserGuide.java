/*
 * Plays the welfare-tips guide once per guide key. On show, a key already in the saved "guides"
 * set leads straight to the control dialog; otherwise one iterator walks the guide's images. Each
 * image is fetched in the variant for the current orientation and shown. A click on the image or
 * layout moves on, and a failed download is skipped. The dialog only appears once the first image
 * is ready. After the last image the open response is closed, the key is saved so the guide is
 * skipped next time, and the control dialog is shown.
 */
package com.weltania.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import okhttp3.Response;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;
import com.weltania.android.widget.BRImgView;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// 新手引导弹窗页面
public class BRUIUserGuide extends BRDialog {

    /**
     * Shared-preferences key of the set of guide keys already played.
     */
    static final String GUIDES_SP_KEY = "guides";

    private BRImgView imgView;
    /**
     * Latest image response, left open while its stream is in use and closed when replaced or at
     * the end of the guide.
     */
    private Response httpResponse;
    /**
     * Created in onShow over welfareTips.list and advanced only by onShowNextImage.
     */
    private Iterator<BRLoginResult.ControlGuide.GuideImage> images;

    public BRUIUserGuide() {
        setContentView(ResourceUtils.getLayoutIdByName("weltania_user_guide"));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        imgView = findViewById(ResourceUtils.getViewIdByName("brImage"));
        BRUtils.setOnClick(imgView, this);
        BRUtils.setOnClick(findViewById(ResourceUtils.getViewIdByName("brLayout")), this);

        // 根据横竖屏更改 ImageView 的布局
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) imgView.getLayoutParams();
        // Portrait: the image wraps its height and sits at the bottom. Landscape: it wraps its
        // width and sits at the start.
        if (BRUtils.isPortrait()) {
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.BOTTOM;
        } else {
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.START;
        }
        imgView.setLayoutParams(params);
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams attributes) {
        super.setWindowAttrs(attributes);
        if (BRUtils.isPortrait()) {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
    }

    private BRLoginResult.ControlGuide getGuides() {
        return WeltaNiaData.getLoginResult().getControlGuide();
    }

    /**
     * True while this guide's key is not in the saved set, so a new key makes the guide play
     * again.
     */
    private boolean shouldShowGuide() {
        String welfareKey = getGuides().welfareTips.key;
        Set<String> guides = BRShared.get(GUIDES_SP_KEY, new HashSet<>());
        return !guides.contains(welfareKey);
    }

    private String getPic(BRLoginResult.ControlGuide.GuideImage image) {
        return BRUtils.isPortrait() ? image.portPic : image.landPic;
    }

    /**
     * super.onShow() is not called here; onShowGuideImage calls it once an image is ready.
     */
    @Override
    public void onShow() {
        if (!shouldShowGuide()) {
            onShowControl();
        } else {
            images = getGuides().welfareTips.list.iterator();
            onShowNextImage();
        }
    }

    /**
     * Every click, on the image or the background, moves to the next image.
     */
    @Override
    public void onClick(View view) {
        onShowNextImage();
    }

    private void onShowControl() {
        BRDialog control = new BRUIControl();
        BRUIFloating.getInstance().setControl(control);
        control.show();

    }

    /**
     * The end branch also covers an empty list: the key is saved and the control dialog shown
     * without this dialog ever appearing.
     */
    private void onShowNextImage() {
        if (!images.hasNext()) {
            BRUtils.closeQuietly(httpResponse);
            Set<String> guides = BRShared.get(GUIDES_SP_KEY, new HashSet<>());
            guides.add(getGuides().welfareTips.key);
            BRShared.put(GUIDES_SP_KEY, guides);
            onShowControl();
        } else {
            final String picture = getPic(images.next());
            BRUtils.httpGet(picture, null, new BRHttpListener() {
                @Override
                protected void onFailure(Throwable error, String message) {
                    // Failures re-enter on the main thread, so a broken image URL is skipped
                    // instead of ending the guide.
                    BRUtils.mainThread(new BRUtils.Worker() {
                        @Override
                        protected void onRunning() throws Throwable {
                            onShowNextImage();
                        }
                    });
                }

                // Always reports the network as active and ignores onRetry.
                @Override
                public boolean isNetworkActive(BRValueListener<BRUIConfirm> onRetry) {
                    return true;
                }

                @Override
                protected void onHandle(Response response) throws Throwable {
                    // Closing the previous response first keeps at most one image body open.
                    if (BRUtils.isNotEmpty(httpResponse))
                        BRUtils.closeQuietly(httpResponse);
                    httpResponse = response;
                    InputStream stream = httpResponse.body().byteStream();
                    // A URL containing ".gif" anywhere goes to the image view as a raw stream.
                    // Other images are decoded to a bitmap on the listener's thread before the
                    // switch to the main thread.
                    if (picture.contains(".gif")) {
                        onShowGuideImage(stream, null);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        Drawable src = new BitmapDrawable(getAppContext().getResources(), bitmap);
                        onShowGuideImage(null, src);
                    }
                }
            });
        }
    }

    /**
     * Callers pass one non-null argument; the view is updated on the main thread.
     */
    private void onShowGuideImage(final InputStream input, final Drawable image) {
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                if (!BRUIUserGuide.super.isShowing()) {
                    // 尚未显示时先显示对话框
                    BRUIUserGuide.super.onShow();
                }
                if (BRUtils.isNotEmpty(input)) {
                    imgView.setGifStream(input);
                } else if (BRUtils.isNotEmpty(image)) {
                    imgView.setImageDrawable(image);
                }
            }
        });
    }
}
