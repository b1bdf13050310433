/*
 * Builds signed API URLs and runs each GET on a shared pool of daemon threads, returning a Future
 * of the response bytes. performRequest calls getUrl, which takes a host from the hosts
 * controller, adds the key and product path, and appends the query with a timestamp and signature
 * from sign; fetch then runs on the executor. Each submitted task stays in pending until it
 * finishes, so cancel can interrupt whatever is still running.
 */
package com.bradanor.velocityweather.Core;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Performs API requests with HTTP GET on background threads.
 * URLs take the form {host}{key}/{path}?{params}&ts={unix seconds}&sig={signature}, where the
 * signature is the URL-safe Base64 of HmacSHA1(secret, key + ":" + ts). Without a key the key part
 * is left out, and without a key and secret the URL is not signed.
 */
public class APIClient implements IAPIClient {

    /**
     * Created when the class loads, holding the hosts controller and credential store objects that
     * SDKConfiguration has at that moment; reassigning those fields later does not change this
     * client.
     */
    private static final IAPIClient defaultClient = new APIClient(SDKConfiguration.apiHostsController, SDKConfiguration.credentials);

    /**
     * Shared by all clients; threads are created as needed and reused when idle, and as daemons
     * they never keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "APIClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final IHostsController hostsController;
    private final CredentialStore credentials;
    /**
     * Futures still running; synchronized because tasks remove themselves from worker threads
     * while callers add and cancel.
     */
    private final Set<Future<byte[]>> pending = Collections.synchronizedSet(new HashSet<Future<byte[]>>());

    /**
     * @return the shared client for the API hosts and credentials set in {@link SDKConfiguration}
     */
    public static IAPIClient getApiClient() {
        return defaultClient;
    }

    public APIClient(IHostsController hostsController, CredentialStore credentials) {
        this.hostsController = hostsController;
        this.credentials = credentials;
    }

    @Override
    public Future<byte[]> performRequest(String productPath, RequestParams parameters) {
        final String url;
        try {
            url = getUrl(productPath, parameters);
        } catch (SignatureException e) {
            // A signing failure comes back as an already finished task, so get() throws an
            // ExecutionException wrapping the SignatureException, and no request is made or
            // tracked.
            FutureTask<byte[]> failed = new FutureTask<>(new Callable<byte[]>() {
                @Override
                public byte[] call() throws Exception {
                    throw e;
                }
            });
            failed.run();
            return failed;
        }
        FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                return fetch(url);
            }
        }) {
            @Override
            protected void done() {
                pending.remove(this);
            }
        };
        // Added before execute, so a task that finishes at once still finds itself in the set to
        // remove.
        pending.add(task);
        executor.execute(task);
        return task;
    }

    @Override
    public String getUrl(String productPath, RequestParams parameters) throws SignatureException {
        StringBuilder url = new StringBuilder(hostsController.get());
        String key = credentials.getKey();
        String secret = credentials.getSecret();
        if (key != null && !key.isEmpty()) {
            url.append(key).append('/');
        }
        // hosts end with '/', so a leading '/' in the path is dropped
        url.append(productPath.startsWith("/") ? productPath.substring(1) : productPath);

        String query = parameters == null ? "" : parameters.toQueryString();
        // The signature is added only when both key and secret are non-empty; e.g. key k, path
        // "/v1/x" and query "a=1" give {host}k/v1/x?a=1&ts=…&sig=….
        if (key != null && !key.isEmpty() && secret != null && !secret.isEmpty()) {
            query += (query.isEmpty() ? "" : "&") + sign(key, secret);
        }
        if (!query.isEmpty()) {
            url.append('?').append(query);
        }
        return url.toString();
    }

    @Override
    public void cancel() {
        synchronized (pending) {
            // Iterates over a copy because cancel(true) runs done(), which removes entries from
            // the set during the loop; the lock is reentrant, so that removal does not block.
            for (Future<byte[]> future : pending.toArray(new Future[0])) {
                future.cancel(true);
            }
            pending.clear();
        }
    }

    private static String sign(String key, String secret) throws SignatureException {
        // Unix seconds; e.g. key "k" at 1000 signs "k:1000" and returns "ts=1000&sig=" plus the
        // URL-safe, unwrapped Base64 of the 20-byte digest.
        long timestamp = System.currentTimeMillis() / 1000;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(String.format(Locale.US, "%s:%d", key, timestamp).getBytes("UTF-8"));
            String sig = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP);
            return String.format(Locale.US, "ts=%d&sig=%s", timestamp, sig);
        } catch (Exception e) {
            throw new SignatureException("Unable to sign the request", e);
        }
    }

    /**
     * @throws IOException for any answer but 200, and on connection failures
     */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        InputStream is = null;
        try {
            // Ten seconds for connecting and for each read wait; a timeout throws an IOException
            // out of the Future.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            int response = conn.getResponseCode();
            // Any other status, including other 2xx codes, fails the task with the code and URL in
            // the message.
            if (response != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format(Locale.US, "Connection error. Response code - %d url - %s", response, url));
            }
            is = conn.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int bytesRead;
            // Reads 16 KiB at a time until end of stream, holding the whole body in memory.
            while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                output.write(data, 0, bytesRead);
            }
            return output.toByteArray();
        } finally {
            // Runs on success and on every exception, releasing the stream and the connection.
            if (is != null) {
                is.close();
            }
            conn.disconnect();
        }
    }
}
