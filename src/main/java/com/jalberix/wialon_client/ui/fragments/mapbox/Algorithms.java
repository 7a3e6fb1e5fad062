package com.jalberix.wialon_client.ui.fragments.mapbox;

import android.graphics.Bitmap;

import com.jalberix.wialon_client.utils.maps.clustering.Bounds;
import com.jalberix.wialon_client.utils.maps.clustering.Point;
import com.jalberix.wialon_client.utils.maps.clustering.PointQuadTree;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers that clip polylines to a map window, simplify them, and group unit markers into
 * clusters. Coordinates are read as x = longitude and y = latitude.
 */
public class Algorithms {

	/**
	 * Splits the polyline into runs of consecutive segments that touch the bounds. A segment lying
	 * fully outside ends the current run. Runs keep the original vertices, not the clipped ones.
	 * Fewer than two points give an empty list.
	 */
	public static ArrayList<List<LatLng>> clipBounds(LatLngBounds bounds, List<LatLng> coordinates){

		ArrayList<List<LatLng>> ret = new ArrayList<>();
		List<LatLng> trail = null;
		boolean lastWasInBounds = true;
		boolean lastAppended = false;

		for (int i = 0; i < coordinates.size() - 1; i++) {
			LatLng pointA = coordinates.get(i);
			LatLng pointB = coordinates.get(i + 1);

			boolean pointByPointBoundsContains = clipLine(bounds, pointA, pointB) != null;
			if(pointByPointBoundsContains) {
				// True here means no run is open, so a new one starts.
				if(lastWasInBounds) {			
					trail  = new ArrayList<>();	
					lastWasInBounds = false;
					lastAppended = false;
				}

				// Skips point i when it already closed the previous segment, so shared vertices
				// are not duplicated.
				if(!lastAppended)					
					trail.add(coordinates.get(i));
				trail.add(coordinates.get(i + 1));

				lastAppended = true;

			} else if (trail != null && trail.size() > 0){						
				ret.add(trail);
				trail = null;
				lastWasInBounds = true;
				lastAppended = false;
			}
		}
		if(trail != null && trail.size() > 0)
			ret.add(trail);

		return ret;
	}


	/*
	 * Cohen-Sutherland algorithm
	 */

	
	public static final byte INSIDE = 0; // 0000
	public static final byte LEFT = 1; // 0001
	public static final byte RIGHT = 2; // 0010
	public static final byte BOTTOM = 4; // 0100
	public static final byte TOP = 8; // 1000

	private static double xmin(LatLngBounds bounds) {
		return bounds.getLonWest();
	}
	private static double xmax(LatLngBounds bounds) {
		return bounds.getLonEast();
	}
	private static double ymin(LatLngBounds bounds) {
		return bounds.getLatSouth();
	}
	private static double ymax(LatLngBounds bounds) {
		return bounds.getLatNorth();
	}

	/**
	 * Points exactly on an edge count as inside because the comparisons are strict. LEFT/RIGHT and
	 * TOP/BOTTOM are mutually exclusive, so a code holds at most one bit from each pair.
	 */
	public static byte computeCode(LatLngBounds bounds, double x, double y) {
		// initialized as being inside of [[clip window]]
		byte code = INSIDE;

		if (x < xmin(bounds)) // to the left of clip window
			code |= LEFT;
		else if (x > xmax(bounds)) // to the right of clip window
			code |= RIGHT;
		if (y > ymax(bounds)) // above the clip window
			code |= TOP;
		else if (y < ymin(bounds)) // below the clip window
			code |= BOTTOM;

		return code;
	}

