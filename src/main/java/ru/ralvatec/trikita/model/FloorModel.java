/*
 * Immutable floor record, built either from the current cursor row by the column names id, key and
 * sorter, or from explicit values.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

public class FloorModel {

	public final int id;
	public final String key;
	public final int sorter;

	public FloorModel(Cursor cursor)
	{
		this.id = cursor.getInt(cursor.getColumnIndex("id"));
		this.key = cursor.getString(cursor.getColumnIndex("key"));
		this.sorter = cursor.getInt(cursor.getColumnIndex("sorter"));
	}
	
	public FloorModel(int id,String key, int sorter)
	{
		this.id = id;
		this.key = key;
		this.sorter = sorter;
	}

}
