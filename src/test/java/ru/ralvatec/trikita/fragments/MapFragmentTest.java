/*
 * Tests the drawn map at a fixed screen size: floor switching, zoom buttons, selecting objects and
 * their labels by tapping, two-finger rotation and recreation. `start` builds MapActivity and
 * stores the activity and view that every helper reads. `screen` maps plan coordinates through the
 * view's current image matrix. `colourAt` renders the view into a bitmap and reads a pixel, and
 * `tapScreen` and `twoFingers` send raw touch events. Each test installs the sample database
 * before calling `start`.
 */
package ru.ralvatec.trikita.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.view.MapSchemeView;

/**
 * Real drawing (NATIVE graphics) so the plan's colours can be read back and the labels get the
 * bounds that taps are tested against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {

    /**
     * Expected fill colours at plan point (100, 70) on floor 1 and floor 2.
     */
    private static final int ALPHA = 0xFF3498DB;
    private static final int DELTA = 0xFF9B59B6;

    private MapActivity activity;
    private MapSchemeView map;

    @After
    public void tearDown() {
        // Every test here starts the map, so the loader is always initialised by then.
        ImageLoader.getInstance().destroy();
    }

    private void idle() {
        // Advancing the clock by 500 ms also runs delayed tasks, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private float[] screen(float x, float y) {
        float[] point = {x, y};
        // Uses the matrix as it is now, so the same plan point maps elsewhere after zooming or
        // turning.
        map.getImageViewMatrix().mapPoints(point);
        return point;
    }

    /** Draws the map as a frame would and reads the colour at a plan point. */
    private int colourAt(float x, float y) {
        // Requires a laid-out view; Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        float[] point = screen(x, y);
        // Coordinates are truncated to whole pixels; a plan point mapped outside the view would
        // make getPixel throw.
        return bitmap.getPixel((int) point[0], (int) point[1]);
    }

    private void tapScreen(float x, float y) {
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart form a tap. The idle lets the resulting
        // selection or navigation run.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private void tap(float x, float y) {
        float[] point = screen(x, y);
        tapScreen(point[0], point[1]);
    }

    private void assertZoom(float scale, boolean in, boolean out) {
        assertEquals(scale, map.getScale(), 0.01f);
        assertEquals(in, activity.findViewById(R.id.btnZoomIn).isEnabled());
        assertEquals(out, activity.findViewById(R.id.btnZoomOut).isEnabled());
    }

    /** Starts the map over the database in the cache and keeps its activity and view. */
    private ActivityController<MapActivity> start() {
        // The setup steps through create to visible, so the view is measured at the configured
        // 360x640 dp.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        idle();
        activity = controller.get();
        map = (MapSchemeView) activity.findViewById(R.id.mapSchemeView);
        return controller;
    }

    @Test
    public void mapShowsFloorsZoomsAndSelectsObjects() throws Exception {
        SampleData.install(RuntimeEnvironment.getApplication());
        start();
        Spinner floors = (Spinner) activity.findViewById(R.id.spFloors);
        assertTrue(map.getWidth() > 0);

        // The start floor "1" is drawn in the database's colours, fitted into the view.
        assertEquals("1", floors.getSelectedItem());
        assertEquals(ALPHA, colourAt(100, 70));
        float[] corner = screen(600, 400);
        // The plan corner (600, 400) lands on the view's right edge within a pixel, so the plan is
        // fitted to the view's width.
        assertEquals(map.getWidth(), corner[0], 1);

        floors.setSelection(1);
        idle();
        assertEquals(DELTA, colourAt(100, 70));
        floors.setSelection(0);
        idle();
        assertEquals(ALPHA, colourAt(100, 70));

        // Zoom moves in steps of one between 1 and 3. Zoom-out is disabled at 1 and zoom-in at 3.
        assertZoom(1, true, false);
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertZoom(2, true, true);
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertZoom(3, false, true);
        activity.findViewById(R.id.btnZoomOut).performClick();
        activity.findViewById(R.id.btnZoomOut).performClick();
        assertZoom(1, true, false);

        // Tapping Alpha Shoes highlights it and draws its label above its centre.
        tap(100, 70);
        int selected = activity.getResources().getColor(R.color.selected_colour);
        // The plan point (40, 110) inside Alpha Shoes now shows the selected colour instead of
        // ALPHA.
        assertEquals(selected, colourAt(40, 110));

        // The label is 5-64 label units above the anchor; a unit is density / 240 pixels.
        float[] anchor = screen(100, 70);
        // At 240 dpi a unit is one pixel and at 480 dpi two. A tap 30 units up therefore falls
        // inside the 5-64 band at any density.
        float unit = activity.getResources().getDisplayMetrics().densityDpi / 240f;
        tapScreen(anchor[0], anchor[1] - 30 * unit);
        // Tapping the label, not the shape, opens the object's details on the back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Alpha Shoes", ((TextView) activity.findViewById(R.id.tvActionBarTitle)).getText().toString());
        // Pops synchronously so the map is back before the next tap.
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Beta Cafe's label stands over its layout box (centre 300,105), not over its centre.
        tap(300, 70);
        anchor = screen(300, 105);
        tapScreen(anchor[0], anchor[1] - 30 * unit);
        assertEquals("Beta Cafe", ((TextView) activity.findViewById(R.id.tvActionBarTitle)).getText().toString());
        activity.getSupportFragmentManager().popBackStackImmediate();

        // Gamma Books has a notch in its top edge; a tap level with the notch's tip selects it.
        tap(260, 320);
        // The colour is read just below the tapped point, inside the shape, to confirm the
        // selection.
        assertEquals(selected, colourAt(260, 330));

        // An empty spot of the corridor clears the selection.
        tap(300, 200);
        assertEquals(ALPHA, colourAt(40, 110));
        // The tap on empty corridor opens no details either.
        assertFalse(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    private void twoFingers(int action, float... xy) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long time = SystemClock.uptimeMillis();
        // Two pointers with meta and button state 0, x and y precision 1, and device, edge flags,
        // source and flags all 0.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void twoFingersTurnTheMap() throws Exception {
        SampleData.install(RuntimeEnvironment.getApplication());
        start();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // The on-screen length of the horizontal corridor before turning, kept to check that
        // turning does not scale.
        float corridor = screen(600, 200)[0] - screen(0, 200)[0];
        long time = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x - 100, y, 0));
        // The second finger goes down as pointer index 1, encoded in the action's pointer-index
        // bits. The fingers start 100 px either side of the centre.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 100, y, x + 100, y);
        // 71 is about 100 divided by the square root of 2, so this move keeps the 100 px radius at
        // 45 degrees. The next move reaches 90 degrees.
        twoFingers(MotionEvent.ACTION_MOVE, x - 71, y - 71, x + 71, y + 71);
        twoFingers(MotionEvent.ACTION_MOVE, x, y - 100, x, y + 100);

        // The plan's horizontal corridor now runs down the screen.
        float[] left = screen(0, 200), right = screen(600, 200);
        assertEquals(left[0], right[0], 1);
        // The corridor length on screen is unchanged, so the gesture turned the map without
        // zooming it.
        assertEquals(corridor, Math.abs(left[1] - right[1]), 1);
    }

    @Test
    public void unnamedShopAndRecreationKeepOneDrawnMap() throws Exception {
        SampleData.install(RuntimeEnvironment.getApplication());
        SQLiteDatabase database = SQLiteDatabase.openDatabase(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                ObjectsDatabaseHelper.FILE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Object 102 gets an empty name in the cached database before the map is started.
        database.execSQL("UPDATE navigation_objects SET name = '' WHERE id = 102");
        database.close();
        ActivityController<MapActivity> controller = start();
        controller.recreate();
        idle();
        // Recreation yields a new activity and view, so the fields `colourAt` reads are refreshed.
        activity = controller.get();
        map = (MapSchemeView) activity.findViewById(R.id.mapSchemeView);
        // One child means recreation left a single map fragment, and the ALPHA pixel shows it is
        // still drawn.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildCount());
        assertEquals(ALPHA, colourAt(100, 70));
    }
}
