/*
 * Serializable section record read from the current cursor row. Both name fields read the same
 * name column, and type comes from sectionable_type.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

import java.io.Serializable;

public class SectionModel implements Serializable {

	public final int id;
	public final int parentId;
	public final String type;
	public final String name_en;
	public final String name_ru;
	public final int priority;
	
	public SectionModel(Cursor cursor)
	{
		this.id = cursor.getInt(cursor.getColumnIndex("id"));
		this.parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
		this.type = cursor.getString(cursor.getColumnIndex("sectionable_type"));
		this.name_en = cursor.getString(cursor.getColumnIndex("name"));
		this.name_ru = cursor.getString(cursor.getColumnIndex("name"));
		// priority is the raw column value; no ordering is applied here.
		this.priority = cursor.getInt(cursor.getColumnIndex("priority"));
	}
}
