/*
 * Shows a draggable ball in an application window of the top activity. Dragging moves the window.
 * Releasing snaps it to the nearer side edge, where it tilts, fades and slides half out of view.
 * Dropping it on a bottom-centre hide area hides it and can start shake listening to bring it
 * back, and a tap shows a dialog that the subclass builds. onFloating must add the window before
 * any touch, edge or setY code runs, because it sets the windowManager field, builds the hide area
 * and makes getLayoutParams return window params. The touch handlers share the screen size,
 * nowYRate, edgeAsLeft and shouldEdge with edge snapping.
 */
package com.weltania.android.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weltania.android.core.BRLifecycle;
import com.weltania.android.core.WeltaNiaCore;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.utils.BRLogger;
import com.weltania.android.utils.BRShake;
import com.weltania.android.utils.BRUtils;
import com.weltania.android.utils.ResourceUtils;

/**
 * Subclasses supply the tap dialog through getShowControl, and may replace the ball view through
 * getFloating. The view handles its own touches.
 */
abstract class BRFloating extends FrameLayout implements View.OnTouchListener {
    /**
     * 悬浮球大小
     */
    private final int floatingSize = BRUtils.dp2px(48f);
    /**
     * 悬浮球阴影大小
     */
    private int elevationSize = 4;

    /**
     * 贴边靠左时￣接近边缘最大角度（右边贴边相反）
     */
    private int edgeRotate = 45;
    /**
     * 贴边后悬浮球透明度
     */
    private float idleAlpha = 0.6F;
    /**
     * 触摸后悬浮球初始化高度占比
     */
    private float nowYRate = 0.33333334F;
    /**
     * 是否需要触摸后移动到边缘
     */
    private boolean attachment = true, shouldEdge = false;
    /**
     * 是否触摸后自动贴近左边
     */
    private boolean edgeAsLeft = true;
    /**
     * 是否启用摇一摇重新显示悬浮球
     */
    private boolean shakeReshow = true;
    /**
     * 控件宽高
     */
    private int viewSize;
    /**
     * 当前屏幕宽高
     */
    private int screenWidth, screenHeight;
    /**
     * 触摸时的带移动初始化位置
     */
    private float rawX, rawY;
    /**
     * 点击时的偏移量
     */
    private float offsetX, offsetY;
    /**
     * 记录动画的
     */
    private ValueAnimator animator;
    /**
     * 窗口管理器
     */
    private WindowManager windowManager;
    /**
     * 窗口参数
     */
    private WindowManager.LayoutParams oldParams = null;
    /**
     * 悬浮球里的显示控件
     */
    private BRDialog control;
    /**
     * 贴边处理
     */
    private final Runnable checkEdgeRunnable = new BRUtils.Worker() {
        // onFloating posts this after adding the window, so the edge check runs later on the UI
        // thread and not inside the add call. onFloating removes it before detaching the window.
        @Override
        protected void onRunning() throws Throwable {
            checkAndToEdge();
        }
    };
    /**
     * 悬浮球ui
     */
    private com.weltania.android.widget.BRFloating floating;
    /**
     * 悬浮球动画监听
     */
    private static class OnAnimator implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        /**
         * These overloads forward to the single-argument versions, so the onAnimationEnd(Animator)
         * overrides in checkAndToEdge and updateFloating are reached whichever overload the
         * animator calls.
         */
        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {
            onAnimationStart(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
            onAnimationEnd(animation);
        }
    }
    /**
     * 是否正在删除
     */
    private boolean isRemoving;

    private BRFloating() {
        this(WeltaNiaCore.getContext());
    }

    public BRFloating(Context context) {
        this(context, null);
    }

