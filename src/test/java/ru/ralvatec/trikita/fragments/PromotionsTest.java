/*
 * Tests PromotionsActivity over the sample database, reusing CatalogueTest's static helpers. One
 * test walks from the promotions list to a promotion's details and on to its object. The other
 * adds details for stock row 2, read straight from the cached database, and waits for its image
 * view to show the placeholder.
 */
package ru.ralvatec.trikita.fragments;

import static org.junit.Assert.assertEquals;
import static ru.ralvatec.trikita.fragments.CatalogueTest.click;
import static ru.ralvatec.trikita.fragments.CatalogueTest.idle;
import static ru.ralvatec.trikita.fragments.CatalogueTest.text;
import static ru.ralvatec.trikita.fragments.CatalogueTest.titles;
import static ru.ralvatec.trikita.fragments.CatalogueTest.top;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;
import ru.ralvatec.trikita.activity.PromotionsActivity;
import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.model.StockModel;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PromotionsActivity activity;

    @Before
    public void setUp() throws Exception {
        SampleData.install(context);
        // Each test starts on the promotions list with its initial work idled.
        activity = Robolectric.buildActivity(PromotionsActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        ImageLoader.getInstance().destroy();
    }

    @Test
    public void listsCurrentPromotionsAndOpensOneAndItsObject() {
        View bar = activity.findViewById(R.id.tvActionBarTitle).getRootView();
        assertEquals("Promotions", text(bar, R.id.tvActionBarTitle));
        ListView list = (ListView) activity.findViewById(R.id.lvPromotions);
        // Only one promotion is listed, so stock row 2 used below does not appear here.
        assertEquals(Arrays.asList("Autumn sale"), titles(list));

        click(list, 0);
        View details = top(activity);
        assertEquals("Autumn sale", text(details, R.id.tvTitle));
        assertEquals("Thirty percent off autumn boots.", text(details, R.id.tvDescription));

        // The open-object button replaces the screen with the object's details, changing the
        // title.
        details.findViewById(R.id.btnOpenObject).performClick();
        idle();
        assertEquals("Alpha Shoes", text(bar, R.id.tvActionBarTitle));
    }

    @Test
    public void promotionWithoutImageShowsThePlaceholder() throws Exception {
        File file = new File(context.getCacheDir(), ObjectsDatabaseHelper.FILE_NAME);
        // Row 2 is read straight from the cached database because it is not in the list to click.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("select * from stocks where id = 2", null);
        // The cursor must sit on the row before StockModel reads it.
        cursor.moveToFirst();
        StockModel expired = new StockModel(cursor);
        database.close();

        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_layout, PromotionDetailsFragment.newInstance(expired)).commit();
        idle();
        ImageView image = (ImageView) top(activity).findViewById(R.id.ivDetailImage);
        // The image loads off the main thread, so this polls for up to 500 x 10 ms, idling the
        // looper to deliver the result.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        // A width of 160 is what the test expects of the placeholder bitmap.
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }
}
