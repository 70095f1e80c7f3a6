/*
 * Shows an SVG image that can be pinched, double-tapped or button-zoomed, panned once zoomed, and
 * turned through rotate. Every touch goes to the pinch detector, and to the tap, scroll and fling
 * detector only while no pinch is running. mCurrentScaleFactor follows the matrix through onZoom
 * and is reported to the zoom listener. rotate replaces the wrapped RotateSvg with an absolute
 * angle and re-centres the image.
 */
package ru.ralvatec.trikita.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import ru.ralvatec.trikita.svgparser.RotateSvg;

public class SvgView extends SvgViewBase {

    /**
     * Pinch and double tap may reach 0.9; lifting the last finger snaps back to 1.
     */
    private static final float MIN_ZOOM = 0.9f;
    private static final String TAG = "SvgView";

    protected GestureListener mGestureListener;
    protected ScaleListener mScaleListener;

    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mGestureDetector;

    /**
     * Tracked zoom, updated by the zoom handlers and onZoom; scroll and fling check the matrix
     * scale through getScale instead.
     */
    protected float mCurrentScaleFactor;
    protected float mScaleFactor;

    /**
     * 1 zooms in on the next double tap, -1 returns to 1.
     */
    protected int mDoubleTapDirection;

    public SvgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        mGestureListener = new GestureListener();
        mScaleListener = new ScaleListener();

        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

        mCurrentScaleFactor = 1;
        mDoubleTapDirection = 1;
    }

    public void fitInView() {
        mCurrentScaleFactor = 1;
        setImageRotateBitmapReset(mSvgDisplayed, true);
    }

    public void zoomIn() {
        // At 1 with a maximum of 3, two calls give 2 then 3.
        float scale = mCurrentScaleFactor * 2;
        scale = Math.min(getMaxZoom(), Math.max(scale, MIN_ZOOM));
        mCurrentScaleFactor = scale;
        zoomTo(scale, getWidth() * 0.5f, getHeight() * 0.5f);
        if (mZoomChangedListener != null) {
            mZoomChangedListener.onZoomChanged(1, getMaxZoom(), mCurrentScaleFactor);
        }
        mDoubleTapDirection = 1;
        invalidate();
    }

    public void zoomOut() {
        float scale = mCurrentScaleFactor * 0.5f;
        // Floored at 1, not MIN_ZOOM: 1.5 halves to 0.75 and becomes 1.
        scale = Math.min(getMaxZoom(), Math.max(scale, 1));
        mCurrentScaleFactor = scale;
        zoomTo(scale, getWidth() * 0.5f, getHeight() * 0.5f);
        if (mZoomChangedListener != null) {
            mZoomChangedListener.onZoomChanged(1, getMaxZoom(), mCurrentScaleFactor);
        }
        mDoubleTapDirection = 1;
        invalidate();
    }

    public void rotate(float rotation) {
        // The angle is absolute: calling rotate(90) twice leaves 90, not 180, because a fresh
        // RotateSvg replaces the old one.
        setImageRotateBitmapReset(new RotateSvg(mSvgDisplayed.getSvg(), rotation), false);
        center(true, true);
    }


    @Override
    public void setImageRotateBitmapReset(RotateSvg svg, boolean reset) {
        // A reset image change resets the tracked zoom to 1; a rotation keeps the zoom.
        if (reset)
            mCurrentScaleFactor = 1;
        super.setImageRotateBitmapReset(svg, reset);
        // Set to a third of the maximum zoom after each image change.
        mScaleFactor = 0.33f * getMaxZoom();
    }

    // TODO return and check ins ACtion_CANCEL

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);

        // No cool-down after a pinch, unlike MapSchemeView; taps and scrolls resume as soon as the
        // pinch ends.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }

        int action = event.getAction();

        // ACTION_MASK strips the pointer index so only the action is compared; on the final lift a
        // pinch left below 1, such as 0.9, is zoomed back to 1.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if(getScale() < 1) {
                    zoomTo(1, 50f);
                }
                break;
        }

        return true;
    }

    @Override
    protected void onZoom(float newScale) {
        super.onZoom(newScale);
        // The pinch handler stores its own clamped value, so only other zoom sources sync here.
        if (!mScaleDetector.isInProgress()) {
            mCurrentScaleFactor = newScale;
        }
    }

    /**
     * With a maximum of 4: 1 goes to 2, then 4; at 4 the doubled 8 is too big, so the scale stays
     * 4 and the direction flips; the next tap returns to 1.
     */
    protected float onDoubleTapPost(float scale, float maxZoom) {
        if (mDoubleTapDirection == 1) {
            if ((scale * 2) <= maxZoom) {
                scale = scale * 2;
            } else {
                mDoubleTapDirection = -1;
                scale = maxZoom;
            }
        } else {
            mDoubleTapDirection = 1;
            scale = 1;
        }

        return scale;
    }


    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Incremental factor times tracked zoom, e.g. 2 times 0.9 gives 1.8, then clamped.
            float scale = mCurrentScaleFactor * detector.getScaleFactor();

            scale = Math.min(getMaxZoom(), Math.max(scale, MIN_ZOOM));
            mCurrentScaleFactor = scale;
            zoomTo(scale, detector.getFocusX(), detector.getFocusY());

            if (mZoomChangedListener != null) {
                mZoomChangedListener.onZoomChanged(1, getMaxZoom(), mCurrentScaleFactor);
            }

            mDoubleTapDirection = 1;
            invalidate();
            return true;
        }

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Uses the real matrix scale, so the cycle starts from what is shown.
            float scale = getScale();
            float targetScale = scale;
            targetScale = onDoubleTapPost(targetScale, getMaxZoom());
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale, e.getX(), e.getY(), 200.0f);

            if (mZoomChangedListener != null) {
                mZoomChangedListener.onZoomChanged(1, getMaxZoom(), mCurrentScaleFactor);
            }

            invalidate();
            return super.onDoubleTap(e);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Null events, extra fingers and an active pinch all stop panning.
            if(e1 == null || e2 == null) return false;
            if(e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if(mScaleDetector.isInProgress()) return false;
            // A fitted image at exactly scale 1 stays put; any other scale pans.
            if(getScale() == 1) return false;

            // Distances are previous minus current, so negating moves the image with the finger.
            scrollBy(-distanceX, -distanceY);
            invalidate();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if(mScaleDetector.isInProgress()) return false;
            // As with scrolling, a fitted image at exactly scale 1 is not moved.
            if(getScale() == 1) return false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Fast flings above 800 px/s across or 600 px/s down add half the drag with duration
            // 150, e.g. 200 px more after a 400 px drag.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 600) {
                scrollBy(diffX / 2, diffY / 2, 150);
                invalidate();
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Button states follow the tracked factor, not the matrix scale.
     */
    public boolean isZoomInEnabled() {
        return !(mCurrentScaleFactor >= getMaxZoom());
    }

    public boolean isZoomOutEnabled() {
        return !(mCurrentScaleFactor <= 1);
    }

}
