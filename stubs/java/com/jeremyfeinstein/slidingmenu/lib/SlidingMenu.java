package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Stand-in for the side-menu library's SlidingMenu, which no registry serves: only the members that
 * the app calls. Declared in a layout with two children, the menu first and the content second; the
 * menu lies behind the content, and showing it moves the content aside. A swipe from the left edge
 * opens it while sliding is enabled, and a touch on the moved content closes it.
 */
public class SlidingMenu extends ViewGroup {

    private static final float CONTENT_LEFT_VISIBLE = 0.2f;
    private static final int EDGE_DP = 24;

    private boolean menuShowing = false;
    private boolean slidingEnabled = true;
    private boolean touchFromEdge = false;
    private float downX;
    private final int touchSlop;

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void toggle() {
        menuShowing = !menuShowing;
        requestLayout();
        invalidate();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    private View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    private int getMenuWidth() {
        return (int) (getWidth() * (1 - CONTENT_LEFT_VISIBLE));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        getMenu().measure(MeasureSpec.makeMeasureSpec((int) (width * (1 - CONTENT_LEFT_VISIBLE)), MeasureSpec.EXACTLY), heightSpec);
        getContent().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = menuShowing ? getMenuWidth() : 0;
        getMenu().setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        getMenu().layout(0, 0, getMenu().getMeasuredWidth(), b - t);
        getContent().layout(offset, 0, offset + (r - l), b - t);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                touchFromEdge = !menuShowing && slidingEnabled
                        && downX < EDGE_DP * getResources().getDisplayMetrics().density;
                return menuShowing && downX > getMenuWidth();
            case MotionEvent.ACTION_MOVE:
                if (touchFromEdge && event.getX() - downX > touchSlop) {
                    touchFromEdge = false;
                    toggle();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && menuShowing && downX > getMenuWidth()) {
            toggle();
        }
        return true;
    }
}
