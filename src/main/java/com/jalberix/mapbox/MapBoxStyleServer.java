/*
 * Serves Mapbox-style JSON documents over HTTP, either built locally for raster tile sources or
 * fetched from the Mapbox styles API and optionally extended. serve parses the request path to
 * pick a provider type, then delegates to buildRasterMapboxStyle or fetches the remote style and
 * passes it through addRenderLayerToMapbox. The Layer, Source and MapBoxStyle builders are turned
 * into JSON by Gson reflection. main must parse arguments and configure logging before the server
 * is constructed, because the constructor binds the socket and starts listening at once.
 */
package com.jalberix.mapbox;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each constructor starts listening before it returns, so creating an instance is enough to run
 * the server.
 */
public class MapBoxStyleServer extends NanoHTTPD {

    /**
     * Keys shared by parseArgs defaults, command-line matching (as "-D" plus key) and the
     * constructor lookups.
     */
    private static final String BIND_ADDRESS = "bindAddress";
    private static final String BIND_PORT = "bindPort";
    private static final String LOGBACK_CONFIG_PATH = "logbackConfigPath";
    private static final String MAP_BOX_STYLE_URL_KEY = "mapboxStyleUrl";

    private static final Logger logger = LoggerFactory.getLogger(MapBoxStyleServer.class);

    /**
     * Not final: main replaces it with the configured template, which must still hold two %s
     * placeholders for style and token.
     */
    private static String MAP_BOX_STYLE_URL = "https://api.mapbox.com/styles/v1/mapbox/%s?access_token=%s";
    private static String OSM_TILE_URL = "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private static String GOOGLE_TILE_URL = "https://mts.google.com/vt/lyrs=%s&hl=%s&x={x}&y={y}&z={z}";

    /**
     * Binds port 4247 on all interfaces; main does not use this constructor.
     */
    public MapBoxStyleServer() throws IOException {
        super(4247);
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    /**
     * A non-numeric bindPort cannot arrive here from parseArgs, which only stores values that
     * passed Integer.valueOf.
     */
    private MapBoxStyleServer(Map<String, String> config) throws IOException {
        super(config.get(BIND_ADDRESS), Integer.valueOf(config.get(BIND_PORT)));

        logger.info("Starting server at " + config.get(BIND_ADDRESS) + ":" + Integer.valueOf(config.get(BIND_PORT)));
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        logger.info("Server started");
    }

    /**
     * For example "/x/google/y/ru" becomes [x, google, y, ru], giving type "google" and params
     * [google, y, ru]. With no known segment, type stays the first segment, matches no branch, and
     * the error JSON is returned.
     */
    @Override
    public Response serve(IHTTPSession session) {
        logger.info("New request from " + session.getRemoteHostName() + " " + session.getRemoteIpAddress() +
                " with uri=" + session.getUri());
        String uri = session.getUri();
        if (uri.startsWith("/")) {
            uri = uri.replaceFirst("/", "");
        }
        // A limit of -1 keeps trailing empty segments, so "google/" yields params [google, ""] and
        // an empty style code rather than the "m" default.
        List<String> paths = Arrays.asList(uri.split("/", -1));
        if (paths.size() > 0) {
            String type = paths.get(0);
            int index = 0;
            // the last path segment naming a known provider wins
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                if (path.equals("jalberix") || path.equals("osm") || path.equals("google") || path.equals("mapbox")) {
                    index = i;
                    type = path;
                }
            }
            // params always starts with the provider segment, so its options begin at index 1.
            List<String> params = paths.subList(index, paths.size());
            if (type.equals("jalberix") || type.equals("osm") || type.equals("google")) {
                return newFixedLengthResponse(new Gson().toJson(buildRasterMapboxStyle(type, params, session)));
            } else if (type.equals("mapbox")) {
                try {
                    // "/mapbox/dark-v9" fetches the dark-v9 style; a bare "/mapbox" uses
                    // streets-v9.
                    String style = params.size() > 1 ? params.get(1) : "streets-v9";
                    OkHttpClient client = new OkHttpClient();
                    // The "mat" parameter fills the second placeholder; if it is absent,
                    // String.format inserts the text "null".
                    Request request = new Request.Builder().url(String.format(MAP_BOX_STYLE_URL, style, session.getParms().get("mat"))).build();
                    okhttp3.Response response = client.newCall(request).execute();
                    okhttp3.ResponseBody responseBody = response.body();
                    String body = responseBody.string();
                    // Without avl_render the upstream body is returned unchanged; with it, the
                    // body is parsed and rewritten.
                    return newFixedLengthResponse(session.getParms().containsKey("avl_render") ?
                            addRenderLayerToMapbox(body, session.getParms().get("bu"), session.getParms().get("sid")) : body);
                } catch (IOException e) {
                    logger.error("IO", e);
                    e.printStackTrace();
                }
            }
        }
        // Reached for unknown types and after an IOException from the mapbox fetch.
        return newFixedLengthResponse("{\"error\":1}");
    }

