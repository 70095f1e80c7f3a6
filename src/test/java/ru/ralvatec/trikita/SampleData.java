package ru.ralvatec.trikita;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.managers.Core;
import ru.ralvatec.trikita.model.DatabaseInfo;

/**
 * Puts the stand-in server's sample database where a download would leave it, with its saved info.
 */
public final class SampleData {

    public static final String INFO = "{\"error_code\":0,\"data\":{\"package_url\":\"http://127.0.0.1/package\",\"package_created_at\":1}}";

    /** Builds the SQLite file from stubs/sample_database.sql into the given file. */
    public static void build(File file) throws Exception {
        file.delete();
        String sql = new String(Files.readAllBytes(Paths.get("stubs/sample_database.sql")), StandardCharsets.UTF_8);
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String statement : sql.split(";\\s*\\n")) {
            if (!statement.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                database.execSQL(statement);
            }
        }
        database.close();
    }

    /** Installs the sample database in the cache and forgets what an earlier test left. */
    public static void install(Context context) throws Exception {
        reset(context);
        build(new File(context.getCacheDir(), ObjectsDatabaseHelper.FILE_NAME));
        new DatabaseInfo(INFO).saveDatabaseInfo(context);
    }

    /** Empty cache, no saved info, no cached models. */
    public static void reset(Context context) {
        ObjectsDatabaseHelper.instance(context).closeDatabase();
        new File(context.getCacheDir(), ObjectsDatabaseHelper.FILE_NAME).delete();
        DatabaseInfo.resetDatabaseInfo(context);
        Core.navigationModel = null;
        Core.groupedFloorObjects = null;
    }
}
