/*
 * Route point on a floor, read from the current cursor row and compared by id alone.
 */
package ru.ralvatec.trikita.model;

import android.database.Cursor;

public class Waypoint {

	public final int id;
    public final int floorId;
    public final int x;
    public final int y;

    public Waypoint(Cursor cursor)
    {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.floorId = cursor.getInt(cursor.getColumnIndex("floor_id"));
        this.x = cursor.getInt(cursor.getColumnIndex("x"));
        this.y = cursor.getInt(cursor.getColumnIndex("y"));
    }

    /**
     * Straight-line distance in plan units that ignores the floor: (0,0) to (3,4) gives 5.
     */
    public float distanceTo(Waypoint waypoint) {
        return (float) Math.sqrt (Math.pow(x - waypoint.x,2) + Math.pow(y - waypoint.y,2));
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Depends only on id, matching equals, so equal waypoints get the same hash: id 7 gives
        // 38.
        return this.id + prime;
    }

    @Override
    public boolean equals(Object obj)
    {
        Waypoint instance = (Waypoint)obj;
        return this.id == instance.id;
    }
}
