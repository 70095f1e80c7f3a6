/*
 * Builds a spinner adapter whose entries are the key strings of the floors from the objects
 * database.
 */
package ru.ralvatec.trikita.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import ru.ralvatec.trikita.data.ObjectsDatabaseHelper;
import ru.ralvatec.trikita.model.FloorModel;

public class AdapterFactory {
    /**
     * Always returns a new adapter, so callers must set it on the spinner again. The entries keep
     * the order of getFloors, so a spinner position equals the index in that floor list.
     */
    public static ArrayAdapter<String> createOrUpdateFloorsSpinner(Context context) {
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<FloorModel> floorModels = ObjectsDatabaseHelper.instance(context).getFloors();
        for (FloorModel floorModel : floorModels) {
            values.add(floorModel.key);
        }
        ArrayAdapter<String> result = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values);
        result.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return result;
    }
}
