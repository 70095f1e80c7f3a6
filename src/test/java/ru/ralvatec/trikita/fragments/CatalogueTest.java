/*
 * Tests the catalogue screens of ObjectsActivity over the sample database installed before each
 * test. They cover the sections list and its search, the objects list, object details, promotions
 * and the call dialog. They also check that each screen survives activity recreation, and they
 * test the list adapters' filters directly. Each screen is a fragment added as a child of
 * content_layout, so `top` finds the newest one. The static helpers `idle`, `top`, `text`,
 * `titles` and `click` are also imported by PromotionsTest.
 */
package ru.ralvatec.trikita.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;
import ru.ralvatec.trikita.activity.ObjectsActivity;
import ru.ralvatec.trikita.adapters.GroupedObjectsAdapter;
import ru.ralvatec.trikita.adapters.ObjectsAdapter;
import ru.ralvatec.trikita.adapters.SectionsAdapter;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.model.GroupedPlanObject;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Installing before each test gives every test the same data regardless of what an earlier
        // test changed.
        SampleData.install(context);
    }

    @After
    public void tearDown() {
        // The image loader is a singleton that can outlive the activity. Destroying it lets the
        // next test's screens initialise it again.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    static void idle() {
        // Runs tasks queued on the main looper, such as committed fragment transactions and posted
        // UI updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the fragment added last to content_layout. */
    static View top(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_layout);
        // The newest child is last. With no children, getChildAt(-1) yields null.
        return content.getChildAt(content.getChildCount() - 1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Each row view is built fresh with no view to reuse, so all rows are read, not only those
        // on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.tvTitle));
        return titles;
    }

    static void click(ListView list, int position) {
        // The position doubles as the row id, and a freshly built row view is passed as the
        // clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private ActivityController<ObjectsActivity> goods() {
        // Opens the activity on main section 14, whose three child sections the tests expect.
        Intent intent = new Intent(context, ObjectsActivity.class).putExtra(MenuFragment.MAIN_SECTION_KEY, 14);
        ActivityController<ObjectsActivity> controller = Robolectric.buildActivity(ObjectsActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static ObjectsActivity recreate(ActivityController<ObjectsActivity> controller) {
        // Destroys and rebuilds the activity. The idle lets the restored fragments finish
        // attaching before the new instance is returned.
        controller.recreate();
        idle();
        return controller.get();
    }

    @Test
    public void catalogueScreensSurviveRecreation() {
        ActivityController<ObjectsActivity> controller = goods();
        ObjectsActivity activity = recreate(controller);
        // Exactly one child means the restored sections fragment is not joined by a second one
        // added on creation.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildCount());
        assertEquals(Arrays.asList("Shoes", "Electronics", "Books and leisure"), titles((ListView) activity.findViewById(R.id.lvSections)));

        click((ListView) activity.findViewById(R.id.lvSections), 0);
        activity = recreate(controller);
        // The title sits in the action bar, so it is looked up from the root view rather than the
        // content.
        View bar = activity.findViewById(R.id.tvActionBarTitle).getRootView();
        assertEquals("Shoes", text(bar, R.id.tvActionBarTitle));
        assertEquals(Arrays.asList("Alpha Shoes"), titles((ListView) top(activity).findViewById(R.id.lvObjects)));

        click((ListView) top(activity).findViewById(R.id.lvObjects), 0);
        activity = recreate(controller);
        assertEquals("Alpha Shoes", text(activity.findViewById(R.id.tvActionBarTitle).getRootView(), R.id.tvActionBarTitle));
        assertEquals("Floor: 1", text(top(activity), R.id.tvFloor));
    }

    private View details(ObjectsActivity activity, int objectId) {
        // Opens details by id directly, skipping the list navigation; the new fragment becomes the
        // top child.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_layout, ObjectDetailsFragment.newInstance(objectId, activity)).commit();
        idle();
        return top(activity);
    }

    @Test
    public void goodsLeadFromSectionsToAnObjectAndItsPromotions() {
        ObjectsActivity activity = goods().get();
        View bar = activity.findViewById(R.id.tvActionBarTitle).getRootView();
        ListView sections = (ListView) activity.findViewById(R.id.lvSections);
        assertEquals("Goods", text(bar, R.id.tvActionBarTitle));
        assertEquals(Arrays.asList("Shoes", "Electronics", "Books and leisure"), titles(sections));

        EditText search = (EditText) activity.findViewById(R.id.etSearch);
        // An upper-case query matching none of the three section titles still finds Beta Cafe, so
        // the search ignores case and goes beyond section titles.
        search.setText("COFFEE");
        assertEquals(Arrays.asList("Beta Cafe"), titles(sections));
        search.setText("");
        assertEquals(Arrays.asList("Shoes", "Electronics", "Books and leisure"), titles(sections));

        click(sections, 0);
        ListView objects = (ListView) activity.findViewById(R.id.lvObjects);
        assertEquals(Arrays.asList("Alpha Shoes"), titles(objects));
        click(objects, 0);
        View details = top(activity);
        assertEquals("Alpha Shoes", text(bar, R.id.tvActionBarTitle));
        // The description keeps its line break.
        assertEquals("Shoes and boots for the whole family.\nFitting service on request.", text(details, R.id.tvDescription));
        assertEquals("Floor: 1", text(details, R.id.tvFloor));
        // The phone is shown as stored, with its formatting and extension.
        assertEquals("Phone: +7 (912) 345-67-89 ext 12", text(details, R.id.tvPhone));
        assertEquals(2, ((ViewPager) details.findViewById(R.id.pager)).getAdapter().getCount());

        // The promotions button puts a promotions list fragment on top of the details.
        details.findViewById(R.id.btnShowStocks).performClick();
        idle();
        assertEquals(Arrays.asList("Autumn sale"), titles((ListView) top(activity).findViewById(R.id.lvPromotions)));
    }

    @Test
    public void objectWithoutPromotionsPhoneOrPhotos() {
        ObjectsActivity activity = goods().get();
        // Object 102 has no promotions, phone or photos. Its button is disabled, its phone row and
        // the call button are hidden, and the pager still holds one page.
        View details = details(activity, 102);
        assertFalse(details.findViewById(R.id.btnShowStocks).isEnabled());
        assertEquals(View.GONE, details.findViewById(R.id.tvPhone).getVisibility());
        assertEquals(View.GONE, activity.getCallButton().getVisibility());
        assertEquals(1, ((ViewPager) details.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void callDialsTheCleanedNumber() {
        ObjectsActivity activity = goods().get();
        details(activity, 101);
        assertEquals(View.VISIBLE, activity.getCallButton().getVisibility());
        activity.getCallButton().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's negative button is the one that dials in this flow.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Robolectric records the started intent instead of launching the dialer.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps the leading plus and digits only: no brackets, spaces, dashes or
        // extension.
        assertEquals("tel:+79123456789", dial.getData().toString());
    }

    private static GroupedPlanObject grouped(String floor, ObjectsDatabaseHelper db, int objectId) {
        GroupedPlanObject item = new GroupedPlanObject();
        item.floorDescription = floor;
        // Header rows carry a floor label and no object, while object rows have a null floor and
        // their description loaded by id. The id passed for headers is ignored.
        item.planObjectDescription = floor == null ? db.getPlanObjectDescription(objectId) : null;
        return item;
    }

    @Test
    public void filtersMatchKeywordsOrSectionNamesIgnoringCase() {
        ObjectsDatabaseHelper db = ObjectsDatabaseHelper.instance(context);
        ObjectsAdapter objects = new ObjectsAdapter(context, 0, db.getObjects());
        // BOOTS appears in no object's name, yet it finds Alpha Shoes, ignoring case.
        objects.filter("BOOTS");
        assertEquals(1, objects.getCount());
        assertEquals("Alpha Shoes", objects.getItem(0).name);
        objects.filter("");
        // An empty filter restores all six sample objects.
        assertEquals(6, objects.getCount());

        SectionsAdapter sections = new SectionsAdapter(context, 0, db.getChildSections(14));
        sections.filter("LEISURE");
        assertEquals(1, sections.getCount());
        assertEquals("Books and leisure", sections.getItem(0).name_ru);
        sections.filter("");
        assertEquals(3, sections.getCount());

        GroupedObjectsAdapter floors = new GroupedObjectsAdapter(context, 0, new ArrayList<>(Arrays.asList(
                grouped("1", db, 0), grouped(null, db, 101), grouped("2", db, 0), grouped(null, db, 103))));
        floors.filter("Phones");
        // Floor header rows survive filtering alongside matching objects: three of the four rows
        // stay, starting with floor 1's header.
        assertEquals(3, floors.getCount());
        assertEquals("1", floors.getItem(0).floorDescription);
        assertEquals("Delta Electronics", floors.getItem(2).planObjectDescription.name);
        floors.filter("");
        assertEquals(4, floors.getCount());
    }
}