    public BRFloating(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor chains down to this one, so onInitView runs once per instance.
     */
    public BRFloating(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInitView(context, attrs);
    }

    private void onInitView(Context context, AttributeSet attrs) {
        // Converts the dp value to pixels in place, so it must run only once.
        elevationSize = BRUtils.dp2px(elevationSize);
        setOnTouchListener(this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // getFloating is called from the constructor, before any subclass fields are initialised,
        // so an override must not rely on them.
        addView((floating = getFloating(context)), new LayoutParams(floatingSize, floatingSize));
    }

    protected com.weltania.android.widget.BRFloating getFloating(Context context) {
        return new com.weltania.android.widget.BRFloating(context);
    }

    /**
     * 隐藏区
     */
    private FrameLayout hideArea = null;
    /**
     * 是否隐藏悬浮球
     */
    private boolean isHiddenFloating = false;
    /**
     * 隐藏区的大小
     */
    private int hideAreaSize = floatingSize * 2;
    /**
     * 隐藏区距离底部
     */
    private int hideAreaMarginBottom = BRUtils.dp2px(48f);

    /**
     * Builds the circular drop target and adds it as its own window, hideAreaMarginBottom above
     * the bottom edge and initially GONE. The drag handlers show it and select it.
     */
    private void onInitHiddenArea(Context context) {
        hideArea = new FrameLayout(context);
        hideArea.setBackground(getHideBackground());
        hideArea.setVisibility(View.GONE);
        var cancel = new TextView(context);
        hideArea.addView(cancel, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cancel.setTextColor(Color.WHITE);
        cancel.setText(WeltaNiaCore.getContext()
                .getString(ResourceUtils.getStringIdByName("weltania_hide_floating")));
        cancel.setTextSize(8);

        var params = getWindowParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.height = params.width = hideAreaSize;
        // With BOTTOM gravity, y is measured up from the bottom edge of the screen.
        params.y = hideAreaMarginBottom;

        getWindowManager().addView(hideArea, params);
    }

    private Drawable getHideBackground() {
        var strokeAlpha = 0.25F;
        var gradient = new GradientDrawable();
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradient.setColor(Color.GRAY);
        gradient.setStroke(BRUtils.dp2px(24f), BRUtils.setAlpha(strokeAlpha, Color.GRAY));
        // Half the side gives a circle. For example, a 96dp square gets a 48dp radius.
        gradient.setCornerRadius(hideAreaSize / 2f);
        gradient.setGradientRadius(hideAreaSize);

        var theme = getResources().getColor(ResourceUtils.getColorIdByName("weltania_theme"));

        var gradientSelector = new GradientDrawable();
        gradientSelector.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        gradientSelector.setColor(theme);
        gradientSelector.setStroke(BRUtils.dp2px(24f), BRUtils.setAlpha(strokeAlpha, theme));
        gradientSelector.setCornerRadius(hideAreaSize / 2f);
        gradientSelector.setGradientRadius(hideAreaSize);

        var backgrounds = new StateListDrawable();
        backgrounds.setBounds(0, 0, hideAreaSize, hideAreaSize);
        // The negated attribute matches any state without selected, so grey is used while idle and
        // the theme colour while the ball hovers over the area.
        backgrounds.addState(new int[]{-android.R.attr.state_selected}, gradient);
        backgrounds.addState(new int[]{android.R.attr.state_selected}, gradientSelector);
        return backgrounds;
    }

    private WindowManager.LayoutParams getWindowParams() {
        var params = new WindowManager.LayoutParams();
        params.height = params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The window is not focusable and not touch-modal, so touches outside it and keyboard
        // focus still go to the activity underneath.
        params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    /**
     * Resolved from whichever activity BRLifecycle reports on top at call time. onFloating stores
     * the result so that later updates and removal go through the manager that added the view.
     */
    private WindowManager getWindowManager() {
        return (WindowManager) BRLifecycle.getTopActivity()
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 摇一摇重新显示悬浮球
     */
    private BRShake floatingShake = new BRShake(this::onShakeUpdate);

    /**
     * Always un-hides the ball, and shows a toast only when the callback passes isStop false.
     */
    private void onShakeUpdate(Boolean isStop) {
        setHidden(false);
        if (!isStop) {
            BRUtils.shortToast(WeltaNiaCore.getContext()
                    .getString(ResourceUtils.getStringIdByName("weltania_floating_showing")));
        }
    }

    /**
     * 设置是否隐藏悬浮球
     */
    public void setHidden(boolean isHidden) {
        // The flag is stored before onFloating runs because onFloating reads it. Shake listening
        // starts on hide and stops on show, and only when shakeReshow is set.
        isHiddenFloating = isHidden;
        if (!isHidden) {
            if (shakeReshow) {
                floatingShake.stop();
            }
        } else {
            if (shakeReshow) {
                BRUtils.shortToast(WeltaNiaCore.getContext()
                        .getString(ResourceUtils.getStringIdByName("weltania_floating_removed")));
                floatingShake.start();
            }
        }
        onFloating(!isHidden);
    }

    /**
     * 用于显示和隐藏悬浮球显示的dialog
     */
    public void setControl(BRDialog view) {
        // Only the reference is kept. onFloating suppresses the ball while this dialog is showing.
        control = view;
    }

    /**
     * @param show 为false时隐藏悬浮球
     */
    public synchronized void onFloating(boolean show) {
        try {
            // Either the shared static BRDialog.showing or this control being visible blocks
            // showing the ball.
            var realityShowing = BRDialog.showing;
            if (show && (BRUtils.isNotEmpty(control) && control.isShowing()
                    || BRUtils.isNotEmpty(realityShowing) && realityShowing.isShowing())) {
                // 控制中心正在显示时不显示悬浮球
                WeltaNiaData.getInstance().setFloatShowing(false);
                BRLogger.d("Control center in reality");
                return;
            }

            BRLogger.d("Floating showing: %s", show);

            // Refreshed on each call so that rotation changes reach edge targets, setY clamping
            // and the initial position.
            screenWidth = BRUtils.getScreenW();
            screenHeight = BRUtils.getScreenH();
            // isRemoving is true while a window is attached, so onTouch ignores events during the
            // swap. Params are captured only when oldParams is empty, which keeps a position saved
            // by a failed updateWindowManager.
            if ((isRemoving = BRUtils.isNotEmpty(getParent()))
                    && BRUtils.isEmpty(oldParams)) {
                // Drops a pending edge check so it does not touch a detached window.
                removeCallbacks(checkEdgeRunnable);
                oldParams = (WindowManager.LayoutParams) getLayoutParams();
                windowManager.removeViewImmediate(this);
            }

            // The hide area is always torn down here and rebuilt below when showing, so it belongs
            // to the current top activity.
            if (BRUtils.isNotEmpty(hideArea)
                    && BRUtils.isNotEmpty(hideArea.getParent())) {
                windowManager.removeViewImmediate(hideArea);
                hideArea = null;
            }

            // isHiddenFloating overrides show, so a hidden ball stays off until the flag is
            // cleared.
            if (show && !isHiddenFloating) {
                if (BRUtils.isEmpty(hideArea)) {
                    onInitHiddenArea(WeltaNiaCore.getContext());
                }
                // 沿用旧窗口位置，没有则使用初始位置
                var params = getWindowParams();
                params.gravity = Gravity.LEFT | Gravity.TOP;
                // Restores the saved position if one exists; otherwise the subclass picks the
                // start through getInitPos.
                if (BRUtils.isNotEmpty(oldParams)) {
                    params.x = oldParams.x;
                    params.y = oldParams.y;
                } else {
                    var init = getInitPos();
                    params.x = init[0];
                    params.y = init[1];
                }
                // 设置窗口属性
                windowManager = getWindowManager();
                // From this point getLayoutParams returns these WindowManager.LayoutParams. setY
                // and the touch handlers cast to that type.
                windowManager.addView(this, params);
                // 窗口位置与当前高度占比不符时手动设置
                if (!(screenHeight * nowYRate == params.y)) {
                    // nowYRate is the height fraction from the last release, one third by default.
                    // On a 1920 px screen this gives y 640, which setY then clamps.
                    setY(screenHeight * nowYRate);
                }
                // 设置到边缘展示透明度
                post(checkEdgeRunnable);
                // 清空旧窗口数据
                oldParams = null;
            }
            BRLogger.d("Hover ball operation success");
            // Touch handling resumes now that the window swap is done.
            isRemoving = false;
        } catch (Throwable e) {
            BRLogger.e(e, "Hover ball operation failed");
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // viewSize drives edge targets, the half-body slide and clamping. It stays 0 until the
        // first layout.
        viewSize = Math.min(getWidth(), getHeight());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are ignored while the view is detached or being removed. UP and CANCEL share the
        // release path, which tells them apart.
        if (BRUtils.isEmpty(getParent()) || isRemoving) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onTouchRelease(event);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            default:
                return false;
        }
    }

    /**
     * 触摸到的时候回弹，计算偏移量
     */
    private boolean onTouchDown(MotionEvent event) {
        // The offsets keep the grab point under the finger. For example, raw x 300 with window x
        // 280 gives offset 20. Returning true claims the gesture so MOVE and UP arrive.
        var params = (WindowManager.LayoutParams) getLayoutParams();
        rawX = event.getRawX();
        rawY = event.getRawY();
        offsetX = rawX - params.x;
        offsetY = rawY - params.y;
        // Puts the ball upright and opaque, and setX(0f) undoes the half-body slide while the
        // finger is down.
        setDefaultFloatingState(true);
        floating.setX(0f);
        return true;
    }

    /**
     * 拖动状态
     */
    private boolean onTouchMove(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        // Movement counts only once the finger leaves a 10 px box around the down point, so jitter
        // stays a tap. The first counted move sets shouldEdge.
        if (Math.abs(rawX - this.rawX) > 10 || Math.abs(rawY - this.rawY) > 10) {
            int x = (int) (rawX - offsetX), y = (int) (rawY - offsetY);
            updateLocation(x, y);
            onShowHiddenArea(x, y);
        }
        return shouldEdge;
    }

    private boolean onTouchRelease(MotionEvent event) {
        var params = (WindowManager.LayoutParams) getLayoutParams();
        // The side is chosen by the ball centre. With screen width 1080, viewSize 144 and x 400,
        // the centre is 472, which is below 540, so left.
        edgeAsLeft = (params.x + viewSize / 2) < screenWidth / 2;
        // Stores the height as a fraction. For example, y 960 on a 1920 px screen gives 0.5.
        nowYRate = (float) params.y / screenHeight;
        // Runs before the drag or tap branch, so a ball dropped in the hide area is hidden first.
        onHideHiddenArea();

        // A drag snaps to the edge. A tap builds a fresh control from getShowControl and shows it;
        // a cancelled touch is no tap.
        if (shouldEdge) {
            checkAndToEdge();
            return shouldEdge;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL) return false;
        setControl(getShowControl());
        control.onShow();
        return false;
    }

    /**
     * 悬浮更新
     */
    private void updateLocation(float x, float y) {
        var params = (WindowManager.LayoutParams) getLayoutParams();
        params.x = (int) (x);
        params.y = (int) (y);
        updateWindowManager(params);
        // Marks the gesture as a drag, which sends the release to edge snapping instead of a tap.
        shouldEdge = true;
    }

    /**
     * 判断屏幕边缘
     */
    private void checkAndToEdge() {
        // Animates x when a drag happened or x is not already at the right-edge position.
        // Otherwise it only reapplies the idle look and the slide.
        if (shouldEdge || shouldMoveToEdge()) {
            // Cancelling a running snap keeps two animators from writing lp.x at the same time.
            if (BRUtils.isNotEmpty(animator)) {
                animator.cancel();
            }
            var lp = (WindowManager.LayoutParams) getLayoutParams();
            // The target is 0 on the left or screenWidth - viewSize on the right. For example,
            // 1080 - 144 gives 936.
            animator = ValueAnimator.ofFloat(lp.x, edgeAsLeft ? 0 : screenWidth - viewSize)
                    .setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame truncates the animated float into lp.x and pushes it to the
                    // window.
                    lp.x = ((Float) animation.getAnimatedValue()).intValue();
                    updateWindowManager(lp);
                }
            });
            animator.addListener(new OnAnimator() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animation.cancel();
                    // At the end the ball tilts and fades, then slides half out.
                    setDefaultFloatingState(false);
                    updateFloating();
                }
            });
            try {
                animator.start();
            } catch (Throwable e) {
                BRLogger.w(e);
            }
        } else {
            // The idle state is reapplied unless the rotation already equals edgeRotate. Only the
            // left-side tilt matches that value, so the right side's negative tilt is reapplied
            // every time.
            if (floating.getRotation() != edgeRotate) {
                setDefaultFloatingState(false);
                updateFloating();
            } else {
                updateFloating();
            }
        }
        // Re-clamps y to the stored fraction and clears the drag flag, so the next touch starts as
        // a tap.
        setY(screenHeight * nowYRate);
        shouldEdge = false;
    }

