/*
 * Parses a JSON status reply and keeps it in private SharedPreferences so the last reply can be
 * reloaded on a later run. The constructor parses the text, saveDatabaseInfo stores the raw text,
 * and loadDatabaseInfo rebuilds an instance from it.
 */
package ru.ralvatec.trikita.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseInfo {
    public int errorCode = -1;
    public String packageUrl = "";
    public long packageCreatedAt = 0;
    private String infoString = "";

    public DatabaseInfo(String json) throws JSONException {
        infoString = json;
        JSONObject object = new JSONObject(json);
        errorCode = object.getInt("error_code");
        // Package fields are read only when the error code is 0; any other code leaves packageUrl
        // empty and packageCreatedAt at 0.
        if (errorCode == 0) {
            String dataJson = object.getString("data");
            JSONObject dataObject = new JSONObject(dataJson);
            packageUrl = dataObject.getString("package_url");
            packageCreatedAt = dataObject.getLong("package_created_at");
        }
    }


    /**
     * Both the preferences file name and the key inside it are the simple class name.
     */
    static final String DATABASE_INFO_KEY = DatabaseInfo.class.getSimpleName();

    public void saveDatabaseInfo(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(DatabaseInfo.class.getSimpleName(), Context.MODE_PRIVATE);
        sharedPref.edit().putString(DATABASE_INFO_KEY, infoString).commit();
    }
    public static void resetDatabaseInfo(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(DatabaseInfo.class.getSimpleName(), Context.MODE_PRIVATE);
        // Storing null removes the key. A later load then has no text to parse and returns null,
        // as it also does for malformed text.
        sharedPref.edit().putString(DATABASE_INFO_KEY, null).commit();
    }
    public static DatabaseInfo loadDatabaseInfo(Context context) {
        final SharedPreferences sharedPref = context.getSharedPreferences(DatabaseInfo.class.getSimpleName(), Context.MODE_PRIVATE);
        DatabaseInfo info = null;
        try {
            info = new DatabaseInfo(sharedPref.getString(DATABASE_INFO_KEY, null));
        } catch (Exception e) {
        }
        return  info;
    }

    public String getMediaUrl(){

        return "";
    }

}
