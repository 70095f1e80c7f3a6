/*
 * Displays a floor plan and turns touch gestures into pans, zooms and rotations of the inherited
 * base matrix. Every touch goes to a pinch detector and a rotation detector; the tap, scroll and
 * fling detector only sees events when neither is active and 500 ms have passed since the last
 * two-finger gesture. Button, pinch and double-tap zooms clamp mCurrentScaleFactor and report it
 * to the zoom listener. A tap resolves to a lift, which switches floors, or to a plan object,
 * which opens its details or is selected; floor changes go through setImageRotateBitmapReset,
 * which reloads the scheme.
 */
package ru.ralvatec.trikita.view;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import java.util.List;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.fragments.ObjectDetailsFragment;
import ru.ralvatec.trikita.gesturedetector.RotateGestureDetector;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.NavigationModel;
import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.model.PlanObjectDescription;
import ru.ralvatec.trikita.model.Waypoint;
import ru.ralvatec.trikita.svgparser.RotateSvg;

public class MapSchemeView extends SvgViewBase {

    /**
     * Lower bound for pinch and double-tap zoom, slightly below the fitted scale of 1; the
     * zoom-out button stops at 1 instead.
     */
    private static final float MIN_ZOOM = 0.9f;
    /**
     * Time in milliseconds of the last event seen during a pinch or rotation; 0 lets the first
     * gesture straight through.
     */
    private long mLastTwoFingersGestureTime = 0;

    protected GestureListener mGestureListener;
    protected ScaleListener mScaleListener;

    protected ScaleGestureDetector mScaleDetector;
    protected RotateGestureDetector mRotationGestureDetector;
    protected GestureDetector mGestureDetector;

    /**
     * Set to a third of the maximum zoom whenever a new image is installed.
     */
    protected float mScaleFactor;

    /**
     * 1 means the next double tap zooms in; -1 means it returns to scale 1.
     */
    protected int mDoubleTapDirection;

