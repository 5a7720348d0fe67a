/*
 * Sends the SDK's GET and POST requests on one daemon worker thread and returns each outcome on
 * the main looper. send builds the URL from the system property for the current environment plus
 * the path. The worker performs the request and maps the status code to one of five
 * CallbackNetwork methods. initInstance must run before getInstance is used.
 * GenericPersistenceManager must also be initialised before any request, because getEnvironment
 * reads it.
 */
package com.sylatia.commonlib;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * HTTP client of the SDK. Requests run on a background thread and their callbacks come back on
 * the main thread. Each environment's base URL is a setting, the system property
 * "sylatia.server.PRODUCTION" or "sylatia.server.TEST"; with none set, requests end in
 * networkFailure.
 */
public class CommonNetworkBroker {
    public static final String BASE_URL_PROPERTY = "sylatia.server.";
    private static final String TAG = "CommonNetworkBroker";
    /**
     * Null until the first initInstance call; each later call replaces it.
     */
    private static CommonNetworkBroker INSTANCE;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs requests one at a time in submission order. Being a daemon, it never
     * keeps the JVM alive on its own.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "sylatia-network");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Each call builds a fresh instance with its own executor; callers that still hold the old
     * instance keep sending through it.
     */
    public static void initInstance(Application application) {
        INSTANCE = new CommonNetworkBroker();
    }

    public static CommonNetworkBroker getInstance() {
        return INSTANCE;
    }

    /**
     * The environment that GenericPersistenceManager.setEnvironment kept; PRODUCTION when none was.
     */
    public Environment getEnvironment() {
        Environment environment = (Environment) GenericPersistenceManager.getInstance().get(GenericPersistenceManager.ENVIRONMENT, Environment.class);
        return environment == null ? Environment.PRODUCTION : environment;
    }

    /**
     * Locale.US keeps the digits and separators ASCII whatever the device locale. UTC makes the
     * result independent of the device time zone.
     */
    public static String getUTCTimestamp(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public void sendGet(String path, Map<String, String> headers, CallbackNetwork callback) {
        send("GET", path, headers, null, callback);
    }

    public void sendPost(String path, String json, CallbackNetwork callback) {
        send("POST", path, null, json, callback);
    }

    private void send(final String method, String path, final Map<String, String> headers, final String json, final CallbackNetwork callback) {
        // The property is read on the calling thread. If none is set, getProperty gives null and
        // the URL becomes "null/events". new URL rejects that with MalformedURLException, an
        // IOException, so the request ends in networkFailure.
        final String url = System.getProperty(BASE_URL_PROPERTY + getEnvironment().name()) + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int statusCode;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (json != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(json.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    statusCode = connection.getResponseCode();
                    // Codes below 400 are read from the input stream, others from the error
                    // stream. The error stream may be null, which read turns into an empty string.
                    body = read(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
                } catch (IOException e) {
                    Log.e(TAG, method + " " + url + " failed", e);
                    // -1 marks "no HTTP answer". getResponseCode also returns -1 for a response it
                    // cannot parse, which likewise ends as a network failure.
                    statusCode = -1;
                    body = null;
                }
                final int code = statusCode;
                final String response = body;
                // Posting to the main looper lets callbacks touch views and SDK state without
                // synchronisation.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == -1) {
                            callback.networkFailure();
                        } else if (code / 100 == 2) {
                            callback.success(response);
                        } else if (code == 401 || code == 403) {
                            callback.authFailure();
                        } else if (code >= 500) {
                            callback.serverFailure();
                        } else {
                            callback.failure(code, response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Buffers the whole body in memory, decodes it as UTF-8 and closes the stream.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