    /**
     * Every style gets the background layer first, then one 256-pixel raster source and layer
     * named after the type, so the source id and layer id match.
     */
    private MapBoxStyle buildRasterMapboxStyle(String type, List<String> params, IHTTPSession session) {
        MapBoxStyle style;
        switch (type) {
            case "osm":
                style = getStyleWithBackgroundColor(type, "#ffffff")
                        .addSource(type, new Source("raster").tileSize(256).addTile(OSM_TILE_URL))
                        .addLayer(new Layer(type, "raster").source(type).addPaint("raster-fade-duration", 100));
                break;
            case "google":
                // The second and third params fill the lyrs and hl values of the tile template,
                // defaulting to "m" and "en".
                String style1 = params.size() > 1 ? params.get(1) : "m";
                String style2 = params.size() > 2 ? params.get(2) : "en";
                style = getStyleWithBackgroundColor(type, "#ffffff")
                        .addSource(type, new Source("raster").tileSize(256).addTile(String.format(GOOGLE_TILE_URL, style1, style2)))
                        .addLayer(new Layer(type, "raster").source(type).addPaint("raster-fade-duration", 100));
                break;
            // Only "jalberix" reaches this branch, because serve passes nothing else except osm and
            // google.
            default:
                style = getStyleWithBackgroundColor(type, "#ffffff")
                        .addSource(type, new Source("raster").tileSize(256).addTile(getJalberixTilesUrl(
                                session.getParms().get("d"), session.getParms().get("bgu"),
                                session.getParms().get("uid"), session.getParms().get("isid"))))
                        .addLayer(new Layer(type, "raster").source(type).addPaint("raster-fade-duration", 100));
                break;
        }
        // Added after the base raster layer, so the avl_render tiles draw above it in list order.
        if (session.getParms().containsKey("avl_render")) {
            style.addSource("avl_render", new Source("raster").tileSize(256)
                    .addTile(getJalberixRenderTilesUrl(session.getParms().get("bu"), session.getParms().get("sid"))))
                    .addLayer(new Layer("avl_render", "raster").source("avl_render").addPaint("raster-fade-duration", 100));
        }
        return style;
    }

    /**
     * Applies the same avl_render source and layer to an upstream style document. If the JSON
     * lacks an object "sources" or an array "layers", it is returned re-serialized but otherwise
     * unchanged.
     */
    private String addRenderLayerToMapbox(String mapboxStyleString, String baseUrl, String sessionId) {
        JsonElement styleElem = new JsonParser().parse(mapboxStyleString);
        if (styleElem.isJsonObject() && styleElem.getAsJsonObject().has("sources") && styleElem.getAsJsonObject().has("layers")
                && styleElem.getAsJsonObject().get("sources").isJsonObject() && styleElem.getAsJsonObject().get("layers").isJsonArray()) {
            Gson gson = new Gson();
            styleElem.getAsJsonObject().get("sources").getAsJsonObject().add("avl_render", gson
                    .toJsonTree(new Source("raster").tileSize(256)
                            .addTile(getJalberixRenderTilesUrl(baseUrl, sessionId))));
            // Appended last so the overlay sits on top of every upstream layer.
            styleElem.getAsJsonObject().get("layers").getAsJsonArray().add(gson
                    .toJsonTree(new Layer("avl_render", "raster").source("avl_render").addPaint("raster-fade-duration", 100)));
        }
        return styleElem.toString();
    }

