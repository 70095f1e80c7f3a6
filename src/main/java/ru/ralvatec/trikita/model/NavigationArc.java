/*
 * Immutable link between two navigation endpoints, read from the current cursor row; each end is
 * an id paired with a type string.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

public class NavigationArc {
    public final int id;
    public final int oneWay;
    public final int fromId;
    public final String fromType;
    public final int toId;
    public final String toType;
    public final Float multiplier;
    public final int additionalLenght;

    public NavigationArc(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        // The oneway column is kept as a raw int rather than a boolean.
        this.oneWay = cursor.getInt(cursor.getColumnIndex("oneway"));
        this.fromId  = cursor.getInt(cursor.getColumnIndex("from_id"));
        this.fromType = cursor.getString(cursor.getColumnIndex("from_type"));
        this.toId = cursor.getInt(cursor.getColumnIndex("to_id"));
        this.toType = cursor.getString(cursor.getColumnIndex("to_type"));
        // getFloat returns a primitive that is boxed into the Float field, so this field is never
        // null.
        this.multiplier = cursor.getFloat(cursor.getColumnIndex("multiplier"));
        this.additionalLenght = cursor.getInt(cursor.getColumnIndex("additional_length"));
    }
}
