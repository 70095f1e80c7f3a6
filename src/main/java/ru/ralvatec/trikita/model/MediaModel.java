/*
 * Immutable media record read from the current cursor row; the file name comes from the url column
 * and the type from mediable_type.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

public class MediaModel {

	public final String type;
	public final String kind;
	public final String fileName;

	public MediaModel(Cursor cursor)
	{
		this.type = cursor.getString(cursor.getColumnIndex("mediable_type"));
		this.kind = cursor.getString(cursor.getColumnIndex("kind"));
		this.fileName = cursor.getString(cursor.getColumnIndex("url"));
	}
}
