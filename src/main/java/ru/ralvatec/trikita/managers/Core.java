/*
 * Holds app-wide static state, the current navigation model and the grouped floor objects, plus
 * helpers that load stored database info and give the minimum zoom for text.
 */
package ru.ralvatec.trikita.managers;

import android.content.Context;

import java.util.ArrayList;

import ru.ralvatec.trikita.model.DatabaseInfo;
import ru.ralvatec.trikita.model.GroupedPlanObject;
import ru.ralvatec.trikita.model.NavigationModel;

public class Core {
    public static DatabaseInfo getDatabaseInfo(Context context) {
        return DatabaseInfo.loadDatabaseInfo(context);
    }
    public static NavigationModel navigationModel;
    public static ArrayList<GroupedPlanObject> groupedFloorObjects;

    public static float getTextMinZoom() {

        return  2;
    }
}
