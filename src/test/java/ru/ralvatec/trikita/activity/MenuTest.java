/*
 * Drives the sliding side menu of the menu screens under Robolectric, with the sample database
 * installed. choose opens the menu, taps one item and returns the intent that item started. The
 * test checks each item's target and extras. It checks that the map item on the map only closes
 * the menu, and that back and the map item on another screen close the menu or finish that screen.
 * It then follows the captured intents into the feedback and share screens.
 */
package ru.ralvatec.trikita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts from the same cache and saved info.
        SampleData.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume; idling then runs whatever it
        // posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens the side menu with the bar's button, taps an item and returns the screen it starts. */
    private static Intent choose(ActionBarWithMenuActivity activity, int item) {
        activity.findViewById(R.id.ivActionBarMenuButton).performClick();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        activity.findViewById(item).performClick();
        // Takes the next started intent off the shadow's queue, so each call sees only its own;
        // null when the item started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuOpensEveryScreenAndLeadsBackToTheMap() {
        MapActivity map = start(MapActivity.class, new Intent());
        // Choosing the map on the map starts nothing, closes the menu and keeps the activity
        // alive.
        assertEquals(null, choose(map, R.id.menu_map));
        assertFalse(map.getSlidingMenu().isMenuShowing());
        assertFalse(map.isFinishing());

        Intent goods = choose(map, R.id.menu_goods);
        assertEquals(ObjectsActivity.class.getName(), goods.getComponent().getClassName());
        // Goods and services open the same list screen and are told apart by the mainSection
        // extra.
        assertEquals(14, goods.getIntExtra("mainSection", 0));
        assertEquals(19, choose(map, R.id.menu_services).getIntExtra("mainSection", 0));
        assertEquals(PromotionsActivity.class.getName(), choose(map, R.id.menu_promotions).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), choose(map, R.id.menu_settings).getComponent().getClassName());
        assertEquals(ShareActivity.class.getName(), choose(map, R.id.menu_share).getComponent().getClassName());
        // Kept so the feedback screen can be started after the menu checks.
        Intent feedback = choose(map, R.id.menu_feedback);

        ObjectsActivity objects = start(ObjectsActivity.class, goods);
        objects.findViewById(R.id.ivActionBarMenuButton).performClick();
        assertTrue(objects.getSlidingMenu().isMenuShowing());
        // Back first closes an open menu instead of leaving the screen.
        objects.onBackPressed();
        assertFalse(objects.getSlidingMenu().isMenuShowing());
        choose(objects, R.id.menu_map);
        // On another screen, the map item finishes that screen.
        assertTrue(objects.isFinishing());

        FeedbackActivity feedbackActivity = start(FeedbackActivity.class, feedback);
        feedbackActivity.findViewById(R.id.btnSend).performClick();
        // An empty message only shows a toast and starts nothing.
        assertEquals(feedbackActivity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(feedbackActivity).getNextStartedActivity());
        ((EditText) feedbackActivity.findViewById(R.id.etFeedback)).setText("The map is great");
        feedbackActivity.findViewById(R.id.btnSend).performClick();
        // The started intent carries the mail intent inside EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(feedbackActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("The map is great", mail.getStringExtra(Intent.EXTRA_TEXT));

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // The share screen starts a chooser for a send intent as soon as it is set up, then
        // finishes itself.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(share.isFinishing());
    }
}
