package com.telronor.nativebridge;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTP request to the camera host, made over the camera's Wi-Fi network rather than the
 * default network. The callback is answered exactly once: with {status, body}, or with an error
 * code and message.
 */
final class CameraHttp {
    private static final int TIMEOUT_MS = 15_000;

    interface Callback {
        void complete(JSONObject response, String code, String message);
    }

    private final Network network;
    private final URL url;
    private final boolean post;
    private final JSONObject body;
    private final Callback callback;
    private final AtomicBoolean answered = new AtomicBoolean();
    private volatile HttpURLConnection connection;
    // Set once a POST starts sending; from then on the camera may have applied it.
    private volatile boolean sent;

    /**
     * The descriptor is {method, path, body}: GET or POST in any letter case, a path on the camera
     * host, and for a POST an optional JSON object. Anything else throws IllegalArgumentException.
     */
    CameraHttp(Network network, String host, JSONObject descriptor, Callback callback) {
        Iterator<String> keys = descriptor.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"method".equals(key) && !"path".equals(key) && !"body".equals(key)) {
                throw new IllegalArgumentException("Unknown request key");
            }
        }
        String method = descriptor.optString("method", "GET");
        post = "POST".equalsIgnoreCase(method);
        if (!post && !"GET".equalsIgnoreCase(method)) {
            throw new IllegalArgumentException("Unsupported method");
        }
        // "//name" would give another host, so only a plain absolute path is taken.
        String path = descriptor.optString("path", "");
        if (!path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("Invalid path");
        }
        Object content = descriptor.opt("body");
        if (content != null && (!post || !(content instanceof JSONObject))) {
            throw new IllegalArgumentException("Invalid body");
        }
        try {
            url = new URL("http", host, path);
        } catch (MalformedURLException exception) {
            throw new IllegalArgumentException(exception);
        }
        this.network = network;
        this.body = (JSONObject) content;
        this.callback = callback;
    }

    void start(Executor executor) {
        executor.execute(this::run);
    }

    /** Answers the callback at once and drops the connection. */
    void cancel() {
        fail("CAMERA_SESSION_CLOSED", "Сеанс подключения к камере закрыт");
        HttpURLConnection opened = connection;
        if (opened != null) opened.disconnect();
    }

    private void run() {
        if (answered.get()) return;
        HttpURLConnection opened = null;
        try {
            opened = (HttpURLConnection) network.openConnection(url);
            connection = opened;
            opened.setConnectTimeout(TIMEOUT_MS);
            opened.setReadTimeout(TIMEOUT_MS);
            opened.setUseCaches(false);
            opened.setInstanceFollowRedirects(false);
            opened.setRequestProperty("Accept", "application/json");
            if (post) {
                byte[] content = (body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8);
                opened.setRequestMethod("POST");
                opened.setDoOutput(true);
                opened.setFixedLengthStreamingMode(content.length);
                opened.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                sent = true;
                try (OutputStream output = opened.getOutputStream()) {
                    output.write(content);
                }
            }
            int status = opened.getResponseCode();
            InputStream stream = status >= 400 ? opened.getErrorStream() : opened.getInputStream();
            JSONObject response = new JSONObject();
            response.put("status", status);
            response.put("body", read(stream));
            answer(response, null, null);
        } catch (IOException | JSONException | RuntimeException exception) {
            fail("CAMERA_REQUEST_FAILED", "Не удалось выполнить запрос к камере");
        } finally {
            if (opened != null) opened.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException {
        if (stream == null) return "";
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** A POST already sent may have been applied, so its failure is reported as unknown. */
    private void fail(String code, String message) {
        if (sent) {
            answer(null, "CAMERA_APPLY_UNKNOWN", "Неизвестно, применились ли настройки камеры");
        } else {
            answer(null, code, message);
        }
    }

    private void answer(JSONObject response, String code, String message) {
        if (answered.compareAndSet(false, true)) callback.complete(response, code, message);
    }
}