    /**
     * 悬浮球自动移动
     */
    private void updateFloating() {
        // With attachment on, slides the ball half its size past the edge. For example, viewSize
        // 144 gives -72 on the left and 72 on the right.
        if (attachment) {
            // 靠左时向左移出半个身位，靠右时向右移出半个身位
            int translationX = edgeAsLeft ? -viewSize : viewSize;
            floating.animate()
                    .translationX(translationX / 2)
                    .setListener(new OnAnimator() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animation.cancel();
                        }
                    }).start();
        }
    }

    /**
     * 更新悬浮球参数
     */
    private void updateWindowManager(WindowManager.LayoutParams lp) {
        // On failure the params are kept in oldParams, so the next onFloating re-adds the window
        // at that position.
        try {
            windowManager.updateViewLayout(this, lp);
        } catch (Throwable e) {
            oldParams = lp;
            BRLogger.w(e);
        }
    }

    /**
     * Moves the window, not the view. y is clamped into 0..screenHeight - viewSize, so with a 1920
     * px screen and viewSize 144, 1900 becomes 1776 and any negative value becomes 0.
     */
    @Override
    public void setY(float y) {
        var lp = (WindowManager.LayoutParams) getLayoutParams();
        if (y < 0) {
            lp.y = (int) Math.max(y, 0);
        } else {
            lp.y = (int) Math.min(y, screenHeight - viewSize);
        }
        updateWindowManager(lp);
    }

    /**
     * 更新动画的状态
     */
    private void setDefaultFloatingState(boolean isDefault) {
        // The default is upright and opaque. Idle tilts +edgeRotate on the left and -edgeRotate on
        // the right, at idleAlpha.
        floating.setRotation(isDefault ? 0f : edgeRotate * (edgeAsLeft ? 1 : -1));
        floating.setAlpha(isDefault ? 1f : idleAlpha);
    }

    /**
     * 是否需要移动到边缘
     */
    private boolean shouldMoveToEdge() {
        // False only when x equals the right-edge position. A ball at x 0 still counts as needing
        // to move.
        return ((WindowManager.LayoutParams) getLayoutParams()).x != screenWidth - viewSize;
    }

    public boolean isEdgeAsLeft() {
        return edgeAsLeft;
    }

    private void onShowHiddenArea(int x, int y) {
        // Selecting the area switches it to the theme colour while the ball overlaps it.
        hideArea.setSelected(isHiddenEnable(x, y));
        hideArea.setVisibility(View.VISIBLE);
    }

    private void onHideHiddenArea() {
        hideArea.setVisibility(View.GONE);
        var params = (WindowManager.LayoutParams) getLayoutParams();
        // A ball released over the area is hidden through setHidden, which may show a toast and
        // start shake listening.
        if (isHiddenEnable(params.x, params.y)) {
            hideArea.setSelected(false);
            setHidden(true);
        }
    }

    /**
     * A circle-overlap test between the ball centre and the area centre, using the window's
     * top-left corner plus half the ball size. With a 144 px ball and a 288 px area, it hits when
     * the centres are within 216 px.
     */
    private boolean isHiddenEnable(int x, int y) {
        int areaX = BRUtils.getScreenW() / 2;
        int areaY = BRUtils.getScreenH() - hideAreaMarginBottom - hideAreaSize / 2;
        x += floatingSize / 2;
        y += floatingSize / 2;
        float distance = (float) Math.sqrt(Math.pow(Math.abs(areaX - x), 2) + Math.pow(areaY - y, 2));
        return (floatingSize + hideAreaSize) / 2 >= distance;
    }

    protected int[] getInitPos() {
        // The start is the left edge, at one fifth of the height in portrait or one half in
        // landscape. For example, 1920 in portrait gives 384.
        return new int[]{0, screenHeight / (BRUtils.isPortrait() ? 5 : 2)};
    }

    /**
     * Read at the next idle-state update, so a change shows after the next edge check.
     */
    protected void setEdgeRotate(int edgeRotate) {
        this.edgeRotate = edgeRotate;
    }

    protected void setIdleAlpha(float idleAlpha) {
        this.idleAlpha = idleAlpha;
    }

    /**
     * When false, updateFloating leaves the ball fully on screen.
     */
    protected void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    /**
     * Read each time setHidden runs.
     */
    protected void setShakeReshow(boolean shakeReshow) {
        this.shakeReshow = shakeReshow;
    }

    /**
     * Called on every tap. The result is stored through setControl and then shown.
     */
    protected abstract BRDialog getShowControl();

    /**
     * Sets only the flag, with no window change. The next onFloating applies it.
     */
    public void setHiddenFloating(boolean isHidden) {
        this.isHiddenFloating = isHidden;
    }
}
