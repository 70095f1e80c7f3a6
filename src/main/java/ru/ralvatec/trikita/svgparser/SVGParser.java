/*
 * Parses SVG path data with its own command loop. parse walks the string through a Scanner that
 * reads numbers and arc flags, and tracks three things: the current point, the start of the
 * subpath and the last control point. It adds each segment to an android.graphics.Path and can
 * also record the end of each segment as a rounded, offset Point. arcTo turns endpoint arcs into
 * cubic curves. Whole documents go to AndroidSVG instead and come back wrapped in SVG.
 */
package ru.ralvatec.trikita.svgparser;

import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;

import com.caverock.androidsvg.SVGParseException;

import java.util.ArrayList;

/**
 * Turns SVG path data into android.graphics.Path and into the polygon of its vertices, and renders
 * whole SVG documents into a Picture through AndroidSVG.
 */
public class SVGParser {

    /** A rendered SVG document. */
    public static class SVG {
        /**
         * Held as given; getPicture returns this same object.
         */
        private final Picture picture;

        SVG(Picture picture) {
            this.picture = picture;
        }

        public Picture getPicture() {
            return picture;
        }
    }

    /** Renders the document at its own width and height; a broken document throws. */
    public static SVG getSVGFromString(String svgString) throws SVGParseException {
        return new SVG(com.caverock.androidsvg.SVG.getFromString(svgString).renderToPicture());
    }

    /**
     * Passes no point list, so the offsets play no part and only the Path is built; null data
     * gives an empty Path.
     */
    public static Path parseSimplePath(String pathData) {
        return parse(pathData, null, 0, 0);
    }

    /** The end point of every segment (curves and arcs included), shifted by x and y. */
    public static ArrayList<Point> parsePathPoints(String pathData, int x, int y) {
        // The list is filled as a side effect of parse, and the Path it returns is dropped.
        // Example: "M10 10 h5" with x=100, y=0 gives (110,10) then (115,10).
        ArrayList<Point> points = new ArrayList<Point>();
        parse(pathData, points, x, y);
        return points;
    }

    /**
     * A command may repeat its arguments without repeating the letter, so the loop keeps the last
     * command in cmd and reuses it whenever the next token is a number.
     */
    private static Path parse(String s, ArrayList<Point> points, int dx, int dy) {
        Path path = new Path();
        if (s == null)
            return path;
        Scanner in = new Scanner(s);
        float cx = 0, cy = 0;        // current point
        float sx = 0, sy = 0;        // start of the current subpath
        float px = 0, py = 0;        // last control point, for S and T
        char cmd = 0, prev = 0;
        while (in.skip()) {
            // skip has just confirmed that pos is inside the string, so this read cannot overrun.
            char c = s.charAt(in.pos);
            if (Character.isLetter(c)) {
                cmd = c;
                in.pos++;
            } else if (cmd == 0) {
                break;
            }
            char up = Character.toUpperCase(cmd);
            boolean rel = cmd != up;
            // Relative commands add to the current point and absolute ones add zero. Example: at
            // (10,10), "l5 0" ends at (15,10) while "L5 0" ends at (5,0).
            float ox = rel ? cx : 0, oy = rel ? cy : 0;
            float x1, y1, x2, y2;
            switch (up) {
                case 'Z':
                    path.close();
                    // Closing moves the current point back to the subpath start, so a following
                    // relative command measures from there.
                    cx = sx;
                    cy = sy;
                    prev = 'Z';
                    // Clearing cmd and skipping the tail means Z records no point. prev stays Z,
                    // which turns off reflection for a following S or T.
                    cmd = 0;
                    continue;
                case 'M':
                    cx = ox + in.number();
                    cy = oy + in.number();
                    // Remembered so that Z can return here.
                    sx = cx;
                    sy = cy;
                    path.moveTo(cx, cy);
                    // Pairs that follow a moveto are implicit linetos.
                    cmd = rel ? 'l' : 'L';
                    break;
                case 'L':
                    cx = ox + in.number();
                    cy = oy + in.number();
                    path.lineTo(cx, cy);
                    break;
                case 'H':
                    cx = ox + in.number();
                    path.lineTo(cx, cy);
                    break;
                case 'V':
                    cy = oy + in.number();
                    path.lineTo(cx, cy);
                    break;
                case 'C':
                case 'S':
                    if (up == 'C') {
                        x1 = ox + in.number();
                        y1 = oy + in.number();
                    } else {
                        // The first control point mirrors the previous second control point
                        // through the current point, but only right after C or S; otherwise it
                        // equals the current point. Example: current (10,0) and previous control
                        // (6,2) give (14,-2).
                        boolean reflect = prev == 'C' || prev == 'S';
                        x1 = reflect ? 2 * cx - px : cx;
                        y1 = reflect ? 2 * cy - py : cy;
                    }
                    // px and py keep the second control point for a following S.
                    px = ox + in.number();
                    py = oy + in.number();
                    cx = ox + in.number();
                    cy = oy + in.number();
                    path.cubicTo(x1, y1, px, py, cx, cy);
                    break;
                case 'Q':
                case 'T':
                    if (up == 'Q') {
                        x1 = ox + in.number();
                        y1 = oy + in.number();
                    } else {
                        boolean reflect = prev == 'Q' || prev == 'T';
                        x1 = reflect ? 2 * cx - px : cx;
                        y1 = reflect ? 2 * cy - py : cy;
                    }
                    // For quadratics the single control point is the one that T reflects.
                    px = x1;
                    py = y1;
                    cx = ox + in.number();
                    cy = oy + in.number();
                    path.quadTo(x1, y1, cx, cy);
                    break;
                case 'A':
                    // Radii and rotation are never made relative; only the end point is.
                    float rx = in.number(), ry = in.number(), angle = in.number();
                    boolean large = in.flag(), sweep = in.flag();
                    x2 = ox + in.number();
                    y2 = oy + in.number();
                    arcTo(path, cx, cy, x2, y2, rx, ry, angle, large, sweep);
                    // Updated only after arcTo, which needs the old point as the start of the arc.
                    cx = x2;
                    cy = y2;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown path command " + cmd + " in " + s);
            }
            // prev holds the upper-case command, so relative and absolute forms reflect alike.
            prev = up;
            // Every command except Z adds its end point, and H and V add the full current point.
            // Coordinates are rounded, then shifted: 3.6 with dx 10 gives 14.
            if (points != null)
                points.add(new Point(Math.round(cx) + dx, Math.round(cy) + dy));
        }
        return path;
    }

