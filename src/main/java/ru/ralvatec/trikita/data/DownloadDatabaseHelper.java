package ru.ralvatec.trikita.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.ralvatec.trikita.R;
import ru.ralvatec.trikita.activity.Refreshable;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.DatabaseInfo;

/**
 * Asks the server for the database info off the main thread and downloads the package into the
 * cache directory when there is no saved info, the package is newer or the database file is
 * missing. A failed fetch, a bad answer or an error code keeps the data there is.
 */
public class DownloadDatabaseHelper {

    /** A Refreshable context that also implements this is told when a check could not get the data. */
    public interface FailureListener {
        void onRefreshFailed();
    }

    static DownloadDatabaseHelper instance;
    private final Context context;
    final Thread thread;

    public static DownloadDatabaseHelper createInstance(Context context) {
        instance = new DownloadDatabaseHelper(context);
        instance.thread.start();
        return instance;
    }

    private DownloadDatabaseHelper(Context context) {
        this.context = context;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
    }

    private void check() {
        Runnable report = null;
        try {
            if (update()) {
                report = new Runnable() {
                    @Override
                    public void run() {
                        // Closing clears the instance, so the next query opens the new file.
                        ObjectsDatabaseHelper.instance(context).closeDatabase();
                        if (context instanceof Refreshable) {
                            ((Refreshable) context).onRefreshData();
                        }
                    }
                };
            }
        } catch (Exception e) {
            if (context instanceof FailureListener) {
                report = new Runnable() {
                    @Override
                    public void run() {
                        ((FailureListener) context).onRefreshFailed();
                    }
                };
            }
        }
        if (report != null) {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }

    /** Returns true when a new package is in place; throws when the data could not be had. */
    private boolean update() throws Exception {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        download(context.getString(R.string.database_info_url), answer);
        DatabaseInfo info = new DatabaseInfo(answer.toString("UTF-8"));
        if (info.errorCode != 0) {
            throw new IOException("error code " + info.errorCode);
        }
        // One check at a time writes the temporary file.
        synchronized (DownloadDatabaseHelper.class) {
            DatabaseInfo saved = Core.getDatabaseInfo(context);
            File file = new File(context.getCacheDir(), ObjectsDatabaseHelper.FILE_NAME);
            if (saved != null && info.packageCreatedAt <= saved.packageCreatedAt && file.exists()) {
                return false;
            }
            File temp = new File(context.getCacheDir(), ObjectsDatabaseHelper.FILE_NAME + ".part");
            try (OutputStream out = new FileOutputStream(temp)) {
                download(info.packageUrl, out);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("cannot replace " + file);
            }
            info.saveDatabaseInfo(context);
            return true;
        }
    }

    /** Throws unless the whole body arrived. */
    private static void download(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            long total = 0;
            for (int read; (read = in.read(buffer)) != -1; total += read) {
                out.write(buffer, 0, read);
            }
            if (connection.getContentLength() >= 0 && total != connection.getContentLength()) {
                throw new IOException("incomplete download of " + url);
            }
        } finally {
            connection.disconnect();
        }
    }
}
