/*
 * Robolectric tests, with native graphics, of the app's maps and the map helpers behind them. The
 * screen tests log the demo account in with `logIn`, open the Google map through the menu with
 * `openMap`, and catch the GoogleMap in `mMap`. They then press on it with synthetic touches from
 * `touch` and match markers exactly against unit positions read from the session by `position`.
 * One test starts the Mapbox style server on the port the Mapbox fragment expects and puts that
 * fragment in as content. The other tests drive the disk tile cache, the point quad tree and the
 * Douglas-Peucker reducer directly.
 */
package com.jalberix.wialon_client;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.mapbox.MapBoxStyleServer;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.dialogs.ListDialogFragment;
import com.jalberix.wialon_client.ui.fragments.googlemap.GoogleMapFragment;
import com.jalberix.wialon_client.ui.fragments.mapbox.MapboxFragment;
import com.jalberix.wialon_client.utils.cache.DiskLruCache;
import com.jalberix.wialon_client.utils.maps.CachedTileProvider;
import com.jalberix.wialon_client.utils.maps.DouglasPeuckerReducer;
import com.jalberix.wialon_client.utils.maps.clustering.Bounds;
import com.jalberix.wialon_client.utils.maps.clustering.PointQuadTree;
import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    /**
     * The activity reached by `logIn`; every screen helper reads from it.
     */
    private MainActivity mMain;
    /**
     * Set by the `getMapAsync` callback in `openMap`; null until the map is ready.
     */
    private GoogleMap mMap;

    @Test
    public void showsUnitsWithNamesNavigatesMyLocationAndOpensATappedUnit() {
        // A maps app that views geo: points is installed.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        // A VIEW filter for `geo:` data with the default category, so the system finds a handler
        // for the map intents.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppHost.app().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(AppHost.app().getPackageManager()).addIntentFilterForActivity(maps, geo);
        logIn();
        openMap();

        // Each unit with a position has its icon and its name there; the one without has none.
        assertEquals(6, mMap.getMarkers().size());
        for (long id : new long[]{101, 102, 103})
            assertEquals(2, markersAt(position(id)).size());
        // The default layer is the server's own tiles, drawn over an empty base map.
        assertEquals(GoogleMap.MAP_TYPE_NONE, mMap.getMapType());
        // Two tile overlays are present with the default layer.
        assertEquals(2, mMap.getTileOverlays().size());

        View mapView = mapView();
        // A long press: the looper is moved one second forward between down and up so the
        // long-press timeout fires.
        touch(mapView, MotionEvent.ACTION_DOWN, new Point(40, 60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(mapView, MotionEvent.ACTION_UP, new Point(40, 60));
        // The long press started a chooser, and the chooser's wrapped intent carries the
        // navigation target.
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        // The expected target is the point the map's own projection gives for the pressed pixel,
        // so the assertion does not depend on the camera.
        LatLng pressed = mMap.getProjection().fromScreenLocation(new Point(40, 60));
        assertEquals("google.navigation:q=" + pressed.latitude + "," + pressed.longitude,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // The user zooms in where the van is, clear of the other units' icons and names, and taps it.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position(102), 15));
        // After zoom 15 centred on the van, its screen point is no longer crowded by the other
        // units' markers.
        Point van = mMap.getProjection().toScreenLocation(position(102));
        touch(mapView, MotionEvent.ACTION_DOWN, van);
        touch(mapView, MotionEvent.ACTION_UP, van);
        AppHost.waitFor("the unit panel", () -> mMain.getSecondaryMenuFragment().isVisible());
        assertEquals("Van 02", ((TextView) mMain.getSecondaryMenuFragment().getView().findViewById(R.id.name)).getText().toString());

        // The location button asks for the permission; the host grants it.
        touch(mMain.getCurrentContentFragment().getView().findViewById(R.id.location), MotionEvent.ACTION_UP, new Point(1, 1));
        // Under Robolectric a runtime permission request shows up as an activity started for a
        // result, with the asked names as an extra.
        ShadowActivity.IntentForResult request = shadowOf(mMain).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(AppHost.app()).grantPermissions(asked);
        shadowOf(mMain).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length])); // all GRANTED (0)
        LocationManager locations = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // Lets the granted result be handled before a location is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        // The device reports where it is; the map marks it and follows.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.3);
        // The fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        LatLng point = new LatLng(52.5, 13.3);
        // One marker sits exactly at the reported point, and the next line checks that the camera
        // moved there too.
        AppHost.waitFor("my location", () -> markersAt(point).size() == 1);
        assertEquals(point, mMap.getCameraPosition().target);
    }

    @Test
    public void showsTheChosenLayerWithTrafficGeofencesAndClustersOfCrowdedUnits() {
        logIn();
        // Menu row 3 opens the settings.
        openMenuRow(3);
        AppHost.waitFor("the settings", () -> mMain.findViewById(R.id.map_layout) != null);
        mMain.findViewById(R.id.map_layout).performClick();
        ListView[] layers = new ListView[1];
        AppHost.waitFor("the layers", () -> {
            Fragment dialog = mMain.getFragmentManager().findFragmentByTag(ListDialogFragment.class.getName());
            // The dialog and its view may not exist yet, so the lookup tolerates null on each
            // poll.
            layers[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.dialog_list);
            // More than five rows must exist before row 5 can be read and tapped.
            return layers[0] != null && layers[0].getChildCount() > 5;
        });
        assertEquals("Google Hybrid", layers[0].getItemAtPosition(5));
        layers[0].performItemClick(layers[0].getChildAt(5), 5, 5);
        // Each switch is clicked once, turning on traffic, unit grouping, geofences and the
        // zoom-visibility switch.
        for (int id : new int[]{R.id.traffic, R.id.switch_group_units, R.id.switch_geofences, R.id.switch_zoom_visibility})
            mMain.findViewById(id).performClick();
        openMap();

        // 4 is GoogleMap.MAP_TYPE_HYBRID, which matches the "Google Hybrid" row chosen above.
        assertEquals(4, mMap.getMapType());
        assertTrue(mMap.isTrafficEnabled());
        // Only the geofences lie over the Google base map.
        assertEquals(1, mMap.getTileOverlays().size());
        TileOverlay geofences = mMap.getTileOverlays().get(0);
        // The geofence overlay's z-index is 100.
        assertEquals(100, geofences.getZIndex(), 0);
        // For x 3, y 5 and zoom 7 the URL is the server's base, then `/render/tile/3_5_7/`, and it
        // ends with the current session id.
        String tile = ((UrlTileProvider) geofences.getTileProvider()).getTileUrl(3, 5, 7).toString();
        assertTrue(tile, tile.startsWith(AppHost.server().getBaseUrl() + "/render/tile/3_5_7/")
                && tile.endsWith("?sid=" + Session.getInstance().getId()));

        // Two zoom levels out the three units crowd into one cluster, drawn without names.
        View zoomOut = mMain.getCurrentContentFragment().getView().findViewById(R.id.zoomOut);
        // Two zoom-out steps bring the units close enough that the grouping draws a single marker.
        zoomOut.performClick();
        zoomOut.performClick();
        AppHost.waitFor("the cluster", () -> mMap.getMarkers().size() == 1);
        // The cluster is tapped at its marker's screen point, taken from the projection.
        Point cluster = mMap.getProjection().toScreenLocation(mMap.getMarkers().get(0).getPosition());
        touch(mapView(), MotionEvent.ACTION_DOWN, cluster);
        touch(mapView(), MotionEvent.ACTION_UP, cluster);
        ListView units = mMain.findViewById(R.id.above_sliding_view_list);
        // The cluster's units are listed below the sliding view, one row per unit.
        AppHost.waitFor("the cluster menu", () -> units.getChildCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            names.add(((TextView) units.getChildAt(i).findViewById(R.id.unit_name)).getText().toString());
        assertEquals(Arrays.asList("Car 03", "Truck 01", "Van 02"), names);

        int van = names.indexOf("Van 02");
        // The adapter's id for the row is passed, as a real tap would.
        units.performItemClick(units.getChildAt(van), van, units.getItemIdAtPosition(van));
        AppHost.waitFor("the unit panel", () -> mMain.getSecondaryMenuFragment().isVisible());
        assertEquals("Van 02", ((TextView) mMain.getSecondaryMenuFragment().getView().findViewById(R.id.name)).getText().toString());
        // Zoomed in on the unit, the cluster splits into the units with their names.
        AppHost.waitFor("the units", () -> mMap.getMarkers().size() == 6);
    }

    @Test
    public void mapboxFlavourShowsTheUnitsOnAStyleFromTheStyleServer() throws Exception {
        // The style server listens on loopback only; the fragment's own start on port 4247 then finds it taken.
        File logback = File.createTempFile("logback", ".xml");
        logback.deleteOnExit();
        // An empty logback configuration for the server started below.
        Files.write(logback.toPath(), "<configuration/>".getBytes(StandardCharsets.UTF_8));
        MapBoxStyleServer.main(new String[]{"-DbindAddress=127.0.0.1", "-DbindPort=4247", "-DlogbackConfigPath=" + logback});
        logIn();
        AppHost.waitFor("the main screen", () -> mMain.getCurrentContentFragment() != null);
        // This build's flavour is Google, so the app has no way to the Mapbox map: it is put in as content.
        MapboxFragment fragment = new MapboxFragment();
        // The fragment reads its arguments, so a Bundle with `unit_id_key` set to -1 is set before
        // `switchContent` attaches it.
        fragment.setArguments(new Bundle());
        fragment.getArguments().putLong("unit_id_key", -1);
        mMain.switchContent(fragment);
        AppHost.waitFor("the map view", () -> fragment.getView() != null);
        final MapboxMap[] map = new MapboxMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        AppHost.waitFor("the units", () -> map[0] != null && map[0].getAnnotations().size() == 6);
        List<com.mapbox.mapboxsdk.geometry.LatLng> at = new ArrayList<>();
        for (Annotation marker : map[0].getAnnotations())
            at.add(((com.mapbox.mapboxsdk.annotations.Marker) marker).getPosition());
        for (long id : new long[]{101, 102, 103})
            assertEquals(2, Collections.frequency(at, new com.mapbox.mapboxsdk.geometry.LatLng(position(id).latitude, position(id).longitude)));

        // The default layer is the server's own: its style carries the server's tile URL for this user and session.
        JsonObject style;
        // The map's style URL is fetched over HTTP to inspect what the style server produced.
        try (InputStream in = new URL(map[0].getStyleUrl()).openStream()) {
            style = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // For the demo user this yields the path segment 1 and density 1, the same template the
        // `/jalberix` route builds in MapStyleServerTest, here with the session id appended.
        assertEquals(AppHost.server().getBaseUrl() + "/gis_render/{x}_{y}_{z}/1/tile.png?density=1&f=512&sid=" + Session.getInstance().getId(),
                style.getAsJsonObject("sources").getAsJsonObject("jalberix").getAsJsonArray("tiles").get(0).getAsString());
    }

    @Test
    public void tilesAreKeptOnDiskOnceFetchedAndTheLeastUsedGoFirst() throws IOException {
        File dir = new File(AppHost.app().getCacheDir(), "tiles");
        List<String> fetched = new ArrayList<>();
        // Records each tile it is asked for, returns NO_TILE above zoom 18 and otherwise returns a
        // tile whose first bytes are x, y and zoom.
        TileProvider source = (x, y, zoom) -> {
            fetched.add(x + "_" + y + "_" + zoom);
            return zoom > 18 ? TileProvider.NO_TILE : new Tile(256, 256, new byte[]{(byte) x, (byte) y, (byte) zoom, 0, 0, 0});
        };
        // An entry takes 26 bytes on disk (width, height and data, each after its length): room for two.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 3, 60);
        TileProvider tiles = new CachedTileProvider("osm", source, cache);
        // Both tiles are fetched and stored, filling the cache.
        tiles.getTile(1, 1, 5);
        tiles.getTile(2, 2, 5);
        cache.close();
        // Reopening the same directory shows entries survive a close.
        cache = DiskLruCache.open(dir, 1, 3, 60);
        tiles = new CachedTileProvider("osm", source, cache);
        // Served from disk, not fetched, which makes "2_2_5" the least recently used entry.
        Tile cached = tiles.getTile(1, 1, 5);
        assertEquals(256, cached.width);
        assertArrayEquals(new byte[]{1, 1, 5, 0, 0, 0}, cached.data);
        // Storing a third entry exceeds the cache size, so "2_2_5" is evicted.
        tiles.getTile(3, 3, 5);
        assertSame(TileProvider.NO_TILE, tiles.getTile(1, 1, 19));
        // NO_TILE is never stored, so the same request reaches the source a second time.
        tiles.getTile(1, 1, 19);
        tiles.getTile(1, 1, 5);
        // "1_1_5" still comes from disk, while "2_2_5" has to be fetched again, as the expected
        // list shows.
        tiles.getTile(2, 2, 5);
        assertEquals(Arrays.asList("1_1_5", "2_2_5", "3_3_5", "1_1_19", "1_1_19", "2_2_5"), fetched);
        cache.close();
    }

    @Test
    public void quadTreeFindsExactlyThePointsInsideAfterSplitting() {
        // A tree over the unit square, filled with a 21 × 21 grid of points at steps of 0.05, 441
        // in all.
        PointQuadTree<PointQuadTree.Item> tree = new PointQuadTree<>(0, 1, 0, 1);
        for (int i = 0; i <= 20; i++)
            for (int j = 0; j <= 20; j++) {
                com.jalberix.wialon_client.utils.maps.clustering.Point p = new com.jalberix.wialon_client.utils.maps.clustering.Point(i / 20.0, j / 20.0);
                tree.add(() -> p);
            }
        // Points on the box's edges and on the tree's split lines count as inside: 6 columns of 7.
        Bounds box = new Bounds(0.25, 0.5, 0.45, 0.75);
        Collection<PointQuadTree.Item> found = tree.search(box);
        assertEquals(42, found.size());
        // The count alone would not catch a wrong point offset by a missing one, so each result is
        // also checked against the box.
        for (PointQuadTree.Item item : found)
            assertTrue(box.contains(item.getPoint()));
    }

    @Test
    public void douglasPeuckerDropsOnlyPointsWithinTheTolerance() {
        // The second point lies 0.05 off the straight run from (0, 0) to (0, 4), between the two
        // tolerances tried below.
        List<LatLng> track = Arrays.asList(new LatLng(0, 0), new LatLng(0.05, 2), new LatLng(0, 4), new LatLng(4, 4));
        // At 0.08 the near-straight point is dropped; at 0.04 it is kept, so the whole track comes
        // back unchanged.
        assertEquals(Arrays.asList(track.get(0), track.get(2), track.get(3)), DouglasPeuckerReducer.simplify(track, 0.08));
        assertEquals(track, DouglasPeuckerReducer.simplify(track, 0.04));
    }

    private void logIn() {
        Account account = AppHost.addAccount("demo", AppHost.TOKEN);
        // With the account marked as the app's active one, launching LoginActivity leads to
        // MainActivity without a tap on the account list.
        WialonAccountGeneral.addAppActiveAccount(AppHost.app(), account, account.type);
        AppHost.launch(new Intent(AppHost.app(), LoginActivity.class));
        mMain = AppHost.nextActivity(MainActivity.class);
    }

    private void openMenuRow(int row) {
        ListView menu = mMain.findViewById(R.id.menu_list);
        // The menu row must exist as a child before it can be clicked.
        AppHost.waitFor("the menu", () -> menu.getChildCount() > row);
        menu.performItemClick(menu.getChildAt(row), row, row);
    }

    private void openMap() {
        openMenuRow(1);
        AppHost.waitFor("the map", () -> mMain.getCurrentContentFragment() instanceof GoogleMapFragment
                && mMain.getCurrentContentFragment().getView() != null);
        // The Google map lives in a MapFragment nested in the content fragment's child fragment
        // manager.
        MapFragment mapFragment = (MapFragment) mMain.getCurrentContentFragment().getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(map -> mMap = map);
        // The camera fits the units once they are on the map.
        AppHost.waitFor("the units", () -> mMap != null && mMap.getCameraPosition().zoom > 2);
    }

    private View mapView() {
        return mMain.getCurrentContentFragment().getChildFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static LatLng position(long unitId) {
        // The unit comes from the session's items, so its coordinates are exactly the ones the
        // markers use.
        UnitData.Position p = ((Unit) Session.getInstance().getItem(unitId)).getPosition();
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    private List<Marker> markersAt(LatLng position) {
        List<Marker> at = new ArrayList<>();
        // LatLng equality is exact, so only markers at exactly this position count.
        for (Marker marker : mMap.getMarkers())
            if (marker.getPosition().equals(position))
                at.add(marker);
        return at;
    }

    private static void touch(View view, int action, Point at) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at.x, at.y, 0));
    }
}
