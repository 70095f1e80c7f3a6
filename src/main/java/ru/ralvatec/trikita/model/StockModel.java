/*
 * Immutable record read from the current cursor row and tied to a navigation object through
 * navigationObjectId.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

public class StockModel {

	public final int id;
	public final int navigationObjectId;
	public final String name;
	/**
	 * start and end are kept as raw strings, with no parsing.
	 */
	public final String start;
	public final String end;
	public final String description_short;
	public final String description;
	/**
	 * The show_title_in_list column is kept as a raw int rather than a boolean.
	 */
	public final int showTitleInList;
	public final int priority;

	public StockModel(Cursor cursor){
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.navigationObjectId = cursor.getInt(cursor.getColumnIndex("navigation_object_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.start = cursor.getString(cursor.getColumnIndex("start"));
        this.end = cursor.getString(cursor.getColumnIndex("end"));
        // description reads the desc column and description_short reads desc_short.
        this.description = cursor.getString(cursor.getColumnIndex("desc"));
        this.showTitleInList = cursor.getInt(cursor.getColumnIndex("show_title_in_list"));
        this.priority = cursor.getInt(cursor.getColumnIndex("priority"));
        this.description_short = cursor.getString(cursor.getColumnIndex("desc_short"));

    }
}
