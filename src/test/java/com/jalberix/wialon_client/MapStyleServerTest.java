/*
 * Starts MapBoxStyleServer once for the class through its `main`, bound to a free loopback port,
 * with a StyleService as its source for mapbox styles. It then checks the JSON styles the server
 * returns over HTTP. `get` prefixes the server's base URL, `fetch` parses the response body of any
 * URL as a JSON object, and `tile` reads the first tile URL of a named source. The tests only
 * read, so they share the static server and style service started in `startServer`.
 */
package com.jalberix.wialon_client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.mapbox.MapBoxStyleServer;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import styleservice.StyleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The style server started standalone through its main, on a free loopback port, with the style service stand-in. */
public class MapStyleServerTest {
    private static String sBase;
    private static StyleService sStyles;

    @BeforeClass
    public static void startServer() throws IOException {
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the server
        // can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // An empty logback configuration, passed to the server through `logbackConfigPath`.
        File logback = File.createTempFile("logback", ".xml");
        logback.deleteOnExit();
        try (FileWriter writer = new FileWriter(logback)) {
            writer.write("<configuration/>");
        }
        // The style service is started first, since its style URL is one of the server's start
        // options.
        sStyles = new StyleService(0);
        sStyles.start();
        // `main` reads its settings from these `-D`-style arguments.
        MapBoxStyleServer.main(new String[]{"-DbindAddress=127.0.0.1", "-DbindPort=" + port,
                "-DlogbackConfigPath=" + logback.getPath(), "-DmapboxStyleUrl=" + sStyles.getStyleUrl()});
        sBase = "http://127.0.0.1:" + port;
    }

    @Test
    public void servesRasterStylesForTheirRoutesAndAnErrorForOthers() throws IOException {
        // The `/osm` style has a background layer first and a raster layer on the `osm` source
        // second.
        JsonObject osm = get("/osm");
        assertEquals("background", osm.getAsJsonArray("layers").get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("osm", osm.getAsJsonArray("layers").get(1).getAsJsonObject().get("source").getAsString());
        assertEquals("http://a.tile.openstreetmap.org/{z}/{x}/{y}.png", tile(osm, "osm"));

        // The path segments after `/google` fill `lyrs` and `hl`; with none given the style uses
        // `lyrs=m` and `hl=en`.
        assertEquals("https://mts.google.com/vt/lyrs=s&hl=en&x={x}&y={y}&z={z}", tile(get("/google/s/en"), "google"));
        assertEquals("https://mts.google.com/vt/lyrs=m&hl=en&x={x}&y={y}&z={z}", tile(get("/google"), "google"));

        // Query values move into the tile template: `bgu` becomes the host, `uid` 7 the path
        // segment and `d` 2 the density, while `f=512` is added.
        JsonObject own = get("/jalberix?d=2&bgu=http://127.0.0.1:9&uid=7&avl_render=1&bu=http://127.0.0.1:9&sid=s1");
        assertEquals("http://127.0.0.1:9/gis_render/{x}_{y}_{z}/7/tile.png?density=2&f=512", tile(own, "jalberix"));
        // With `avl_render=1` the style has three layers instead of the two in the `/osm` style.
        assertEquals(3, own.getAsJsonArray("layers").size());
        // The render tile is built from `bu` and `sid`; the number after `adfurl` varies and may
        // carry a minus sign, so only its shape is matched.
        assertTrue(tile(own, "avl_render").matches("http://127\\.0\\.0\\.1:9/adfurl-?\\d+/avl_render/\\{x}_\\{y}_\\{z}/s1\\.png"));

        // An unknown route still answers with a readable body, and `getInputStream` did not throw,
        // so the status is not an error code; the JSON reports the error.
        assertEquals("{\"error\":1}", get("/tiles").toString());
    }

    @Test
    public void mapboxStylesComeFromTheStyleServiceWithTheRenderLayerAddedOnTopOnlyForAvlRender() throws IOException {
        // The style as the service itself serves it, with `tk1` as its `access_token`, for
        // comparison with the server's version.
        JsonObject given = fetch(sStyles.getBaseUrl() + "/styles/v1/mapbox/streets-v9?access_token=tk1");
        // Without `avl_render` the server passes the service's style through unchanged, with `mat`
        // carried over as the token.
        assertEquals(given, get("/mapbox/streets-v9?mat=tk1"));

        JsonObject rendered = get("/mapbox/streets-v9?mat=tk1&avl_render=1&bu=http://127.0.0.1:9&sid=s1");
        assertTrue(tile(rendered, "avl_render").matches("http://127\\.0\\.0\\.1:9/adfurl-?\\d+/avl_render/\\{x}_\\{y}_\\{z}/s1\\.png"));
        JsonArray layers = rendered.getAsJsonArray("layers");
        // The render layer must be the last one, so it is drawn on top.
        assertEquals("avl_render", layers.remove(layers.size() - 1).getAsJsonObject().get("source").getAsString());
        rendered.getAsJsonObject("sources").remove("avl_render");
        // After removing the added layer and its source, the rest must equal the service's style,
        // so nothing else was changed.
        assertEquals(given, rendered);
    }

    private static String tile(JsonObject style, String source) {
        return style.getAsJsonObject("sources").getAsJsonObject(source).getAsJsonArray("tiles").get(0).getAsString();
    }

    private static JsonObject get(String path) throws IOException {
        return fetch(sBase + path);
    }

    private static JsonObject fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            // Disconnects in `finally`, so the connection is released even when reading or parsing
            // throws.
            connection.disconnect();
        }
    }
}
