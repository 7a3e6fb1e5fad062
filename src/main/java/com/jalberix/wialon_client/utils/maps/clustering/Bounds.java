/*
 * Describes a closed rectangle in the projected plane and caches its centre, which PointQuadTree
 * uses to cut a node into four quadrants; contains and intersects let a search skip a node or take
 * it whole.
 */
package com.jalberix.wialon_client.utils.maps.clustering;

/**
 * An axis-aligned rectangle of the projected plane; the edges belong to it.
 */
public class Bounds {
    public final double minX;
    public final double maxX;
    public final double minY;
    public final double maxY;

    public final double midX;
    public final double midY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        midX = (minX + maxX) / 2;
        midY = (minY + maxY) / 2;
    }

    public boolean contains(Point point) {
        return minX <= point.x && point.x <= maxX && minY <= point.y && point.y <= maxY;
    }

    public boolean contains(Bounds bounds) {
        return bounds.minX >= minX && bounds.maxX <= maxX && bounds.minY >= minY && bounds.maxY <= maxY;
    }

    /**
     * Shared edges count, so a rectangle that only touches another one intersects it.
     */
    public boolean intersects(Bounds bounds) {
        return bounds.minX <= maxX && minX <= bounds.maxX && bounds.minY <= maxY && minY <= bounds.maxY;
    }
}
