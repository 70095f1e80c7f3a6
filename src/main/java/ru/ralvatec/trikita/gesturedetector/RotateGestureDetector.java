package ru.ralvatec.trikita.gesturedetector;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects two-finger rotation: the turn of the line through the first two pointers. A gesture
 * begins when a second finger goes down and ends when one of the two lifts or the gesture is
 * cancelled.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /** Returns true when the delta was used, so the next delta is measured from this event. */
        boolean onRotate(RotateGestureDetector detector);

        /** Returns false to ignore this gesture. */
        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final OnRotateGestureListener listener;
    private boolean inProgress;
    private float previousAngle;
    private float currentAngle;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!inProgress && event.getPointerCount() >= 2) {
                    previousAngle = currentAngle = angle(event);
                    inProgress = listener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    currentAngle = angle(event);
                    if (listener.onRotate(this))
                        previousAngle = currentAngle;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the lift of one of the two tracked fingers ends the gesture.
                if (event.getActionIndex() > 1)
                    break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    inProgress = false;
                    listener.onRotateEnd(this);
                }
                break;
        }
        return true;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Degrees the finger line has turned since the last consumed event, in (-180, 180]; positive is
     * counter-clockwise on screen.
     */
    public float getRotationDegreesDelta() {
        float delta = previousAngle - currentAngle;
        while (delta > 180)
            delta -= 360;
        while (delta <= -180)
            delta += 360;
        return delta;
    }

    /** Screen angle of the line from the first to the second pointer (y grows downwards). */
    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