	/**
	 * Returns the part of segment A-B inside the bounds, or null if none. Each pass moves one
	 * outside endpoint onto a clip edge, so the loop ends once both codes are INSIDE or share a
	 * bit.
	 */
	public static LatLng[] clipLine(LatLngBounds bounds, LatLng posA, LatLng posB) {

		double x0 = posA.getLongitude();
		double y0 = posA.getLatitude();
		double x1 = posB.getLongitude();
		double y1 = posB.getLatitude();

		byte outcode0 = computeCode(bounds, x0, y0);
		byte outcode1 = computeCode(bounds, x1, y1);
		boolean accept = false;

		while (true) {
			if (!(outcode0 != INSIDE || outcode1 != INSIDE)) {
				// bitwise OR is 0: both points inside window; trivially accept and
				// exit loop
				accept = true;
				break;
			} else if ((outcode0 & outcode1) != INSIDE) {
				// bitwise AND is not 0: both points share an outside zone (LEFT, RIGHT,
				// TOP,
				// or BOTTOM), so both must be outside window; exit loop (accept is
				// false)
				break;
			} else {
				// failed both tests, so calculate the line segment to clip
				// from an outside point to an intersection with clip edge
				double x = Double.NaN, y = Double.NaN;

				// At least one endpoint is outside the clip rectangle; pick it.
				byte outcodeOut = (outcode0 != INSIDE) ? outcode0 : outcode1;

				// Now find the intersection point;
				// use formulas:
				// slope = (y1 - y0) / (x1 - x0)
				// x = x0 + (1 / slope) * (ym - y0), where ym is ymin or ymax
				// y = y0 + slope * (xm - x0), where xm is xmin or xmax
				// No need to worry about divide-by-zero because, in each case, the
				// outcode bit being tested guarantees the denominator is non-zero
				if ((outcodeOut & TOP) != 0) { // point is above the clip window
					x = x0 + (x1 - x0) * (ymax(bounds) - y0) / (y1 - y0);
					y = ymax(bounds);
				} else if ((outcodeOut & BOTTOM) != 0) { // point is below the clip
					// window
					x = x0 + (x1 - x0) * (ymin(bounds) - y0) / (y1 - y0);
					y = ymin(bounds);
				} else if ((outcodeOut & RIGHT) != 0) { // point is to the right of
					// clip window
					y = y0 + (y1 - y0) * (xmax(bounds) - x0) / (x1 - x0);
					x = xmax(bounds);
				} else if ((outcodeOut & LEFT) != 0) { // point is to the left of
					// clip window
					y = y0 + (y1 - y0) * (xmin(bounds) - x0) / (x1 - x0);
					x = xmin(bounds);
				}

				// Now we move outside point to intersection point to clip
				// and get ready for next pass.
				if (outcodeOut == outcode0) {
					x0 = x;
					y0 = y;
					outcode0 = computeCode(bounds, x0, y0);
				} else {
					x1 = x;
					y1 = y;
					outcode1 = computeCode(bounds, x1, y1);
				}
			}
		}
		if (accept) {
			LatLng[] np = new LatLng[2];
			// LatLng takes latitude first, so y comes before x.
			np[0] = new LatLng(y0, x0);
			np[1] = new LatLng(y1, x1);
			return np;
		}

		return null;

	}


	/*
	 * Douglas-Peucker algorithm 
	 */

	private static final int MAX_DISTANCE_AT_ZOOM = 100;

