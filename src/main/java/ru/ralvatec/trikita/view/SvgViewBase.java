/*
 * Shows the floor render of a RotateSvg through a composed matrix, with zoom and scroll on top of
 * a fit-to-view base. fitBaseMatrix recomputes the base whenever the svg or the view size changes.
 * zoomTo and scrollBy change only mSuppMatrix, and center pulls it back so the image fills the
 * view or sits centred in it. onDraw draws the scheme through the composed matrix, then draws the
 * selection, route markers and lifts from Core.navigationModel at mapped screen points.
 */
package ru.ralvatec.trikita.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.NavigationModel;
import ru.ralvatec.trikita.svgparser.Cubic;
import ru.ralvatec.trikita.svgparser.RotateSvg;

/**
 * Shows a RotateSvg fitted into the view. The image matrix is the svg's rotation, then the base
 * matrix (fit and centre, plus gesture rotation), then the supp matrix (zoom and scroll).
 */
public class SvgViewBase extends View {

    public interface OnZoomChangedListener {
        void onZoomChanged(float min, float max, float current);
    }

    /**
     * Upper bound applied by zoomTo; no lower bound is enforced here.
     */
    private static final float MAX_ZOOM = 3f;
    /**
     * Delay between animation frames, roughly sixty per second.
     */
    private static final long FRAME_MS = 16;

    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    protected float mCurrentScaleFactor;
    protected RotateSvg mSvgDisplayed;
    protected OnZoomChangedListener mZoomChangedListener;

    public SvgViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from the constructor, before a subclass's own field initialisers have run, so an
     * override must not rely on them.
     */
    protected void init(Context context) {
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        mZoomChangedListener = listener;
    }

    public void setImageRotateBitmapReset(RotateSvg svg, boolean reset) {
        mSvgDisplayed = svg;
        if (reset) {
            // Without reset, the user's zoom and scroll carry over to the new svg.
            mSuppMatrix.reset();
        }
        fitBaseMatrix();
        invalidate();
    }

    // Until the view has a size the base matrix stays empty; onSizeChanged fits it then.
    private void fitBaseMatrix() {
        mBaseMatrix.reset();
        if (mSvgDisplayed == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float w = mSvgDisplayed.getWidth();
        float h = mSvgDisplayed.getHeight();
        // Fits the whole svg. Example: an 800x400 svg in a 400x700 view scales by 0.5 and is
        // shifted down 250 to centre its 200-pixel height.
        float scale = Math.min(getWidth() / w, getHeight() / h);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitBaseMatrix();
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public float getScale() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        // The shown methods put only scale and translation into mSuppMatrix, so MSCALE_X is the
        // zoom, which is 1 after a reset.
        return values[Matrix.MSCALE_X];
    }

    public Matrix getImageViewMatrix() {
        // Order is svg rotation, then base fit, then user zoom and scroll; mSvgDisplayed must be
        // set.
        Matrix matrix = mSvgDisplayed.getRotateMatrix();
        matrix.postConcat(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        return matrix;
    }

    protected void onZoom(float scale) {
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        scale = Math.min(scale, getMaxZoom());
        // Scales relative to the current zoom: going from 1.5 to 3 applies a factor of 2 about the
        // given point.
        float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        onZoom(getScale());
        // Re-centres after every step, so zooming out never leaves a gap.
        center(true, true);
    }

    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() * 0.5f, getHeight() * 0.5f, durationMs);
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float oldScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // Each frame computes the absolute eased scale from the starting one, and zoomTo
                // turns it into a ratio to the current scale, so frames do not compound. The final
                // frame runs with currentMs equal to durationMs.
                float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                zoomTo(Cubic.easeOut(currentMs, oldScale, scale - oldScale, durationMs), centerX, centerY);
                invalidate();
                if (currentMs < durationMs) {
                    postDelayed(this, FRAME_MS);
                }
            }
        });
    }

    public void scrollBy(float dx, float dy) {
        // Neither invalidates nor re-centres; callers do that.
        mSuppMatrix.postTranslate(dx, dy);
    }

    public void scrollBy(final float dx, final float dy, final float durationMs) {
        final long startTime = SystemClock.uptimeMillis();
        post(new Runnable() {
            float doneX = 0;
            float doneY = 0;

            @Override
            public void run() {
                float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
                float x = Cubic.easeOut(currentMs, 0, dx, durationMs);
                float y = Cubic.easeOut(currentMs, 0, dy, durationMs);
                // Only the increment since the last frame is applied. Example: with dx 100, eased
                // values of 40 and then 70 move the image by 40 and then 30.
                scrollBy(x - doneX, y - doneY);
                doneX = x;
                doneY = y;
                invalidate();
                if (currentMs < durationMs) {
                    postDelayed(this, FRAME_MS);
                }
            }
        });
    }

    /**
     * Centres the image on an axis where it is smaller than the view, otherwise pulls an edge back
     * so no gap shows on that side.
     */
    public void center(boolean horizontal, boolean vertical) {
        if (mSvgDisplayed == null) {
            return;
        }
        // The intrinsic size is mapped through the full matrix to get the bounds on screen.
        RectF rect = new RectF(0, 0, mSvgDisplayed.getIntrinsicWidth(), mSvgDisplayed.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        if (horizontal) {
            deltaX = centerDelta(rect.left, rect.right, getWidth());
        }
        if (vertical) {
            deltaY = centerDelta(rect.top, rect.bottom, getHeight());
        }
        mSuppMatrix.postTranslate(deltaX, deltaY);
    }

    private static float centerDelta(float start, float end, int viewSize) {
        if (end - start < viewSize) {
            // An image smaller than the view is centred: a 200-wide image at 50 in a 400 view
            // moves by 50. A larger image first closes a gap at the start, else one at the end: an
            // image spanning -300 to 300 in a 400 view moves by 100.
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    public void loadFloorScheme() {
        // The listener does nothing; the invalidate below asks for a redraw.
        mSvgDisplayed.getSvg().renderScheme(new MapSchemeFloorRender.OnObjectRenderedListener() {
            @Override
            public void onObjectRendered() {
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSvgDisplayed == null) {
            return;
        }
        MapSchemeFloorRender render = mSvgDisplayed.getSvg();
        Matrix matrix = getImageViewMatrix();

        canvas.save();
        canvas.concat(matrix);
        // The user zoom is passed along with the transformed canvas.
        render.draw(canvas, getScale());
        canvas.restore();

        // Labels and icons keep their screen size, so they are drawn untransformed at mapped points.
        render.drawObjectSelection(canvas, matrix);
        NavigationModel navigation = Core.navigationModel;
        if (navigation == null) {
            return;
        }
        // Route start and end markers appear only on the floor that holds the object.
        if (navigation.fromObject != null && navigation.fromObject.floorId == render.getFloorId()) {
            render.drawLabelOnObject(canvas, matrix, navigation.fromObject, "", MapSchemeFloorRender.ROUTE_ICON_FROM);
        }
        if (navigation.toObject != null && navigation.toObject.floorId == render.getFloorId()) {
            render.drawLabelOnObject(canvas, matrix, navigation.toObject, "", MapSchemeFloorRender.ROUTE_ICON_TO);
        }
        if (navigation.floorNavigation != null) {
            for (NavigationModel.NavigateBetweenFloors floorNavigation : navigation.floorNavigation) {
                // A lift marker is drawn on the floor that a between-floor step leaves from.
                if (floorNavigation.fromFloorWaypoint.floorId == render.getFloorId()) {
                    render.drawFloorLift(canvas, matrix, floorNavigation);
                }
            }
        }
    }
}
