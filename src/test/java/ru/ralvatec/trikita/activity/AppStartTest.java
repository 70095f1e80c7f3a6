/*
 * Launches the manifest's launcher activity over the installed sample database and checks the
 * start screen. It checks the floor spinner, the map view, and the search button's round trip to
 * the object list and back.
 */
package ru.ralvatec.trikita.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @After
    public void tearDown() {
        // Destroys the image loader singleton, so the next test can set it up again.
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void launcherFromTheManifestShowsTheStartFloor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears earlier state, builds the sample SQLite file into the cache and saves its
        // database info.
        SampleData.install(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MapActivity.class.getName(), launch.getComponent().getClassName());

        MapActivity activity = Robolectric.buildActivity(MapActivity.class, launch).setup().get();
        // Runs the work the activity posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle();

        Spinner floors = (Spinner) activity.findViewById(R.id.spFloors);
        // Two floors, and the six objects below, come from the sample database.
        assertEquals(2, floors.getCount());
        assertEquals("1", floors.getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapSchemeView).getVisibility());
        View search = activity.findViewById(R.id.ivActionBarSearchButton);
        assertEquals(View.VISIBLE, search.getVisibility());

        // The bar's search button opens the list of every object, and hides while it is open.
        search.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((ListView) activity.findViewById(R.id.lvObjects)).getCount());
        assertEquals(View.INVISIBLE, search.getVisibility());
        // Back closes the list and brings the search button back.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, search.getVisibility());
    }
}
