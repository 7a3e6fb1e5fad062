// Stand-in for the tracking server SDK's HTTP client: posts svc/params/sid forms to
// "<base URL>/ajax" on worker threads, queues calls per thread between startBatch and finishBatch,
// and maps {"error":N} replies to onFailure(N, null) and transport errors to onFailure(6, e).
package com.wialon.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wialon.core.Session;
import com.wialon.remote.handlers.ResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteHttpClient {
    private static final int TIMEOUT_MS = 30000;
    private static final RemoteHttpClient sInstance = new RemoteHttpClient();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sdk-http");
        t.setDaemon(true);
        return t;
    });
    private final ThreadLocal<List<Call>> mBatch = new ThreadLocal<>();

    private static class Call {
        final String svc;
        final String params;
        final ResponseHandler handler;

        Call(String svc, String params, ResponseHandler handler) {
            this.svc = svc;
            this.params = params;
            this.handler = handler;
        }
    }

    public static RemoteHttpClient getInstance() {
        return sInstance;
    }

    public void remoteCall(String svc, JsonObject params, ResponseHandler h) {
        remoteCall(svc, params.toString(), h);
    }

    public void remoteCall(final String svc, final String params, final ResponseHandler h) {
        List<Call> batch = mBatch.get();
        if (batch != null) {
            batch.add(new Call(svc, params, h));
            return;
        }
        upload(svc, params, null, h);
    }

    /** Sends one call at once (as multipart when a file is given), never through the batch. */
    public void upload(final String svc, final String params, final File file, final ResponseHandler h) {
        final String sid = Session.getInstance().getId();
        mExecutor.execute(() -> {
            JsonElement result;
            try {
                result = JsonParser.parseString(post(svc, params, sid, file, TIMEOUT_MS));
            } catch (Exception e) {
                h.onFailure(6, e);
                return;
            }
            deliver(result, sid, h);
        });
    }

    public void startBatch() {
        mBatch.set(new ArrayList<>());
    }

    public void finishBatch(ResponseHandler h) {
        finishBatch(h, TIMEOUT_MS);
    }

    public void finishBatch(final ResponseHandler h, final int timeoutMs) {
        final List<Call> calls = mBatch.get() != null ? mBatch.get() : new ArrayList<>();
        mBatch.remove();
        final String sid = Session.getInstance().getId();
        mExecutor.execute(() -> {
            JsonElement result;
            try {
                JsonArray arr = new JsonArray();
                for (Call c : calls) {
                    JsonObject o = new JsonObject();
                    o.addProperty("svc", c.svc);
                    o.add("params", JsonParser.parseString(c.params));
                    arr.add(o);
                }
                JsonObject params = new JsonObject();
                params.add("calls", arr);
                result = calls.isEmpty() ? new JsonArray()
                        : JsonParser.parseString(post("core/batch", params.toString(), sid, null, timeoutMs));
            } catch (Exception e) {
                for (Call c : calls) {
                    c.handler.onFailure(6, e);
                }
                h.onFailure(6, e);
                return;
            }
            for (int i = 0; i < calls.size(); i++) {
                try {
                    deliver(result.isJsonArray() ? result.getAsJsonArray().get(i) : result, sid, calls.get(i).handler);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            deliver(result, sid, h);
        });
    }

    private static void deliver(JsonElement result, String sid, ResponseHandler h) {
        if (result.isJsonObject() && result.getAsJsonObject().has("error")) {
            int code = result.getAsJsonObject().get("error").getAsInt();
            if (code == 1) {
                Session.getInstance().sessionLost(sid);
            }
            h.onFailure(code, null);
        } else {
            h.onSuccess(result.toString());
        }
    }

    private static String post(String svc, String params, String sid, File file, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                Session.getInstance().getBaseUrl().replaceAll("/+$", "") + "/ajax").openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setDoOutput(true);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (file == null) {
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            body.write(("svc=" + URLEncoder.encode(svc, "UTF-8") + "&params=" + URLEncoder.encode(params, "UTF-8")
                    + (sid != null ? "&sid=" + URLEncoder.encode(sid, "UTF-8") : "")).getBytes(StandardCharsets.UTF_8));
        } else {
            String b = "----sdk" + System.nanoTime();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            StringBuilder head = new StringBuilder();
            String[][] fields = {{"svc", svc}, {"params", params}, {"sid", sid}};
            for (String[] f : fields) {
                if (f[1] != null) {
                    head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
                            .append("\"\r\n\r\n").append(f[1]).append("\r\n");
                }
            }
            head.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            body.write(head.toString().getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(file.toPath()));
            body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = c.getOutputStream()) {
            body.writeTo(out);
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
