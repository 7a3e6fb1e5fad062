package com.jalberix.wialon_client.utils.maps.clustering;

/**
 * A point in the projected plane used for clustering.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
