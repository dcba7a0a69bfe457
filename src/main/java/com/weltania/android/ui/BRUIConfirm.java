/*
 * Centred message dialog with optional negative and positive buttons. Static factories choose the
 * title, and error also blocks back and outside-touch dismissal. onNegative and onPositive set a
 * button's label, make it visible, and give it a click handler that dismisses before calling an
 * optional listener with the dialog.
 */
package com.weltania.android.ui;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.weltania.android.event.BRValueListener;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

public class BRUIConfirm extends BRDialog {

    public static BRUIConfirm notice(String message) {
        return new BRUIConfirm(ResourceUtils.getStringIdByName("weltania_notice_text"), message);
    }

    public static BRUIConfirm warning(String message) {
        return new BRUIConfirm(ResourceUtils.getStringIdByName("weltania_warning_text"), message);
    }

    public static BRUIConfirm error(String message) {
        BRUIConfirm confirm = new BRUIConfirm(ResourceUtils.getStringIdByName("weltania_error_text"), message);
        confirm.setCanceledOnTouchOutside(false);
        confirm.setCancelable(false);
        return confirm;
    }

    /**
     * Sets the content view through the one-argument constructor before setting the message, since
     * setMessage needs the layout in place.
     */
    protected BRUIConfirm(int titleId, String message) {
        this(titleId);
        setMessage(message);
    }

    protected BRUIConfirm(int titleId) {
        this.setContentView(ResourceUtils.getLayoutIdByName("weltania_confirm"));
        this.setTitle(getString(titleId));
    }

    @Override
    protected void setWindowAttrs(WindowManager.LayoutParams lp) {
        super.setWindowAttrs(lp);
        // Width is the smaller screen side minus 64 dp; example: 1080 px at density 3 gives 1080 -
        // 192 = 888 px.
        int size = Math.min(BRUtils.getScreenW(), BRUtils.getScreenH()) - BRUtils.dp2px(64.0F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = size;
        lp.gravity = Gravity.CENTER;
    }

    /**
     * Buttons are hidden unless this method or onPositive is called; the listener may be null, in
     * which case the click only dismisses.
     */
    public BRUIConfirm onNegative(int titleId, final BRValueListener<BRUIConfirm> listener) {
        TextView tvNegative = this.findViewById(ResourceUtils.getViewIdByName("brNegative"));
        tvNegative.setText(getString(titleId));
        tvNegative.setVisibility(View.VISIBLE);
        tvNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so a listener that shows another dialog opens
                // it after this one has closed.
                BRUIConfirm.this.dismiss();
                if (BRUtils.isNotEmpty(listener))
                    listener.onValue(BRUIConfirm.this);
            }
        });
        return this;
    }

    /**
     * Mirrors onNegative for the positive button; both return this so calls can be chained after a
     * factory method.
     */
    public BRUIConfirm onPositive(int titleId, final BRValueListener<BRUIConfirm> listener) {
        TextView tvPositive = this.findViewById(ResourceUtils.getViewIdByName("brPositive"));
        tvPositive.setText(getString(titleId));
        tvPositive.setVisibility(View.VISIBLE);
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BRUIConfirm.this.dismiss();
                if (BRUtils.isNotEmpty(listener))
                    listener.onValue(BRUIConfirm.this);

            }
        });
        return this;
    }
}
