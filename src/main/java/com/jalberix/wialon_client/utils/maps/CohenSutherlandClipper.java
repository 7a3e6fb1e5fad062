package com.jalberix.wialon_client.utils.maps;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Cohen–Sutherland line clipping against a LatLngBounds, with longitude as x and latitude as y.
 * Outcodes are 4-bit masks, and a point inside has code 0.
 */
public class CohenSutherlandClipper {
    public static final byte INSIDE = 0; // 0000
    public static final byte LEFT = 1;   // 0001
    public static final byte RIGHT = 2;  // 0010
    public static final byte BOTTOM = 4; // 0100
    public static final byte TOP = 8;    // 1000

    /**
     * Splits a polyline into runs of consecutive points whose segments touch the bounds. Runs keep
     * the original points, not the clipped ends, so a run can start or end outside the bounds.
     * Fewer than two points gives an empty list.
     */
    public static ArrayList<List<LatLng>> clipBounds(LatLngBounds bounds, List<LatLng> points) {
        Log.i("CohenSutherlandClipper", "clipBounds");
        ArrayList<List<LatLng>> allClippedSegments = new ArrayList<>();
        boolean prevInside = true;
        boolean startNewSegment = true;
        List<LatLng> clipped = null;
        for (int i = 0; i < points.size() - 1; ++i) {
            LatLng one = points.get(i);
            LatLng two = points.get(i + 1);
            LatLng[] segment = clipLine(bounds, one, two);
            if (segment != null) {
                // First hit after a gap opens a new run and forces the segment's start point to be
                // added.
                if (startNewSegment) {
                    clipped = new ArrayList<>();
                    startNewSegment = false;
                    prevInside = false;
                }
                // Inside a run only the end point is added, because the previous segment already
                // added the start.
                if (!prevInside) {
                    clipped.add(points.get(i));
                }
                clipped.add(points.get(i + 1));
                prevInside = true;
            } else {
                // A segment wholly outside closes the current run, and the next hit starts a new
                // one.
                boolean endSegment = (clipped != null && clipped.size() > 0);
                if (endSegment) {
                    allClippedSegments.add(clipped);
                    clipped = null;
                    startNewSegment = true;
                    prevInside = false;
                }
            }
        }
        // Flushes the last run when the polyline ends while a run is open.
        if (clipped != null && clipped.size() > 0) {
            allClippedSegments.add(clipped);
        }
        return allClippedSegments;
    }

    private static double ymax(LatLngBounds bounds) {
        return bounds.northeast.latitude;
    }

    private static double ymin(LatLngBounds bounds) {
        return bounds.southwest.latitude;
    }

    private static double xmin(LatLngBounds bounds) {
        return bounds.southwest.longitude;
    }

    private static double xmax(LatLngBounds bounds) {
        return bounds.northeast.longitude;
    }

    /**
     * The bits are exclusive within each axis, so a code holds at most one of LEFT/RIGHT and one
     * of TOP/BOTTOM. For example, a point west of and above the bounds gives LEFT|TOP = 9.
     */
    public static byte computeCode(LatLngBounds bounds, double x, double y) {
        byte code = INSIDE;
        if (x < xmin(bounds))
            code |= LEFT;
        else if (x > xmax(bounds))
            code |= RIGHT;
        if (y > ymax(bounds))
            code |= TOP;
        else if (y < ymin(bounds))
            code |= BOTTOM;
        return code;
    }

    /**
     * Clip a line segment.
     * @param bounds the rectangular clip area
     * @param point0 segment's first end
     * @param point1 segment's second end
     * @return the clipped line segment as {first end, second end}
     * or null if the line segment is outside the rectangular area.
     */
    public static LatLng[] clipLine(LatLngBounds bounds, LatLng point0, LatLng point1) {
        // Example: bounds lat 0..10, lon 0..10 and a segment from (lat 5, lon -5) to (lat 5, lon
        // 5). code0 is LEFT, the left edge gives y = 5 and x = 0, and the result is {(5, 0), (5,
        // 5)}.
        double x0 = point0.longitude;
        double y0 = point0.latitude;

        double x1 = point1.longitude;
        double y1 = point1.latitude;

        double x, y;

        // Compute outcodes for P0, P1, and whatever point lies outside the rectangular area
        byte code0 = computeCode(bounds, x0, y0);
        byte code1 = computeCode(bounds, x1, y1);
        boolean accept = false;

        // Each pass moves one outside endpoint onto a clip edge, which clears that bit, so the
        // loop ends after a few passes.
        while (true) {
            if ((code0 | code1) == 0) {
                // Trivially accept
                accept = true;
                break;
            } else if ((code0 & code1) != 0) {
                // Trivially reject
                break;
            } else {
                // Failed both tests, so calculate the line segment to clip
                // from an outside point and to an intersection with clip edge
                byte codeout = code0 != 0 ? code0 : code1;

                // At least one point is outside the clip rectangle; pick it.
                // Now find the intersection point;
                // Use formulas y = y0 + slope * (x - x0),
                // x = x0 + (1 / slope) * (y - y0)
                if ((codeout & TOP) != 0) {
                    // Point is above the clip rectangular area
                    x = x0 + (x1 - x0) * (ymax(bounds) - y0) / (y1 - y0);
                    // The division above is never by zero: codeout has TOP and the other end does
                    // not, so y0 and y1 lie on different sides of ymax.
                    y = ymax(bounds);
                } else if ((codeout & BOTTOM) != 0) {
                    // Point is below the clip rectangular area
                    x = x0 + (x1 - x0) * (ymin(bounds) - y0) / (y1 - y0);
                    y = ymin(bounds);
                } else if ((codeout & RIGHT) != 0) {
                    // Point is to the right of clip rectangular area
                    y = y0 + (y1 - y0) * (xmax(bounds) - x0) / (x1 - x0);
                    x = xmax(bounds);
                } else if ((codeout & LEFT) != 0) {
                    // Point is to the left of clip rectangular area
                    y = y0 + (y1 - y0) * (xmin(bounds) - x0) / (x1 - x0);
                    x = xmin(bounds);
                } else {
                    // codeout is nonzero here because at least one code is nonzero, so one of the
                    // tests above always matches and these NaN values are never used.
                    x = Double.NaN;
                    y = Double.NaN;
                }

                // Now we move outside point to intersection point to clip
                // and get ready for next pass.
                if (codeout == code0) {
                    x0 = x;
                    y0 = y;
                    code0 = computeCode(bounds, x0, y0);
                } else {
                    x1 = x;
                    y1 = y;
                    code1 = computeCode(bounds, x1, y1);
                }
            }
        }
        if (accept) {
            LatLng [] returnArray =  new LatLng[2];
            // LatLng takes latitude first, so y comes before x.
            returnArray[0] = new LatLng(y0, x0);
            returnArray[1] = new LatLng(y1, x1);

            return returnArray;
        }
        // Null means the segment misses the bounds entirely.
        return null;
    }

}