    private String getJalberixTilesUrl(String density, String baseUrl, String userId, String sessionId) {
        String url = String.format(Locale.US, "%s/gis_render/{x}_{y}_{z}/%s/tile.png?density=%s&f=512", baseUrl, userId, density);
        // The sid query parameter is appended only when isid was sent.
        if (sessionId != null) {
            url += "&sid=" + sessionId;
        }
        return url;
    }

    /**
     * A fresh random int is placed after "adfurl" on each call, so repeated style requests get
     * different tile paths; nextInt spans the full int range, so the number can be negative, as in
     * "adfurl-42".
     */
    private String getJalberixRenderTilesUrl(String baseUrl, String sessionId) {
        return String.format(Locale.US, "%s/adfurl%d/avl_render/{x}_{y}_{z}/%s.png", baseUrl,
                new Random().nextInt(), sessionId);
    }

    /**
     * Returns a style whose first layer paints the whole map in the given color, beneath all later
     * layers.
     */
    private static MapBoxStyle getStyleWithBackgroundColor(String id, String color) {
        return new MapBoxStyle(id)
                .addLayer(new Layer("background", "background").addPaint("background-color", color));
    }

    /**
     * The order matters: logging is configured before the constructor logs, and the style template
     * is set before any request can use it.
     */
    public static void main(String[] args) {
        try {
            Map<String, String> config = parseArgs(args);
            configLogger(config);
            // parseArgs seeds this key with the current template, so it is only replaced when a
            // -DmapboxStyleUrl argument was given.
            MAP_BOX_STYLE_URL = config.get(MAP_BOX_STYLE_URL_KEY);
            new MapBoxStyleServer(config);
        } catch (IOException e) {
            logger.error("Main", e);
            e.printStackTrace();
        }
    }

    /**
     * Starts from defaults and overrides each key from arguments shaped like "-DbindPort=9000";
     * when several arguments match a key, the last one wins.
     */
    private static Map<String, String> parseArgs(final String[] args) {
        final Map<String, String> config = new HashMap<>();
        config.put(BIND_PORT, String.valueOf(8080));
        config.put(BIND_ADDRESS, "0.0.0.0");
        config.put(LOGBACK_CONFIG_PATH, "logback.xml");
        config.put(MAP_BOX_STYLE_URL_KEY, MAP_BOX_STYLE_URL);
        if (args != null) {
            for (final Map.Entry<String, String> configEntry : config.entrySet()) {
                for (final String arg : args) {
                    // Matching is by prefix, so "-DbindPortX=1" also sets bindPort; "-DbindPort="
                    // has no value after splitting and is ignored.
                    if (arg.startsWith("-D" + configEntry.getKey()) && arg.contains("=") && arg.split("=").length > 1) {
                        if (configEntry.getKey().equals(BIND_PORT)) {
                            try {
                                // Round-tripping through Integer normalizes "0090" to "90"; an
                                // unparsable value is logged and the previous value is kept.
                                configEntry.setValue(String.valueOf(Integer.valueOf(arg.split("=")[1])));
                            } catch (NumberFormatException e) {
                                logger.warn("", e);
                            }
                        } else if (configEntry.getKey().equals(MAP_BOX_STYLE_URL_KEY)) {
                            // the URL's own query holds '=', so the value is all after the first one
                            configEntry.setValue(arg.substring(arg.indexOf('=') + 1));
                        } else {
                            // Only the text between the first and second '=' is kept.
                            configEntry.setValue(arg.split("=")[1]);
                        }
                    }
                }
            }
        }
        return config;
    }

