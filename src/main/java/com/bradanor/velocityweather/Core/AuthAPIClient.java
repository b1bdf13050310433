package com.bradanor.velocityweather.Core;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Performs API Authentication
 */
public class AuthAPIClient {

    /**
     * Receives the resolved key and secret (first and second) or the failure, always on the
     * executor thread and never on the main thread.
     */
    public interface Callback {
        void onResponse(Pair<String, String> keyAndSecret);
        void onError(Throwable throwable);
    }

    public static String authHost = "https://secure.forecast-host.example/v1/";

    private final ExecutorService executor;

    /**
     * Exchanges an ApiKey and ApiSecret pair for resolved API credentials
     * The credentials will be conveyed to the designated callback.
     * @param keyCode the key code
     * @param keySecret the API secret code
     * @param callback where to send the resolved credentials
     * @return a task that can be used to cancel the request at any point
     */
    public Future requestAuth(final String keyCode, final String keySecret, final Callback callback) {
        // Any Throwable, including Errors, is routed to onError, so the callback always receives
        // exactly one of the two calls unless the task is cancelled first.
        return executor.submit(new Runnable() {
            public void run() {
                try {
                    callback.onResponse(fetchKeyAndSecret(keyCode, keySecret));
                } catch (Throwable throwable) {
                    callback.onError(throwable);
                }
            }
        });
    }

    /**
     * Fetches the API Key info from the designated endpoint
     * @param keyCode the key code
     * @param keySecret the API secret code
     * @return a Pair object that has the unlocked API key at [0] and the Secret at [1]
     * @throws Throwable in the case of failure
     */
    private Pair<String, String> fetchKeyAndSecret(String keyCode, String keySecret) throws Throwable {

        // Stays null only on the success path, which returns early; every other path sets it
        // before the final throw.
        Throwable errors = null;
        URL url;
        HttpURLConnection conn;
        InputStream is = null;
        try {
            // The keyCode is inserted into the URL path as given, without encoding.
            url = new URL(String.format("%s%s/sharedkey", authHost, keyCode));
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            // Failure to build or open the connection is rethrown at once, before the cleanup
            // block, because there is no connection yet.
            throw e;
        }
        try {
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            conn.setReadTimeout(10 * 1000); /* milliseconds */
            conn.setConnectTimeout(10 * 1000); /* milliseconds */

            // JSONObject.quote escapes the secret, so quotes or backslashes in it keep the body
            // valid JSON.
            byte[] postData = String.format("{\"open_shared_key_secret\":%s}", JSONObject.quote(keySecret)).getBytes();

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
            conn.setDoOutput(true);

            // The body is written before connect() and getResponseCode(); writing the output
            // stream already opens the connection.
            conn.getOutputStream().write(postData);

            // Start the query
            conn.connect();

            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The response is read in 16 KB chunks until end of stream, so the body can be any
                // size memory allows.
                byte[] data = new byte[16384];
                int bytesRead;
                while ((bytesRead = is.read(data, 0, data.length)) != -1) {
                    output.write(data, 0, bytesRead);
                }
                output.flush();
                final JSONObject json = new JSONObject(new String(output.toByteArray()));
                final String key = json.getString("key");
                final String secret = json.getString("secret");
                // getString throws on a missing key, so that case reaches the catch below rather
                // than this else branch.
                if (key != null && secret != null) {
                    return new Pair<>(key, secret);
                } else {
                    errors = new Throwable("Invalid key and secret");
                    Log.e("AuthAPIClient auth", errors.getMessage());
                }

            } else {
                errors = new Throwable(String.format("Connection error. Response code - %d", response));
                Log.e("AuthAPIClient auth", errors.getMessage());
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Log.e("AuthAPIClient auth", "OutOfMemoryError: " + e.toString() + " url - " + url);
            errors = e;
        } catch (Error | Exception e) {
            e.printStackTrace();
            Log.e("AuthAPIClient auth", "Exception: " + e.toString() + " url - " + url);
            errors = e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached on every non-success path, so a non-200 code, bad JSON or an I/O error all
        // surface as the thrown Throwable.
        throw errors;
    }

    public AuthAPIClient() {
        // A single thread means concurrent requestAuth calls run one after another in submission
        // order.
        executor = Executors.newSingleThreadExecutor();
    }
}
