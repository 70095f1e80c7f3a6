/*
 * Serializable description of a plan object, read from the current cursor row. Several fields
 * share one source column, so the language variants carry the same text.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

import java.io.Serializable;

public class PlanObjectDescription implements Serializable {

    public final int id;
    public final String name;
    public final String name_en;
    public final String name_ru;
    public final String keywords;
    public final String description;
    public final String description_en;
    public final String description_ru;
    public final int priority;
    public final String properties;
    public final int planObjectId;
    public final String description_short;
    public final String label;
    public final String additionalFields;

    public PlanObjectDescription(Cursor cursor) {
        // id comes from navigation_object_id, while planObjectId is read separately from
        // plan_object_id.
        this.id = cursor.getInt(cursor.getColumnIndex("navigation_object_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        // name, name_ru and name_en all read the name column, and the three description fields
        // likewise all read desc.
        this.name_ru = cursor.getString(cursor.getColumnIndex("name"));
        this.name_en = cursor.getString(cursor.getColumnIndex("name"));
        this.keywords = cursor.getString(cursor.getColumnIndex("keywords"));
        this.description = cursor.getString(cursor.getColumnIndex("desc"));
        this.description_ru = cursor.getString(cursor.getColumnIndex("desc"));
        this.description_en = cursor.getString(cursor.getColumnIndex("desc"));
        // priority is taken from the sorter column.
        this.priority = cursor.getInt(cursor.getColumnIndex("sorter"));
        // properties and additionalFields both hold the additional_fields text.
        this.properties = cursor.getString(cursor.getColumnIndex("additional_fields"));
        this.planObjectId = cursor.getInt(cursor.getColumnIndex("plan_object_id"));
        this.description_short = cursor.getString(cursor.getColumnIndex("desc_short"));
        this.label = cursor.getString(cursor.getColumnIndex("label"));
        this.additionalFields = cursor.getString(cursor.getColumnIndex("additional_fields"));
    }
}