    public MapSchemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        mGestureListener = new GestureListener();
        mScaleListener = new ScaleListener();

        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        // Rotation goes straight into the base matrix about the view centre, without rebuilding
        // the RotateSvg as SvgView does.
        mRotationGestureDetector = new RotateGestureDetector(getContext(), new RotateGestureDetector.SimpleOnRotateGestureListener () {

            @Override
            public boolean onRotate(RotateGestureDetector detector) {
                mBaseMatrix.postRotate(-detector.getRotationDegreesDelta(), getWidth() * 0.5f, getHeight() * 0.5f);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);

        mCurrentScaleFactor = 1;
        mDoubleTapDirection = 1;
    }

    public void fitInView() {
        mCurrentScaleFactor = 1;
        setImageRotateBitmapReset(mSvgDisplayed, true);
    }

    public void zoomIn() {
        // Doubling then clamping: at 1 with a maximum of 3 this gives 2, and the next call gives 4
        // clamped to 3.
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
        // Halving is floored at 1 rather than MIN_ZOOM, e.g. 1.5 becomes 0.75 and then 1.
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
        // Incremental: each call adds to whatever rotation the base matrix already holds.
        mBaseMatrix.postRotate(rotation, getWidth() * 0.5f, getHeight() * 0.5f);
        invalidate();
    }

    @Override
    public void setImageRotateBitmapReset(RotateSvg svg, boolean reset) {
        // Reset before the parent call, so any new image starts at a tracked zoom of 1 whatever
        // the reset flag is.
        mCurrentScaleFactor = 1;
        super.setImageRotateBitmapReset(svg, reset);
        // Read after the parent call has installed the new image.
        mScaleFactor = 0.33f * getMaxZoom();

        loadFloorScheme();
    }

    // TODO return and check ins ACtion_CANCEL

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see each event before isInProgress is checked, so the check reflects the
        // current event.
        mScaleDetector.onTouchEvent(event);
        mRotationGestureDetector.onTouchEvent(event);

        if (mScaleDetector.isInProgress() || mRotationGestureDetector.isInProgress()) {
            // Мы блокируем mGestureDetector несколько на 500 миллисекунд, начиная с
            // момента когда зарегистирован жест двумя пальцами. Отпускание пальца
            // после жеста двумя пальцами, много раз трактуется жестом Fling.
            mLastTwoFingersGestureTime = System.currentTimeMillis();
            invalidate();
        } else if (System.currentTimeMillis() - mLastTwoFingersGestureTime > 500) {
            mGestureDetector.onTouchEvent(event);
        }

        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onZoom(float newScale) {
        super.onZoom(newScale);
        // During a pinch ScaleListener already stores its clamped value, so only zooms from other
        // sources are copied here.
        if (!mScaleDetector.isInProgress()) {
            mCurrentScaleFactor = newScale;
        }
    }

    /**
     * Cycles double-tap zoom: with a maximum of 4, scale 1 goes to 2 then 4; at 4 doubling would
     * exceed it, so it stays 4 and flips direction; the next tap returns to 1.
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

    public void selectObject(final PlanObject planObject) {
        selectObject(planObject, true);
    }

    /**
     * Switches to the object's floor when it differs, which also fits the view; otherwise fits
     * only when fitView is set. Selection then goes to whichever render is current, so an image
     * must already be displayed.
     */
    public void selectObject(final PlanObject planObject, boolean fitView) {
        if (mSvgDisplayed.getSvg().getFloorId() != planObject.floorId) {
            MapSchemeFloorRender svg = new MapSchemeFloorRender(planObject.floorId, getContext());
            setImageRotateBitmapReset(new RotateSvg(svg, 0), true);
        } else if (fitView) {
            fitInView();
        }
        mSvgDisplayed.getSvg().selectObject(planObject);
        invalidate();
    }

    public void removeObjectSelection() {
        mSvgDisplayed.getSvg().removeObjectSelection();
        invalidate();
    }

    public void setNavigation() {
        // Only the first waypoint is used, and the list must not be empty or get(0) throws.
        List<Waypoint> wp = Core.navigationModel.waypoints;
        if (mSvgDisplayed.getSvg().getFloorId() != wp.get(0).floorId) {
            MapSchemeFloorRender svg = new MapSchemeFloorRender(wp.get(0).floorId, getContext());
            setImageRotateBitmapReset(new RotateSvg(svg, 0), true);
        }

        zoomTo(2.5F, wp.get(0).x, wp.get(0).y);

        int windowCenterX = getWidth() / 2;
        int windowCenterY = getHeight() / 2;
        // transform svg coordinates to screen coordinates
        float[] screenDst = new float[]{wp.get(0).x, wp.get(0).y};
        getImageViewMatrix().mapPoints(screenDst);
        // Scrolls by the gap between the view centre and the mapped waypoint, e.g. centre 540 and
        // waypoint at 700 scrolls by -160, bringing it to the centre.
        scrollBy(windowCenterX - screenDst[0], windowCenterY - screenDst[1]);

        invalidate();
    }

    /**
     * OnMapClicked listener.
     */
    private void onMapClicked(MotionEvent event) {
        // Если было нажатие на лифт, создаем соответствующее событие
        final NavigationModel.NavigateBetweenFloors nbf = mSvgDisplayed.getSvg().getLiftObject(event.getX(), event.getY(), getImageViewMatrix());

        // Tap handling has a fixed order: a lift changes floor and returns; otherwise an object
        // from getSelectedPlanObject opens its details; failing that, getTappedPlanObject decides
        // between selecting without refitting and clearing the selection.
        if (nbf != null) {
            // Saved before the reset, which sets the tracked zoom back to 1.
            final float scaleSaved = mCurrentScaleFactor;
            MapSchemeFloorRender svg = new MapSchemeFloorRender(nbf.toFloorWaypoint.floorId, getContext());
            setImageRotateBitmapReset(new RotateSvg(svg, 0), true);
            MapActivity.getInstance().setFloorSpinner(nbf.toFloorWaypoint.floorId);

            // скейлинг похоже нужно делать здесь, после пересоздания моделей пола
            final int windowCenterX = getWidth() / 2;
            final int windowCenterY = getHeight() / 2;
            // Zooming has to follow the floor swap, since the reset would otherwise undo it.
            zoomTo(scaleSaved, windowCenterX, windowCenterY);
            // transform svg coordinates to screen coordinates
            float[] screenDst = new float[]{nbf.toFloorWaypoint.x, nbf.toFloorWaypoint.y};
            getImageViewMatrix().mapPoints(screenDst);
            scrollBy(windowCenterX - screenDst[0], windowCenterY - screenDst[1]);

            invalidate();
            // Returning here keeps a lift tap from also selecting or opening an object.
            return;
        }


        // Если было нажатие на объект, создаем соответствующее событие
        final PlanObject obj = mSvgDisplayed.getSvg().getSelectedPlanObject(event.getX(), event.getY(), getImageViewMatrix());
        if (obj != null) {
            // A missing description shows a toast instead of opening the details screen.
            PlanObjectDescription d = ObjectsDatabaseHelper.instance(getContext()).getPlanObjectDescription(obj);
            if (d == null) {
                Toast.makeText(getContext(), R.string.no_description, Toast.LENGTH_LONG).show();
            } else {
                ObjectDetailsFragment newFragment = ObjectDetailsFragment.newInstance(d);
                FragmentTransaction transaction = MapActivity.getInstance().getSupportFragmentManager().beginTransaction();
                // Added to the back stack, so Back closes the details and returns to the map.
                transaction.add(R.id.content_layout, newFragment).addToBackStack("objectDetails").commit();
            }

        } else {
            // нажатие в какое-то пустое место карты
            PlanObject tappedObject = mSvgDisplayed.getSvg().getTappedPlanObject(event.getX(), event.getY(), getImageViewMatrix());
            if (tappedObject != null) {
                // fitView false keeps the current zoom and position when the object is on the
                // shown floor.
                selectObject(tappedObject, false);
            } else {
                removeObjectSelection();
            }
        }

    }

    /**
     * Pinch zoom multiplies the tracked factor by the detector's incremental factor, e.g. 2 times
     * 1.1 gives 2.2, then clamps. It does not invalidate itself, since onTouchEvent invalidates
     * while a pinch is in progress.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = mCurrentScaleFactor * detector.getScaleFactor();

            scale = Math.min(getMaxZoom(), Math.max(scale, MIN_ZOOM));
            mCurrentScaleFactor = scale;
            zoomTo(scale, detector.getFocusX(), detector.getFocusY());

            if (mZoomChangedListener != null) {
                mZoomChangedListener.onZoomChanged(1, getMaxZoom(), mCurrentScaleFactor);
            }

            // Any pinch restarts the double-tap cycle in the zoom-in direction.
            mDoubleTapDirection = 1;
            return true;
        }

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onMapClicked(e);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Starts from the actual matrix scale rather than the tracked factor.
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
            // Null events, multi-finger moves and moves during a pinch do not pan.
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (mScaleDetector.isInProgress()) return false;

            // GestureDetector reports distance as previous minus current position, so the negation
            // moves the plan with the finger.
            scrollBy(-distanceX, -distanceY);
            invalidate();

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (mScaleDetector.isInProgress()) return false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Only fast flings, over 800 px/s horizontally or 600 px/s vertically, add a glide of
            // half the drag distance with duration 150, e.g. a 300 px drag glides 150 px further.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 600) {
                scrollBy(diffX / 2, diffY / 2, 150);
                invalidate();
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Both button states read the tracked factor: zoom in turns off at the maximum, zoom out at or
     * below 1.
     */
    public boolean isZoomInEnabled() {
        return !(mCurrentScaleFactor >= getMaxZoom());
    }

    public boolean isZoomOutEnabled() {
        return !(mCurrentScaleFactor <= 1);
    }

}
