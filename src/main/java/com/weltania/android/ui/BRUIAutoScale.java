/*
 * Confirm dialog that measures how much text must shrink to fit. On confirm, it shrinks the
 * message one pixel at a time until the text fits on one line. It then derives a value from that
 * shrink and the screen width in dp, stores it with setMinScreen and restarts the app. Cancel
 * stores -1 and closes.
 */
package com.weltania.android.ui;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.weltania.android.utils.BRShared;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

public class BRUIAutoScale extends BRUIConfirm {

    public BRUIAutoScale() {
        super(ResourceUtils.getStringIdByName("weltania_notice_text"));
        this.onNegative(ResourceUtils.getStringIdByName("weltania_cancel_text"), null);
        this.onPositive(ResourceUtils.getStringIdByName("weltania_scale_define"), null);
        // These click listeners replace the ones installed by onNegative and onPositive above, so
        // the base dismiss-then-callback behaviour does not run here.
        this.findViewById(ResourceUtils.getViewIdByName("brNegative")).setOnClickListener(view -> {
            BRShared.getInstance().setMinScreen(-1);
            this.dismiss();
        });
        this.findViewById(ResourceUtils.getViewIdByName("brPositive")).setOnClickListener(view -> {
            this.onStartAutoScale();
        });
        setMessage(getString(ResourceUtils.getStringIdByName("weltania_scale_notice")));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private void onStartAutoScale() {
        TextView tvMessage = this.findViewById(ResourceUtils.getViewIdByName("brMessage"));
        tvMessage.setText(ResourceUtils.getStringIdByName("weltania_scaling_notice"));

        TextView tvPositive = this.findViewById(ResourceUtils.getViewIdByName("brPositive"));
        tvPositive.setText(ResourceUtils.getStringIdByName("weltania_scaling_define"));

        // Both buttons are disabled while measuring, so the loop cannot be started twice or
        // cancelled partway through.
        this.findViewById(ResourceUtils.getViewIdByName("brNegative")).setEnabled(false);
        tvPositive.setEnabled(false);

        onAutoScaleFont(tvMessage, tvMessage.getTextSize());
    }

    /**
     * textSize stays the starting size across passes; each pass is posted 100 ms apart on the main
     * thread so the TextView can lay out again and report its new line count.
     */
    private void onAutoScaleFont(final TextView message, final float textSize) {
        float fontSize = message.getTextSize();
        if (message.getLineCount() > 1) {
            message.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize - 1);
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    onAutoScaleFont(message, textSize);
                }
            }, 100);
        } else {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

            // Example: textSize 40, final fontSize 30, 1080 px wide at density 3 (360 dp):
            // (80-30)/40 = 1.25, times 360 = 450, divided by 20 = 22.5, cast to 22, then times 20
            // gives 440, rounded down to a multiple of 20.
            int multiple = (int) ((2 * textSize - fontSize) / textSize * (displayMetrics.widthPixels / displayMetrics.density) / 20);

            multiple *= 20;

            BRShared.getInstance().setMinScreen(multiple);
            BRUtils.mainThread(new BRUtils.Worker() {
                @Override
                protected void onRunning() throws Throwable {
                    BRUtils.restart(getContext());
                }
            }, 500);
        }
    }
}
