/*
 * Immutable map shape read from the current cursor row, plus mutable drawing state. String fields
 * are kept exactly as read, with no parsing.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;
import android.graphics.Path;
import android.graphics.Rect;

public class PlanObject {
    public final int id;
    public final String kind;
    public final int floorId;
    public final int sorter;
    public final String svg;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final String color;
    public final String strokeColor;
    /**
     * Unlike the integer geometry fields, the stroke width is read as a float.
     */
    public final float strokeWidth;
    public final String layout;
    public final String rotationMode;
    public final int roomNumber;
    public final String viewMode;
    public final String data;

    public final float centerX;
    public final float centerY;

    /**
     * The constructor leaves the fields from here on unset, so they hold Java defaults until
     * assigned; only hasGiftIcon is given a value, false.
     */
    public Path drawingPath;
    public String displayedText;
    public String selectedText;
    public Rect textRect;
    public float textSize;
    public int textColor;
    public int textRotation;
    public boolean hasGiftIcon = false;

    public PlanObject(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.kind = cursor.getString(cursor.getColumnIndex("kind"));
        this.floorId = cursor.getInt(cursor.getColumnIndex("floor_id"));
        this.sorter = cursor.getInt(cursor.getColumnIndex("sorter"));
        // svg holds path data that Utils.pointBelongsLocation turns into outline points, offset by
        // x and y, to test whether a point lies inside the shape.
        this.svg = cursor.getString(cursor.getColumnIndex("svg"));
        this.x = cursor.getInt(cursor.getColumnIndex("x"));
        this.y = cursor.getInt(cursor.getColumnIndex("y"));
        this.width = cursor.getInt(cursor.getColumnIndex("width"));
        this.height = cursor.getInt(cursor.getColumnIndex("height"));
        this.color = cursor.getString(cursor.getColumnIndex("color"));
        this.strokeColor = cursor.getString(cursor.getColumnIndex("stroke_color"));
        this.strokeWidth = cursor.getFloat(cursor.getColumnIndex("stroke_width"));
        this.layout = cursor.getString(cursor.getColumnIndex("layout"));
        this.rotationMode = cursor.getString(cursor.getColumnIndex("rotation_mode"));
        this.roomNumber = cursor.getInt(cursor.getColumnIndex("room_number"));
        this.viewMode = cursor.getString(cursor.getColumnIndex("view_mode"));
        this.data = cursor.getString(cursor.getColumnIndex("data"));
        // The centre is the midpoint of the bounding box, computed in float so that odd sizes keep
        // the half: x 10 and width 5 give centerX 12.5.
        this.centerX = this.x + this.width / 2f;
        this.centerY = this.y + this.height / 2f;
    }
}