    /**
     * Replaces the current logging setup with a root logger at INFO that writes a detailed pattern
     * to log.txt and a short pattern to the console.
     */
    private static void configureLogBackDirectly() {
        ch.qos.logback.classic.LoggerContext loggerContext = (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        loggerContext.reset();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setPattern("%date{ISO8601} [%thread] %-5level %logger{36}[%L:%M] - %msg%n");
        // Logback encoders and appenders must be started before they process events, so each is
        // started after it is configured.
        encoder.start();
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setContext(loggerContext);
        fileAppender.setFile("log.txt");
        fileAppender.setEncoder(encoder);
        fileAppender.start();
        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(loggerContext);
        encoder2.setPattern("[%thread] %msg%n");
        encoder2.start();
        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setContext(loggerContext);
        consoleAppender.setEncoder(encoder2);
        consoleAppender.start();
        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        rootLogger.setLevel(Level.INFO);
        rootLogger.addAppender(fileAppender);
        rootLogger.addAppender(consoleAppender);
    }

    /**
     * reset drops the appenders already in the context before the file is applied, so the file's
     * setup replaces the old one rather than adding to it.
     */
    private static void configLogbackFromConfigFile(File logbackConfigFile) {
        ch.qos.logback.classic.LoggerContext context =
                (ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try {
            configurator.doConfigure(logbackConfigFile);
        } catch (JoranException e) {
            logger.warn("", e);
            // A malformed file falls back to the programmatic setup so that logging still has
            // appenders.
            configureLogBackDirectly();
        }
    }

    /**
     * Tries the configured path, then logback.xml in the working directory, then the programmatic
     * setup.
     */
    private static void configLogger(Map<String, String> config) {
        File file;
        file = new File(config.get(LOGBACK_CONFIG_PATH));
        if (file.exists()) {
            configLogbackFromConfigFile(file);
        } else {
            file = new File("logback.xml");
            if (file.exists()) {
                configLogbackFromConfigFile(file);
            } else {
                configureLogBackDirectly();
            }
        }
    }

    /**
     * Gson serializes these fields by name into the style JSON and omits null ones, so a layer
     * without source or paint produces no such keys.
     */
    private static class Layer {
        private String id;
        private String type;
        private String source;
        private Map<String, Object> paint;

        private Layer(String id, String type) {
            this.id = id;
            this.type = type;
        }

        private Layer source(String source) {
            this.source = source;
            return this;
        }

        /**
         * The paint map is created on first use; a repeated name replaces the earlier value.
         */
        private Layer addPaint(String name, Object value) {
            if (paint == null) {
                paint = new HashMap<>();
            }
            paint.put(name, value);
            return this;
        }
    }

    /**
     * Field names become the JSON keys type, tileSize and tiles, so renaming a field changes the
     * output.
     */
    private static class Source {
        private String type;
        private Integer tileSize;
        private List<String> tiles;

        private Source(String type) {
            this.type = type;
        }

        private Source tileSize(int size) {
            this.tileSize = size;
            return this;
        }

        private Source addTile(String tile) {
            if (tiles == null) {
                tiles = new ArrayList<>();
            }
            tiles.add(tile);
            return this;
        }
    }

    /**
     * The sources map is keyed by source id, so adding a second source with the same key replaces
     * the first; the order of layers is their drawing order.
     */
    private static class MapBoxStyle {
        /**
         * The Mapbox style specification requires version 8.
         */
        private int version = 8;
        private String name;
        private Map<String, Source> sources;
        private List<Layer> layers;

        private MapBoxStyle(String name) {
            this.name = name;
        }

        private MapBoxStyle addSource(String key, Source source) {
            if (sources == null) {
                sources = new HashMap<>();
            }
            sources.put(key, source);
            return this;
        }

        private MapBoxStyle addLayer(Layer layer) {
            if (layers == null) {
                layers = new ArrayList<>();
            }
            layers.add(layer);
            return this;
        }
    }
}
