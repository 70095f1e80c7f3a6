/*
 * Holds a route's waypoints and its endpoints. Once the waypoints are set,
 * calculateFloorNavigation derives the points where the route changes floor.
 */
package ru.ralvatec.trikita.model;

import java.util.ArrayList;
import java.util.List;

public class NavigationModel {

    public ArrayList<NavigateBetweenFloors> floorNavigation;
    public List<Waypoint> waypoints;
    public PlanObject fromObject;
    public PlanObject toObject;
    public int toId;
    public int fromId;
    public NavigationModel() {
    }

    public boolean isCanBeNavigate() {

        return waypoints !=null && waypoints.size() > 0;
    }

    /**
     * This is a non-static inner class, so each instance also keeps a reference to its
     * NavigationModel.
     */
    public class NavigateBetweenFloors {

        public final Waypoint fromFloorWaypoint;
        public final Waypoint toFloorWaypoint;

        public NavigateBetweenFloors(Waypoint from, Waypoint to) {
            fromFloorWaypoint = from;
            toFloorWaypoint = to;
        }
    }

    // Collects consecutive waypoint pairs where the route changes floor
    public void calculateFloorNavigation() {
        floorNavigation = new ArrayList<NavigateBetweenFloors>();
        // With null waypoints the list stays empty rather than null. Floor ids 1, 1, 2, 3 yield
        // two pairs: indices 1 to 2 and 2 to 3.
        if(waypoints != null)
       for(int i = 0; i < waypoints.size() - 1; i++) {
           if(waypoints.get(i).floorId != waypoints.get(i + 1).floorId)
               floorNavigation.add(new NavigateBetweenFloors(waypoints.get(i),waypoints.get(i + 1)));
       }
    }
}
