/*
 * Pins the path-parsing rules of SVGParser and the point-in-location check of Utils under
 * Robolectric. Paths from parseSimplePath are compared through the bounds of the Android Path as
 * RectF strings, and vertices from parsePathPoints are compared as Point strings. PlanObject rows
 * built from a MatrixCursor feed pointBelongsLocation, and a tiny SVG document checks the picture
 * size and the failure on malformed XML.
 */
package ru.ralvatec.trikita.svgparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.ralvatec.trikita.managers.Utils;
import ru.ralvatec.trikita.model.PlanObject;

@RunWith(RobolectricTestRunner.class)
public class SVGParserTest {

    private static RectF bounds(String path) {
        RectF r = new RectF();
        SVGParser.parseSimplePath(path).computeBounds(r, true);
        return r;
    }

    private static void assertBounds(String path, float l, float t, float r, float b) {
        assertEquals(path, new RectF(l, t, r, b).toString(), bounds(path).toString());
    }

    /**
     * The x,y pair is the offset given to parsePathPoints, and the path string doubles as the
     * failure message.
     */
    private static void assertPoints(String path, int x, int y, int... xy) {
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < xy.length; i += 2)
            expected.append(new Point(xy[i], xy[i + 1]));
        StringBuilder actual = new StringBuilder();
        for (Point p : SVGParser.parsePathPoints(path, x, y))
            actual.append(p);
        assertEquals(path, expected.toString(), actual.toString());
    }

    @Test
    public void linesAbsoluteRelativeAndImplicitRepeats() {
        // Z adds no vertex back to the start, and the bare pair 40 50 after L is a second lineto.
        assertPoints("M10 20 L30 20 40 50 Z", 0, 0, 10, 20, 30, 20, 40, 50);
        assertBounds("M10 20 L30 20 40 50 Z", 10, 20, 40, 50);
        // relative moveto after z starts from the closed subpath's start; pairs after m are linetos
        assertPoints("m10 20 h20 v30 z m5 5 1 1", 100, 200, 110, 220, 130, 220, 130, 250, 115, 225, 116, 226);
        assertPoints("M0,0H5V7", 0, 0, 0, 0, 5, 0, 5, 7);
        // exponents, a second decimal point and a sign all start a new number
        assertBounds("M1e1-5.5.5.5", 0.5f, -5.5f, 10, 0.5f);
        assertBounds("M-1E-1,2L+3 4", -0.1f, 2, 3, 4);
    }

    @Test
    public void curvesEndAtTheirLastPairAndReflectControlPoints() {
        // Only end points appear: C ends at 30, relative s adds 30 to reach 60, Q ends at 80, and
        // relative t adds 20 to reach 100.
        assertPoints("M0 0 C10 -10 20 -30 30 0 s20 0 30 0 Q70 -40 80 0 t20 0", 0, 0,
                0, 0, 30, 0, 60, 0, 80, 0, 100, 0);
        // S and T mirror the previous control point below the axis; without it they stay flat
        assertTrue(bounds("M0 0 C10 -10 20 -30 30 0 S50 0 60 0").bottom > 0);
        // The Q control (10,-40), mirrored about (20,0), gives (30,40), which pulls the T curve
        // below the axis.
        assertTrue(bounds("M0 0 Q10 -40 20 0 T40 0").bottom > 0);
        // T after a lineto has the current point as its control, so it is straight, and the lowest
        // point is the L vertex at y 10.
        assertEquals(10, bounds("M0 0 L20 10 T40 0").bottom, 0);
    }

    @Test
    public void arcsFollowFlagsAndGrowTooSmallRadii() {
        // radius 1 is scaled up to 10; sweep 1 runs clockwise on screen, over the top
        assertBounds("M0 0 A1 1 0 0 1 20 0", 0, -10, 20, 0);
        assertBounds("M0 0 A10 10 0 0 0 20 0", 0, 0, 20, 10);
        // large arc of 270 degrees around (0,10)
        RectF r = bounds("M0 0 a10 10 0 1 0 10 10");
        assertEquals(-10, r.left, 0.01);
        assertEquals(0, r.top, 0.01);
        assertEquals(10, r.right, 0.01);
        assertEquals(20, r.bottom, 0.01);
        // Flags may run into the next number, so 1010 10 reads as large-arc 1, sweep 0 and end 10
        // 10, and only the end point is added.
        assertPoints("M0 0 a10 10 0 1010 10", 0, 0, 0, 0, 10, 10);
    }

    /**
     * Only svg and the x,y offset vary between tests.
     */
    private static PlanObject planObject(String svg, int x, int y) {
        MatrixCursor c = new MatrixCursor(new String[]{"id", "kind", "floor_id", "sorter", "svg", "x", "y",
                "width", "height", "color", "stroke_color", "stroke_width", "layout", "rotation_mode",
                "room_number", "view_mode", "data"});
        c.addRow(Arrays.asList(1, "location", 1, 0, svg, x, y, 0, 0, "none", "none", 0, null, null, 0, null, null));
        c.moveToFirst();
        return new PlanObject(c);
    }

    @Test
    public void pointBelongsLocationCastsRayOverShiftedPolygon() {
        // Shifted by (220,20), the rectangle spans x 220 to 380 and y 20 to 120.
        PlanObject rect = planObject("m0 0 h160 v100 h-160 z", 220, 20);
        assertTrue(Utils.pointBelongsLocation(new Point(300, 70), rect));
        assertFalse(Utils.pointBelongsLocation(new Point(100, 70), rect));
        assertFalse(Utils.pointBelongsLocation(new Point(400, 70), rect));
        assertFalse(Utils.pointBelongsLocation(new Point(300, 130), rect));
        // U shape: the notch between the arms is outside
        PlanObject u = planObject("M0 0 H30 V30 H20 V10 H10 V30 H0 Z", 100, 100);
        assertFalse(Utils.pointBelongsLocation(new Point(115, 125), u));
        assertTrue(Utils.pointBelongsLocation(new Point(105, 125), u));
        assertTrue(Utils.pointBelongsLocation(new Point(125, 125), u));
        assertTrue(Utils.pointBelongsLocation(new Point(115, 105), u));
        // a curve's end points close the outline
        PlanObject curved = planObject("M0,0 L160,0 L160,100 C120,110 40,110 0,100 Z", 0, 0);
        // The cubic bulges to y 107.5 at its midpoint, yet (80,104) is outside because the outline
        // runs straight from (160,100) to (0,100).
        assertTrue(Utils.pointBelongsLocation(new Point(80, 99), curved));
        assertFalse(Utils.pointBelongsLocation(new Point(80, 104), curved));
    }

    @Test
    public void svgRendersAtItsSizeAndBrokenSvgThrows() throws Exception {
        // The picture size comes from the width and height attributes of the root element.
        Picture picture = SVGParser.getSVGFromString("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"30\" height=\"20\">"
                + "<rect width=\"30\" height=\"20\" fill=\"#f00\"/></svg>").getPicture();
        assertEquals(30, picture.getWidth());
        assertEquals(20, picture.getHeight());
        // An unclosed tag makes parsing throw.
        assertThrows(Exception.class, () -> SVGParser.getSVGFromString("<svg><rect"));
    }
}
