/*
 * Draws count dots 6 dp across, with a gap of one dot between neighbours, centred both ways in the
 * view. The setters only store state and ask for a redraw; a new count also asks for a new layout,
 * because the measured width depends on it.
 */
package com.weltania.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.weltania.android.utils.BRUtils;

/**
 * A row of dots, the current one in the selected colour.
 */
public class BRIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dot = BRUtils.dp2px(6);
    /**
     * Both colours start at 0, which is fully transparent, so no dot shows until setIndicatorColor
     * is called.
     */
    private int normalColor, selectedColor;
    private int count, index;

    public BRIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorColor(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setIndicatorCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setCurrentIndex(int index) {
        this.index = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width covers count dots plus count minus 1 gaps: count 3 gives 5 dot widths, and a
        // count of 0 or less measures as 0.
        int width = count > 0 ? dot * (count * 2 - 1) : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(dot + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This is the first dot's centre in a centred row. With a width of 100 px, a dot of 10 and
        // a count of 3, it is (100 - 50) / 2 + 5 = 30, and the next centres are 50 and 70.
        float left = (getWidth() - dot * (count * 2 - 1)) / 2F + dot / 2F;
        float y = getHeight() / 2F;
        for (int i = 0; i < count; i++) {
            // An index outside 0 to count - 1 leaves every dot in the normal colour.
            paint.setColor(i == index ? selectedColor : normalColor);
            canvas.drawCircle(left + i * dot * 2, y, dot / 2F, paint);
        }
    }
}
