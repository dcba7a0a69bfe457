/*
 * Shows the cover image from the login result in a centred square dialog and hides the floating
 * button while the cover is up. onShow first opens a loading dialog and requests the cover URL.
 * When the body arrives, the dialog is shown on the main thread with either a decoded bitmap or,
 * for URLs containing ".gif", the raw stream handed to the image view. The response is kept in a
 * field because the GIF path goes on reading its stream after the callback returns. Dismissing
 * closes that response and recycles the image view.
 */
package com.weltania.android.ui;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import okhttp3.Response;
import com.weltania.android.data.BRLoginResult;
import com.weltania.android.event.BRHttpListener;
import com.weltania.android.event.BRValueListener;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;
import com.weltania.android.widget.BRImgView;

import java.io.InputStream;

public class BRUICover extends BRDialog {
    private final BRLoginResult.CoverData cover;
    private BRImgView gifCover;
    private Response httpResponse;

    public BRUICover(BRLoginResult.CoverData cover) {
        setContentView(ResourceUtils.getLayoutIdByName("weltania_cover"));
        // Touches outside the dialog do not close the cover.
        super.setCanceledOnTouchOutside(false);
        this.cover = cover;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        gifCover = findViewById(ResourceUtils.getViewIdByName("brCover"));
        BRUtils.setOnClick(gifCover, this::onClick);
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams params) {
        super.setWindowAttrs(params);
        int screenW = BRUtils.getScreenW();
        int screenH = BRUtils.getScreenH();
        // The dialog is a square of the screen's short side minus 96dp. At density 3 with a 1080px
        // short side, that is 1080 - 288 = 792px.
        params.width = params.height = Math.min(screenW, screenH) - BRUtils.dp2px(96);
        params.gravity = Gravity.CENTER;
    }

    @Override
    public void onShow() {
        BRUIFloating.getInstance().onFloating(false);

        BRUILoading loading = new BRUILoading(ResourceUtils.getStringIdByName("weltania_loading_text"));
        // The loading dialog is shown after the request starts. On failure the loading dialog goes
        // away and the floating button returns, but the cover itself is never shown.
        BRUtils.httpGet(cover.getCover(), null, new BRHttpListener() {
            @Override
            protected void onHandle(Response response) throws Throwable {
                httpResponse = response;
                InputStream stream = response.body().byteStream();
                // The GIF case is chosen by a substring match on the URL, not by the response
                // content.
                if(!cover.getCover().contains(".gif")){
                    Drawable drawable = new BitmapDrawable(getAppContext().getResources(), BitmapFactory.decodeStream(stream));
                    onShowCoverImage(null, drawable, loading);
                }else{
                    onShowCoverImage(stream, null, loading);
                }
            }

            @Override
            public boolean isNetworkActive(BRValueListener<BRUIConfirm> onRetry) {
                return true;
            }

            @Override
            protected void onFailure(Throwable throwable, String message) {
                loading.dismiss();
                BRUIFloating.getInstance().onFloating(true);
            }
        });

        loading.onShow();
    }

    private void onShowCoverImage(InputStream stream, Drawable drawable, BRUILoading loading){
        BRUtils.mainThread(new BRUtils.Worker() {
            @Override
            protected void onRunning() throws Throwable {
                loading.dismiss();
                // Calls BRDialog's onShow directly, which skips this class's override and so does
                // not start a second fetch.
                BRUICover.super.onShow();

                if(BRUtils.isNotEmpty(stream)) {
                    gifCover.setGifStream(stream);
                }else if(BRUtils.isNotEmpty(drawable)){
                    gifCover.setImageDrawable(drawable);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        BRUIFloating.getInstance().onFloating(true);
        super.onDismiss(dialog);

        BRUtils.closeQuietly(httpResponse);
        gifCover.recycle();
    }

    /**
     * A click on the image does nothing when the cover has no event. Otherwise it opens the cover
     * URL and then dismisses. A click on any other view only dismisses.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtils.getViewIdByName("brCover")) {
            if(!cover.hasEvent()){
                return;
            }

            BRUtils.openBrowser(cover.getUrl());
        }

        dismiss();
    }
}
