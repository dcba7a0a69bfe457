/*
 * Draws a filled, anti-aliased circle in the colour resource named weltania_theme, centred in the
 * view.
 */
package com.weltania.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.weltania.android.utils.ResourceUtils;

/**
 * The floating ball: a round shape in the theme colour.
 */
public class BRFloating extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BRFloating(Context context) {
        super(context);
        // The colour is read once, at construction, so a later theme change does not reach an
        // existing ball.
        paint.setColor(context.getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme")));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the shorter side, so a 100 by 60 view gets a radius of 30 and the
        // circle stays inside the bounds.
        float radius = Math.min(getWidth(), getHeight()) / 2F;
        canvas.drawCircle(getWidth() / 2F, getHeight() / 2F, radius, paint);
    }
}
