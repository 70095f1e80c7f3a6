/*
 * Image attached to a plan object, read by column position rather than by name, so the query must
 * select svg, plan object id, padding x, padding y, scale and rotation in that order.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;
import android.graphics.Picture;

public class PlanObjectImage {

    public final String svg;
    public final int planObjectId;
    public final int paddingX;
    public final int paddingY;
    public final float scale;
    public final int rotation;

    public Picture imagePicture;

    public PlanObjectImage(Cursor cursor) {
        this.svg = cursor.getString(0);
        this.planObjectId = cursor.getInt(1);
        this.paddingX = cursor.getInt(2);
        this.paddingY = cursor.getInt(3);
        this.scale = cursor.getFloat(4);
        this.rotation = cursor.getInt(5);
    }
}
