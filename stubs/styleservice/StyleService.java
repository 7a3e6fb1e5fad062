// Stand-in for the map vendor's style service (Mapbox's styles API, an outside server these machines can't
// reach), which MapBoxStyleServer's /mapbox route fetches: a NanoHTTPD server on 127.0.0.1 that answers
// GET /styles/v1/mapbox/<style>?access_token=<token> with a style document for that style name, built from the
// request, and refuses a missing token or the text "null". It serves no tiles.
package styleservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;

import fi.iki.elonen.NanoHTTPD;

public class StyleService {
    private static final String STYLES = "/styles/v1/mapbox/";

    private final NanoHTTPD mHttp;

    public StyleService(int port) {
        mHttp = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return StyleService.this.serve(session);
            }
        };
    }

    public void start() {
        try {
            mHttp.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mHttp.getListeningPort();
    }

    /** The format MapBoxStyleServer's mapboxStyleUrl setting takes: the style name, then the token. */
    public String getStyleUrl() {
        return getBaseUrl() + STYLES + "%s?access_token=%s";
    }

    public static void main(String[] args) throws InterruptedException {
        StyleService service = new StyleService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        service.start();
        System.out.println("Style service stand-in at " + service.getBaseUrl());
        System.out.println("  -DmapboxStyleUrl=" + service.getStyleUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    private NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession s) {
        String style = s.getUri().startsWith(STYLES) ? s.getUri().substring(STYLES.length()) : "";
        // Every style name without a slash gets a document here, while the real styles API answers
        // 404 for a style it does not have.
        if (s.getMethod() != NanoHTTPD.Method.GET || style.isEmpty() || style.contains("/")) {
            return reply(NanoHTTPD.Response.Status.NOT_FOUND, message("Not Found"));
        }
        String token = s.getParms().get("access_token");
        // Any other token is accepted here, while the real styles API also refuses, with 401, a
        // token that it does not accept.
        if (token == null || token.isEmpty() || token.equals("null")) {
            return reply(NanoHTTPD.Response.Status.UNAUTHORIZED, message("Not Authorized - No Token"));
        }
        JsonArray tiles = new JsonArray();
        tiles.add(getBaseUrl() + "/tiles/" + style + "/{z}/{x}/{y}.png?access_token=" + token);
        JsonObject source = new JsonObject();
        source.addProperty("type", "raster");
        source.addProperty("tileSize", 256);
        source.add("tiles", tiles);
        JsonObject sources = new JsonObject();
        sources.add(style, source);

        JsonObject background = new JsonObject();
        background.addProperty("id", "background");
        background.addProperty("type", "background");
        JsonObject raster = new JsonObject();
        raster.addProperty("id", style);
        raster.addProperty("type", "raster");
        raster.addProperty("source", style);
        JsonArray layers = new JsonArray();
        layers.add(background);
        layers.add(raster);

        JsonObject doc = new JsonObject();
        doc.addProperty("version", 8);
        doc.addProperty("name", style);
        doc.add("sources", sources);
        doc.add("layers", layers);
        return reply(NanoHTTPD.Response.Status.OK, doc);
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static NanoHTTPD.Response reply(NanoHTTPD.Response.Status status, JsonObject body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", body.toString());
    }
}
