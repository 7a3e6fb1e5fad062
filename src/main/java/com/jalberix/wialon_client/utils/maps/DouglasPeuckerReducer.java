package com.jalberix.wialon_client.utils.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Douglas-Peucker simplification of a polyline, with latitude and longitude taken as plane
 * coordinates in degrees.
 */
public class DouglasPeuckerReducer {

    /**
     * The tolerance is in degrees. A non-positive tolerance or fewer than 3 points returns the same
     * list instance. Otherwise a new list is returned that always keeps the first and last points.
     */
    public static List<LatLng> simplify(List<LatLng> points, double tolerance) {
        int count = points.size();

        if (tolerance <= 0 || count < 3)
            return points;

        boolean[] markers = new boolean[count];
        markers[0] = true;
        markers[count - 1] = true;

        reduce(points, markers, tolerance, 0, count - 1);

        List<LatLng> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            if (markers[i])
                result.add(points.get(i));
        }
        return result;
    }

    /**
     * Marks the point farthest from the start-end chord when it is strictly farther than the
     * tolerance, then recurses on both halves. A range with no interior points does nothing.
     */
    private static void reduce(List<LatLng> points, boolean[] markers, double tolerance, int start, int end) {
        if (end <= start + 1)
            return;

        double maxDistance = 0;
        int index = 0;

        LatLng startPoint = points.get(start);
        LatLng endPoint = points.get(end);

        for (int i = start + 1; i < end; i++) {
            double distance = orthogonalDistance(points.get(i), startPoint, endPoint);
            if (distance > maxDistance) {
                maxDistance = distance;
                index = i;
            }
        }

        if (maxDistance > tolerance) {
            markers[index] = true;

            reduce(points, markers, tolerance, start, index);
            reduce(points, markers, tolerance, index, end);
        }
    }

    /**
     * Distance from A to the line O-B, in degrees: twice the triangle's area divided by the base.
     * When O equals B, the distance from A to O is returned.
     */
    private static double orthogonalDistance(LatLng a, LatLng o, LatLng b) {
        double base = Math.hypot(o.latitude - b.latitude, o.longitude - b.longitude);
        if (base == 0)
            return Math.hypot(a.latitude - o.latitude, a.longitude - o.longitude);
        double area = Math.abs((o.latitude * b.longitude
                + b.latitude * a.longitude
                + a.latitude * o.longitude
                - b.latitude * o.longitude
                - a.latitude * b.longitude
                - o.latitude * a.longitude) / 2.0);
        return area / base * 2.0;
    }
}
