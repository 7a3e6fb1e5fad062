package com.jalberix.wialon_client.utils.maps.clustering;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.model.map.UnitMarker;
import com.jalberix.wialon_client.model.map.UnitMarkerCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups unit markers into clusters by their distance on the projected map: each marker not yet
 * in a cluster starts one with the markers around it, and a marker goes to the cluster whose first
 * marker is closest. The same algorithm as mapbox/Algorithms, for the Google map types.
 */
public class DistanceBasedAlgorithm {

    private static final int MAX_DISTANCE_AT_ZOOM = 100;

    public static List<UnitMarkerCluster> groupMarkersIntoClusters(Collection<UnitMarker> unitMarkers, double currentZoomLevel, Bitmap drawable, float density) {

        // Truncated, so zoom 14.9 is treated as 14.
        int zoom = (int) currentZoomLevel;

        List<UnitMarkerCluster> clusteredMarkers = new ArrayList<>();

        // At zoom 15 and above, every marker gets its own cluster.
        if (currentZoomLevel >= 15) {
            for (UnitMarker unitMarker : unitMarkers)
                clusteredMarkers.add(new UnitMarkerCluster(unitMarker, drawable, density));
            return clusteredMarkers;
        }

        Collection<QuadItem> items = new ArrayList<>();
        // Extent [0,1] matches the world width 1 of toPoint.
        PointQuadTree<QuadItem> quadTree = new PointQuadTree<>(0, 1, 0, 1);

        for (UnitMarker unitMarker : unitMarkers) {
            QuadItem item = new QuadItem(unitMarker);
            items.add(item);
            quadTree.add(item);
        }

        // The further out we zoom, the larger the distance (and cluster area) will be.
        double distance = MAX_DISTANCE_AT_ZOOM / Math.pow(2, zoom);
        double radius = distance / 512;

        Set<QuadItem> clustered = new HashSet<>();
        Map<QuadItem, Double> itemToClosest = new HashMap<>();
        Map<QuadItem, UnitMarkerCluster> itemToCluster = new HashMap<>();

        for (QuadItem clusterItem : items) {
            // Already-clustered items do not seed a new cluster, but a later, closer cluster can
            // still take them.
            if (clustered.contains(clusterItem))
                continue;

            Collection<QuadItem> searchResults = quadTree.search(createBoundsFromSpan(clusterItem.getPoint(), radius));

            // The only hit is the item itself, so it stays alone at distance 0.
            if (searchResults.size() == 1) {
                clusteredMarkers.add(new UnitMarkerCluster(clusterItem.mUnitMarker, drawable, density));
                clustered.add(clusterItem);
                itemToClosest.put(clusterItem, 0d);
            } else if (searchResults.size() > 0) {
                UnitMarkerCluster cluster = new UnitMarkerCluster(drawable, density);
                clusteredMarkers.add(cluster);

                for (QuadItem result : searchResults) {
                    Double clusterDistance = itemToClosest.get(result);
                    double newDistance = distanceSquared(result.getPoint(), clusterItem.getPoint());

                    if (clusterDistance != null) {
                        // On a tie the item moves to the newer cluster.
                        if (clusterDistance < newDistance)
                            continue;
                        itemToCluster.get(result).removeMarkerFromCluster(result.mUnitMarker);
                    }

                    itemToClosest.put(result, newDistance);
                    cluster.addMarkerInsideCluster(result.mUnitMarker);
                    itemToCluster.put(result, cluster);
                }

                clustered.addAll(searchResults);
            }
        }
        return clusteredMarkers;
    }

    private static double distanceSquared(Point l, Point r) {
        return (l.x - r.x) * (l.x - r.x) + (l.y - r.y) * (l.y - r.y);
    }

    /**
     * A bound centered around the point, as wide and high as the span.
     */
    private static Bounds createBoundsFromSpan(Point p, double span) {
        double halfSpan = span / 2;
        return new Bounds(p.x - halfSpan, p.x + halfSpan, p.y - halfSpan, p.y + halfSpan);
    }

    /**
     * Spherical Mercator with world width 1: longitude to x in [0,1], latitude to y with the
     * equator at 0.5 and north toward 0.
     */
    private static Point toPoint(LatLng latLng) {
        double x = latLng.longitude / 360 + .5;
        double siny = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;
        return new Point(x, y);
    }

    private static class QuadItem implements PointQuadTree.Item {

        private final UnitMarker mUnitMarker;
        private final Point mPoint;

        private QuadItem(UnitMarker unitMarker) {
            mUnitMarker = unitMarker;
            mPoint = toPoint(unitMarker.getLatLng());
        }

        @Override
        public Point getPoint() {
            return mPoint;
        }
    }
}
