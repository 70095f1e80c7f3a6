/*
 * Tests the database download helper against a local HTTP server. Each test starts from a sample
 * database read into bytes and runs the server on the port named in the app's info URL. The server
 * answers /info with the current `info` JSON and /package with `pkg`, leaving out its last `cut`
 * bytes. Tests change these fields between runs, then run the helper through `check` or the UI.
 * They assert the floors in the installed database, the stored package stamp, and how many package
 * downloads the server saw.
 */
package ru.ralvatec.trikita.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.SampleData;
import ru.ralvatec.trikita.activity.MapActivity;
import ru.ralvatec.trikita.activity.SettingsActivity;
import ru.ralvatec.trikita.managers.Core;

@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private int port;
    /**
     * Set on the test thread and read by the server's handler threads, so a change is seen by the
     * next request without locking.
     */
    private volatile String info;
    private volatile byte[] pkg;
    /**
     * Number of trailing bytes the package response leaves out; 0 sends the whole file.
     */
    private volatile int cut;
    /**
     * Counts hits on /package so tests can tell whether a download was attempted, even a truncated
     * one.
     */
    private final AtomicInteger packageRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        SampleData.reset(app);
        File file = File.createTempFile("sample", ".db");
        SampleData.build(file);
        pkg = Files.readAllBytes(file.toPath());
        port = new URL(app.getString(R.string.database_info_url)).getPort();
        // Stamp 1 is the one the tests expect after SampleData.install, so by default the info
        // never announces anything newer.
        info = info(0, 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The lambda reads `info` on each request, so reassigning the field changes the next
        // answer.
        server.createContext("/info", ex -> send(ex, info.getBytes("UTF-8"), 0));
        server.createContext("/package", ex -> {
            // Counted before sending, so a cut download still counts as one request.
            packageRequests.incrementAndGet();
            send(ex, pkg, cut);
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Announces the whole body but leaves out its last cut bytes. */
    private static void send(HttpExchange exchange, byte[] body, int cut) throws IOException {
        // The announced length is the full body, but only length - cut bytes are written. For
        // example, with cut 100 the client gets a stream that ends 100 bytes short of its
        // Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body, 0, body.length - cut);
        exchange.close();
    }

    /**
     * For example, info(0, 2) announces a package created at 2 whose package_url points at this
     * server's /package.
     */
    private String info(int errorCode, long createdAt) {
        return "{\"error_code\":" + errorCode + ",\"data\":{\"package_url\":\"http://127.0.0.1:" + port
                + "/package\",\"package_created_at\":" + createdAt + "}}";
    }

    /** The sample package without its second floor. */
    private static byte[] oneFloorPackage() throws Exception {
        File file = File.createTempFile("newer", ".db");
        SampleData.build(file);
        SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping floor 2 leaves one floor, so floors() tells this package (1) from the sample
        // (2).
        database.execSQL("DELETE FROM floors WHERE id = 2");
        database.close();
        return Files.readAllBytes(file.toPath());
    }

    private static void check(Context context) throws Exception {
        // Waits up to 10 s for the helper's worker thread. Idling the main looper then runs
        // whatever it posted back to the UI thread.
        DownloadDatabaseHelper.createInstance(context).thread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int floors() {
        return ObjectsDatabaseHelper.instance(app).getFloors().size();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartDownloadsTheDataAndShowsTheMap() throws Exception {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        Spinner floors = (Spinner) activity.findViewById(R.id.spFloors);
        for (long end = System.currentTimeMillis() + 10000; floors.getCount() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, floors.getCount());
        assertEquals(1, packageRequests.get());
    }

    @Test
    public void samePackageIsNotDownloadedUnlessTheFileIsMissing() throws Exception {
        SampleData.install(app);
        check(app);
        assertEquals(0, packageRequests.get());
        new File(app.getCacheDir(), ObjectsDatabaseHelper.FILE_NAME).delete();
        check(app);
        assertEquals(1, packageRequests.get());
        assertEquals(2, floors());
    }

    @Test
    public void newerPackageReplacesTheData() throws Exception {
        SampleData.install(app);
        assertEquals(2, floors());
        // A one-floor package with a newer stamp 2 must replace the installed two-floor data and
        // record stamp 2.
        pkg = oneFloorPackage();
        info = info(0, 2);
        check(app);
        assertEquals(1, floors());
        assertEquals(2, Core.getDatabaseInfo(app).packageCreatedAt);
    }

    @Test
    public void errorCodeBadAnswerCutDownloadOrNoServerKeepTheData() throws Exception {
        pkg = oneFloorPackage();
        String[] answers = {info(3, 2), "not json", info(0, 2), info(0, 2)};
        for (int i = 0; i < answers.length; i++) {
            SampleData.install(app);
            info = answers[i];
            // Only the third pass truncates the download.
            cut = i == 2 ? 100 : 0;
            if (i == 3) {
                server.stop(0);
            }
            check(app);
            assertEquals(2, floors());
            assertEquals(1, Core.getDatabaseInfo(app).packageCreatedAt);
        }
        // Only the truncated pass reaches /package, hence a single request over all four.
        assertEquals(1, packageRequests.get());
    }

    @Test
    public void settingsGetsTheDataAgainOrSaysItCouldNot() throws Exception {
        // The announced stamp stays 1, equal to the installed one, yet the first refresh installs
        // the one-floor package. The settings button therefore downloads regardless of the stamp.
        SampleData.install(app);
        pkg = oneFloorPackage();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.settings_status);
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.settings_refresh_button).performClick();
            // The click creates the helper, which is reached through its static instance.
            DownloadDatabaseHelper.instance.thread.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(i == 0 ? R.string.settings_refresh_done : R.string.settings_refresh_failed),
                    status.getText().toString());
            assertEquals(1, floors());
            // Stopping the server after the first pass makes the second refresh fail, and the
            // one-floor data must stay.
            server.stop(0);
        }
    }
}