	/**
	 * Threshold is in raw degrees, the unit orthogonalDistance uses. A non-positive threshold or
	 * fewer than 3 points returns the same list instance. Otherwise a new list is returned that
	 * always keeps the first and last points.
	 */
	public static List<LatLng> simplify(List<LatLng> geometry, double DqThresholdDeg) {
		int count = geometry.size();

		if (DqThresholdDeg <= 0 || count < 3)
			return geometry;

		boolean[] markers = new boolean[count];

		for (int i = 1; i < count - 1; i++)
			markers[i] = false;

		markers[count - 1] = true;
		markers[0] = true;

		douglasPeuckerReduction(geometry, markers, DqThresholdDeg, 0, count - 1);

		List<LatLng> F_som = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			if(markers[i])
				F_som.add(geometry.get(i));
		}
		return F_som;
	}

	/**
	 * Marks the point farthest from the start-end chord when it is strictly farther than DqDist,
	 * then recurses on both halves. A range with no interior points does nothing.
	 */
	private static void douglasPeuckerReduction(List<LatLng> points, boolean[] markers, double DqDist, int start,	int end) {
		if(!(end > (start + 1))) 
			return;

		double dMax = 0;
		int index = 0;

		LatLng startPoint = points.get(start);
		LatLng endPoint = points.get(end);

		for (int i = start + 1; i < end; i++) {
			LatLng point = points.get(i);
			double dq = orthogonalDistance(point, startPoint, endPoint);
			if (Double.isNaN(dq))
				dq = Math.hypot(point.getLatitude() - startPoint.getLatitude(), point.getLongitude() - startPoint.getLongitude());
			if (dq > dMax) {
				dMax = dq;
				index = i;
			}
		}

		if (dMax > DqDist) {

			markers[index] = true;

			douglasPeuckerReduction(points, markers, DqDist * 1.0, start, index);
			douglasPeuckerReduction(points, markers, DqDist * 1.0, index, end);
		}
	}

	/**
	 * Distance from A to line O-B, in degrees. It is twice the shoelace triangle area divided by
	 * the base length. Example: O=(0,0), B=(0,2), A=(1,1) give area 1 and base 2, so the result is
	 * 1. If O equals B, both area and base are 0 and the result is NaN.
	 */
	public static double orthogonalDistance(LatLng A, LatLng O, LatLng B) {
		double a2 = Math.hypot(O.getLatitude() - B.getLatitude(), O.getLongitude() - B.getLongitude());
		double area = Math.abs((O.getLatitude() * 1.* B.getLongitude() 
				+ B.getLatitude() * 1.* A.getLongitude() 
				+ A.getLatitude() * 1.* O.getLongitude() 
				- B.getLatitude() * 1.* O.getLongitude() 
				- A.getLatitude() * 1.* B.getLongitude() 
				- O.getLatitude() * 1.* A.getLongitude()) / 2.0);
		double h  = area / a2 * 2.0;
		return h;
	}
	
	
	
	
	
	/*
	 *  grouping markers in clusters according to their coordinates and current zoom
	 */
	
	
	public static List<UnitMarkerCluster> groupMarkersIntoClusters(Collection<UnitMarker> unitMarkers, double currentZoomLevel, Bitmap drawable, float density) {

		// Truncated, so zoom 14.9 is treated as 14.
		int zoom = (int) currentZoomLevel;
		
		List<UnitMarkerCluster> clusteredMarkers = new ArrayList<UnitMarkerCluster>();

		// At zoom 15 and above, every marker gets its own cluster.
		if(currentZoomLevel >= 15) {

			for(UnitMarker unitMarker : unitMarkers)
				clusteredMarkers.add(new UnitMarkerCluster(unitMarker, drawable, density));

		} else {

			Collection<QuadItem> items = new ArrayList<QuadItem>();
			// Extent [0,1] matches the world width 1 used by QuadItem's projection.
			PointQuadTree<QuadItem> quadTree = new PointQuadTree<QuadItem>(0, 1, 0, 1);

			for(UnitMarker unitMarker : unitMarkers) {
				QuadItem item = new QuadItem(unitMarker);
				items.add(item);
				quadTree.add(item);
			}

			// Calculate the distance based on current zoom level; the further
			// out we zoom, the larger the distance (and cluster area) will be.
			double distance = MAX_DISTANCE_AT_ZOOM / Math.pow(2, zoom);
			// In projected world units. Example: at zoom 10, distance = 100/1024 ≈ 0.0977 and
			// radius ≈ 0.00019. The search box is radius wide, not twice radius.
			double radius = distance / 512;
			
			Set<QuadItem> clustered = new HashSet<QuadItem>();
			Map<QuadItem, Double> itemToClosest = new HashMap<QuadItem, Double>();
			Map<QuadItem, UnitMarkerCluster> itemToCluster = new HashMap<QuadItem, UnitMarkerCluster>();

			// Contest for best (closest) possible cluster for an item
			// If a new cluster is closer, the item is moved from its old cluster
			// to the new one.

			synchronized (quadTree) {
				for(QuadItem clusterItem : items) {

					// Already-clustered items do not seed a new cluster, but a later, closer
					// cluster can still take them.
					if(clustered.contains(clusterItem))
						continue;

					Collection<QuadItem> searchResults = quadTree.search(createBoundsFromSpan(clusterItem.getPoint(), radius));

					// The only hit is the item itself, so it stays alone at distance 0.
					if(searchResults.size() == 1) {
						UnitMarkerCluster c = new UnitMarkerCluster(clusterItem.mClusterItem, drawable, density);
						clusteredMarkers.add(c);
						clustered.add(clusterItem);
						itemToClosest.put(clusterItem, 0d);
					} else if(searchResults.size() > 0){
						UnitMarkerCluster cluster = new UnitMarkerCluster(drawable, density);
						clusteredMarkers.add(cluster);

						for(QuadItem result : searchResults) {

							Double clusterDistance = itemToClosest.get(result);
							final double newDistance = distanceSquared(result.getPoint(), clusterItem.getPoint());

							if(clusterDistance != null) {

								// On a tie the item moves to the newer cluster.
								if(clusterDistance < newDistance)
									continue;

								UnitMarkerCluster oldCluster = itemToCluster.get(result);
								oldCluster.removeMarkerFromCluster(result.mClusterItem);
							}

							itemToClosest.put(result, newDistance);
							cluster.addMarkerInsideCluster(result.mClusterItem);
							itemToCluster.put(result, cluster);
						}

						clustered.addAll(searchResults);
					}
				}
			}
		}
		return clusteredMarkers;
	}

	/**
	 * Squared projected distance. It is used only for comparison, so the square root is not
	 * needed.
	 */
	private static double distanceSquared(Point l, Point r) {
		return (l.x - r.x) * (l.x - r.x) + (l.y - r.y) * (l.y - r.y);
	}
	
	private static class QuadItem implements PointQuadTree.Item {

		private final UnitMarker mClusterItem;
		private final Point mPoint;
		private final LatLng mPosition;

		private static final SphericalMercatorProjection PROJECTION = new SphericalMercatorProjection(1);

		private QuadItem(UnitMarker item) {
			mClusterItem = item;
			mPosition = mClusterItem.getLatLng();
			mPoint = PROJECTION.toPoint(mPosition);
		}

		@Override
		public Point getPoint() {
			return mPoint;
		}
		
	}

	private static Bounds createBoundsFromSpan(Point p, double span) {
		// Return a bound centered around the given point.
		// The bounds will be as wide/high as 'span'.
		double halfSpan = span / 2;
		return new Bounds(p.x - halfSpan, p.x + halfSpan, p.y - halfSpan, p.y + halfSpan);
	}


	public static class SphericalMercatorProjection {
		final double mWorldWidth;
		public SphericalMercatorProjection(double worldWidth) {
			mWorldWidth = worldWidth;
		}

		/**
		 * Maps longitude to x in [0,1] and latitude to y, with the equator at 0.5 and north toward
		 * 0. Example: (lat 0, lng 90) gives (0.5, 0.75) before scaling. At ±90° latitude the log
		 * is infinite.
		 */
		public Point toPoint(LatLng latLng) {
			double x = latLng.getLongitude() / 360 + .5;
			double siny = Math.sin(Math.toRadians(latLng.getLatitude()));
			double y = 0.5 * Math.log((1 + siny) / (1 - siny)) / -(2 * Math.PI) + .5;

			return new Point(x * mWorldWidth, y * mWorldWidth);
		}

		/**
		 * Inverse of toPoint.
		 */
		public LatLng toLatLng(Point point) {
			double x = point.x / mWorldWidth - 0.5;
			double lng = x * 360;

			double y = .5 - (point.y / mWorldWidth);
			double lat = 90 - Math.toDegrees(Math.atan(Math.exp(-y * 2 * Math.PI)) * 2);

			return new LatLng(lat, lng);
		}
	}

}