    /** Endpoint arc (SVG spec, appendix F.6) drawn as cubic beziers of at most 90 degrees each. */
    private static void arcTo(Path path, float x0, float y0, float x, float y, float rx, float ry,
                              float angle, boolean large, boolean sweep) {
        // Equal endpoints draw nothing. This also keeps den below non-zero, because x1 and y1 then
        // cannot both be zero.
        if (x0 == x && y0 == y)
            return;
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        // A zero radius turns the arc into a straight line.
        if (rx == 0 || ry == 0) {
            path.lineTo(x, y);
            return;
        }
        double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
        // Half the chord, rotated by -phi into the ellipse's own axes.
        double hx = (x0 - x) / 2.0, hy = (y0 - y) / 2.0;
        double x1 = cos * hx + sin * hy, y1 = -sin * hx + cos * hy;
        double lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry);
        // If the radii are too small to reach the end point, both grow by sqrt(lambda) so the
        // ellipse just fits; num below then comes out about zero.
        if (lambda > 1) {
            rx *= Math.sqrt(lambda);
            ry *= Math.sqrt(lambda);
        }
        double num = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1;
        double den = rx * rx * y1 * y1 + ry * ry * x1 * x1;
        // Rounding can leave num slightly negative, so it is clamped before the square root. The
        // sign, chosen from the large and sweep flags, picks which of the two possible centres is
        // used.
        double k = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
        double cxp = k * rx * y1 / ry, cyp = -k * ry * x1 / rx;
        double centerX = cos * cxp - sin * cyp + (x0 + x) / 2.0;
        double centerY = sin * cxp + cos * cyp + (y0 + y) / 2.0;
        // Angles are measured on the unit circle, after dividing out the radii.
        double start = Math.atan2((y1 - cyp) / ry, (x1 - cxp) / rx);
        double sweepAngle = Math.atan2((-y1 - cyp) / ry, (-x1 - cxp) / rx) - start;
        // Wraps the difference so it runs in the sweep direction: positive when sweep is set,
        // negative otherwise.
        if (sweep && sweepAngle < 0)
            sweepAngle += 2 * Math.PI;
        else if (!sweep && sweepAngle > 0)
            sweepAngle -= 2 * Math.PI;
        // One curve for each started quarter turn. The small epsilon keeps an exact half turn at
        // two pieces instead of three after rounding. Example: a sweep of 3π/4 gives n = 2 and a
        // step of 3π/8.
        int n = (int) Math.ceil(Math.abs(sweepAngle) / (Math.PI / 2) - 1e-6);
        // t is the length of the control arm for a unit-circle arc of angle step, about 0.552 for
        // a quarter turn.
        double step = sweepAngle / n, t = 4.0 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < n; i++) {
            double a1 = start + i * step, a2 = a1 + step;
            double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
            // Unit-circle bezier, scaled by the radii, rotated by phi and moved to the center.
            double[] p = {c1 - t * s1, s1 + t * c1, c2 + t * s2, s2 - t * c2, c2, s2};
            float[] q = new float[6];
            for (int j = 0; j < 6; j += 2) {
                double ex = p[j] * rx, ey = p[j + 1] * ry;
                q[j] = (float) (cos * ex - sin * ey + centerX);
                q[j + 1] = (float) (sin * ex + cos * ey + centerY);
            }
            // The last end point is set to the exact target, so rounding in the trigonometry
            // leaves no gap before the next segment.
            if (i == n - 1) {
                q[4] = x;
                q[5] = y;
            }
            path.cubicTo(q[0], q[1], q[2], q[3], q[4], q[5]);
        }
    }

    /** Reads numbers and flags separated by spaces, commas, signs or a second decimal point. */
    private static class Scanner {
        final String s;
        /**
         * Shared cursor: parse reads s.charAt(pos) directly and advances it past command letters.
         */
        int pos;

        Scanner(String s) {
            this.s = s;
        }

        /** Skips separators; false at the end. */
        boolean skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ','))
                pos++;
            return pos < s.length();
        }

        float number() {
            skip();
            // Only one leading sign is taken, so "3-4" reads as 3 and then -4.
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+'))
                pos++;
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // A second dot ends the number, so ".5.5" reads as .5 and then .5.
                if (c == '.' && !dot) {
                    dot = true;
                } else if ((c == 'e' || c == 'E') && pos > start) {
                    dot = true;
                    if (pos + 1 < s.length() && (s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+'))
                        pos++;
                } else if (!Character.isDigit(c)) {
                    break;
                }
                pos++;
            }
            // A missing or malformed number throws NumberFormatException.
            return Float.parseFloat(s.substring(start, pos));
        }

        /** Arc flags are single digits and may be written without separators ("a5 5 0 015 5"). */
        boolean flag() {
            skip();
            if (pos >= s.length())
                throw new NumberFormatException("Missing arc flag in " + s);
            // Any digit other than 0 counts as true. One character is consumed, so "015" yields
            // false, then true, then the number 5.
            return s.charAt(pos++) != '0';
        }
    }
}
