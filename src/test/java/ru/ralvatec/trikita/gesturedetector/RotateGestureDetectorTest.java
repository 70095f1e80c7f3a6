/*
 * Drives a RotateGestureDetector with synthetic multi-touch events under Robolectric and records
 * each listener callback as a string. One finger alone leaves the detector idle, and a second
 * finger starts the gesture. Each move then reports the signed angle change since the previous
 * event, and lifting the second finger ends the gesture.
 */
package ru.ralvatec.trikita.gesturedetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotateGestureDetectorTest {

    /**
     * Builds one pointer per x,y pair, with pointer ids counting up from 0; integer division drops
     * an odd trailing value.
     */
    private static MotionEvent event(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta and button state, device, edge flags, source and flags are all zero and
        // precision is 1, so only action, pointer count and coordinates vary.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void secondFingerTurnGivesDegreesSinceLastEvent() {
        final List<String> calls = new ArrayList<String>();
        RotateGestureDetector detector = new RotateGestureDetector(RuntimeEnvironment.getApplication(),
                new RotateGestureDetector.SimpleOnRotateGestureListener() {
                    @Override
                    public boolean onRotate(RotateGestureDetector d) {
                        calls.add("rotate " + Math.round(d.getRotationDegreesDelta()));
                        return true;
                    }

                    @Override
                    public void onRotateEnd(RotateGestureDetector d) {
                        calls.add("end");
                    }
                });
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        assertFalse(detector.isInProgress());
        // Pointer index 1 is shifted into the action, so this reads as the second finger landing
        // at (10,0), with the finger vector along +x.
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 10, 0));
        assertTrue(detector.isInProgress());
        // clockwise on screen is negative; the step across 180 degrees stays a quarter turn
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 0, 10));
        // From (0,10) to (-10,0) is again -90. The move to (0,-10) crosses the 180 degree line,
        // and the move back to (-10,0) undoes it as +90.
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, -10, 0));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 0, -10));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, -10, 0));
        // Finger 1 lifts at its last position, and the expected list holds no fifth rotate before
        // end.
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, -10, 0));
        assertFalse(detector.isInProgress());
        assertEquals("[rotate -90, rotate -90, rotate -90, rotate 90, end]", calls.toString());
    }
}
