package ru.ralvatec.trikita.managers;

import android.graphics.Color;
import android.graphics.Point;

import java.util.ArrayList;

import ru.ralvatec.trikita.model.PlanObject;
import ru.ralvatec.trikita.svgparser.SVGParser;

public class Utils {
    /**
     * Expects hex digits without the leading '#'. "none" becomes fully transparent white, and a
     * value that fails to parse falls back to opaque black. The input must not be null.
     */
    public static int parseColor(String colorString) {
        if(colorString.equals("none"))
            colorString = "00FFFFFF";
        int color = 0xFF000000;
        try {
            color = Color.parseColor("#" +colorString);
        }catch (Exception error) {

        }
        return  color;
    }


    // Ray casting: the point is inside when a ray to the right crosses the outline an odd number of times
    public static boolean pointBelongsLocation(Point point, PlanObject planObjectSvg) {
        ArrayList<Point> locationCoordinates =  SVGParser.parsePathPoints(planObjectSvg.svg, planObjectSvg.x, planObjectSvg.y);
        // An object whose path yields no points counts as containing every point.
        if(locationCoordinates.size() == 0)
            return  true;
        int countIntersection = 0;
        for (int i = 0;i<locationCoordinates.size();i++) {

            Point point1 = locationCoordinates.get(i);
            Point point2 = null;
            // The last vertex pairs with the first, so the outline is closed.
            if (i == locationCoordinates.size()-1)
                point2 = locationCoordinates.get(0);
            else
                point2 = locationCoordinates.get(i+1);

            if(isIntersection(point, point1, point2))
                countIntersection++;
        }
        return countIntersection % 2 != 0;
    }

    private static boolean isIntersection(Point testPoint, Point point1, Point point2) {
        // Each edge holds its lower end and not its upper one, so a vertex level with the point
        // counts once when the outline passes it and twice or never at a peak or trough.
        // Horizontal edges never pass this test, so the division below never divides by zero.
        Boolean pointYBetweenLineEnds =  ((point1.y <= testPoint.y) && point2.y > testPoint.y ) || ((point1.y > testPoint.y) && point2.y <= testPoint.y);
        if(!pointYBetweenLineEnds)
            return false;
        // For the edge (0,0)-(10,10) and a test y of 5, this gives 5 / 10 * 10 + 0 = 5.
        double intersectionX =  (double) (testPoint.y - point1.y) / (point2.y - point1.y) * (point2.x - point1.x) + point1.x;
        // The crossing x is truncated to an int before the comparison, so 5.9 is compared as 5.
        Point intersectionPoint = new Point((int)intersectionX, testPoint.y);
        return intersectionPoint.x > testPoint.x;
    }
}
