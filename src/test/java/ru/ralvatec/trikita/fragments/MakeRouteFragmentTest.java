/*
 * Tests route making in two ways. One test drives MapActivity's route screen: it picks both ends
 * with `choose`, builds the route and checks the navigation model left in Core. The others call
 * MakeRouteFragment.findPath directly on small graphs. Those graphs use waypoints and arcs built
 * from one-row MatrixCursors over the SQUARE layout, so one-way arcs, length multipliers, extra
 * length and unreachable ends can be checked in isolation.
 */
package ru.ralvatec.trikita.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.GroupedPlanObject;
import ru.ralvatec.trikita.model.NavigationArc;
import ru.ralvatec.trikita.model.Waypoint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MakeRouteFragmentTest {

    /**
     * Set by the UI test before `choose` reads views from it.
     */
    private MapActivity activity;

    @After
    public void tearDown() {
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicking a field opens the lvObjects picker. The method finds the named object among its
     * rows, clicks it, and checks that the field now shows the name. Header rows have no object
     * and are skipped.
     */
    private void choose(int field, String name) {
        activity.findViewById(field).performClick();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.lvObjects);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupedPlanObject item = (GroupedPlanObject) adapter.getItem(i);
            if (item.planObjectDescription != null && name.equals(item.planObjectDescription.name)) {
                list.performItemClick(null, i, i);
                idle();
                assertEquals(name, ((TextView) activity.findViewById(field)).getText().toString());
                return;
            }
        }
        // Reached only when no row carries the name.
        throw new AssertionError(name + " is not in the list");
    }

    @Test
    public void buildsRouteBetweenChosenObjectsAcrossFloors() throws Exception {
        SampleData.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.findViewById(R.id.btnRoute).performClick();
        idle();

        choose(R.id.tvFrom, "Alpha Shoes");
        // Pressing with only one end chosen shows a toast and builds no route.
        activity.findViewById(R.id.btnMakeRoute).performClick();
        assertEquals(activity.getString(R.string.route_choose_ends), ShadowToast.getTextOfLatestToast());
        assertNull(Core.navigationModel);

        choose(R.id.tvTo, "Delta Electronics");
        activity.findViewById(R.id.btnMakeRoute).performClick();
        idle();
        // The expected waypoint ids trace the whole path between the two chosen objects, and
        // fromId and toId name the chosen ends.
        assertEquals(Arrays.asList(1, 4, 14, 11), ids(Core.navigationModel.waypoints));
        assertEquals(10, Core.navigationModel.fromId);
        assertEquals(20, Core.navigationModel.toId);
        assertEquals(1, Core.navigationModel.floorNavigation.size());
        // An empty back stack means making the route closes the route screen.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private static List<Integer> ids(List<Waypoint> path) {
        List<Integer> result = new ArrayList<>();
        for (Waypoint waypoint : path) result.add(waypoint.id);
        return result;
    }

    private static Waypoint waypoint(int id, int x, int y) {
        // The columns are those the Waypoint constructor is given, all on floor 1. The cursor must
        // be moved onto its row before the constructor reads it.
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "floor_id", "x", "y"});
        cursor.addRow(new Object[]{id, 1, x, y});
        cursor.moveToFirst();
        return new Waypoint(cursor);
    }

    private static NavigationArc arc(int oneWay, int fromId, String type, int toId, float multiplier, int additional) {
        // Every arc ends at a waypoint and only its start type varies. The id is always 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{"id", "oneway", "from_id", "from_type", "to_id", "to_type", "multiplier", "additional_length"});
        cursor.addRow(new Object[]{0, oneWay, fromId, type, toId, "waypoint", multiplier, additional});
        cursor.moveToFirst();
        return new NavigationArc(cursor);
    }

    /**
     * Point 1 is at the origin and point 2 at (100, 0), with 3 and 4 at (50, 50) and (50, -50).
     * Legs 1-3, 3-2, 1-4 and 4-2 are each about 70.7 long.
     */
    private static final List<Waypoint> SQUARE = Arrays.asList(
            waypoint(1, 0, 0), waypoint(2, 100, 0), waypoint(3, 50, 50), waypoint(4, 50, -50));

    @Test
    public void oneWayArcRunsOnlyFromItsFromEnd() {
        // Only the 1-2 arc is one-way, so from 2 the route must go back through 3.
        List<NavigationArc> arcs = Arrays.asList(arc(1, 1, "waypoint", 2, 1, 0),
                arc(0, 1, "waypoint", 3, 1, 0), arc(0, 3, "waypoint", 2, 1, 0));
        assertEquals(Arrays.asList(1, 2), ids(MakeRouteFragment.findPath(SQUARE, arcs, 1, 2)));
        assertEquals(Arrays.asList(2, 3, 1), ids(MakeRouteFragment.findPath(SQUARE, arcs, 2, 1)));
    }

    @Test
    public void multiplierAndAdditionalLengthChooseThePath() {
        // straight 100 * 1.5 = 150; via 3: 141.4; via 4: 70.7 + 63.6 + 20 = 154.3
        List<NavigationArc> arcs = Arrays.asList(arc(0, 1, "waypoint", 2, 1.5f, 0),
                arc(0, 1, "waypoint", 3, 1, 0), arc(0, 3, "waypoint", 2, 1, 0),
                arc(0, 1, "waypoint", 4, 1, 0), arc(0, 4, "waypoint", 2, 0.9f, 20));
        // The path via 3 is the only one that uses no multiplier above 1 and no extra length.
        assertEquals(Arrays.asList(1, 3, 2), ids(MakeRouteFragment.findPath(SQUARE, arcs, 1, 2)));
    }

    @Test
    public void noPathGivesNull() {
        // a location arc does not join waypoints; a one-way arc is not taken backwards
        List<NavigationArc> arcs = Arrays.asList(arc(0, 1, "location", 2, 1, 0), arc(1, 2, "waypoint", 1, 1, 0));
        // The only arcs are a location arc and a one-way arc pointing from 2 back to 1, so there
        // is no path from 1 to 2.
        assertNull(MakeRouteFragment.findPath(SQUARE, arcs, 1, 2));
        // Id 0 is not a waypoint in SQUARE, which also gives null.
        assertNull(MakeRouteFragment.findPath(SQUARE, arcs, 1, 0));
    }
}
