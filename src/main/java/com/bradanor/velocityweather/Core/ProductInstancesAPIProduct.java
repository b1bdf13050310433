/*
 * Fetches the available instances of a tiled product for a code and config, asking the server for
 * at most limit entries. request starts an InstancesThread, which blocks on the client's Future,
 * retries once after a socket timeout, and parses the body as a JSON array of ProductInstance
 * objects. The list is delivered with a center time string, which is null unless the response uses
 * the centered shape. A nonzero maxAge drops instances more than that many hours from now, and
 * interrupting the thread cancels every Future it recorded.
 */
package com.bradanor.velocityweather.Core;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bradanor.velocityweather.Core.Products.ProductInstance;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a request for product instances
 */
public class ProductInstancesAPIProduct extends APIProduct {

    final public String code;
    final public String config;
    final public int limit;
    /**
     * Age window in hours; 0 turns the age filter off.
     */
    final public int maxAge;

    /**
     * The path embeds code and config, and limit is sent as a query parameter, so limit 5 gives
     * limit=5.
     */
    public ProductInstancesAPIProduct(String code, String config, @IntRange(from = 1) int limit) {
        super(String.format("meta/tiles/product-instances/%s/%s.json", code, config),
                new RequestParams(new HashMap<String, String>(1) {{ put("limit", String.valueOf(limit)); }}));

        this.code = code;
        this.config = config;
        this.limit = limit;
        this.maxAge = 0; // NA for Age limit (default case)
    }

    /**
     * Sends the same request as the other constructor; the age window is applied only when the
     * response is parsed.
     */
    public ProductInstancesAPIProduct(String code, String config, @IntRange(from = 1) int limit, int maxAgeInHours) {
        super(String.format("meta/tiles/product-instances/%s/%s.json", code, config),
                new RequestParams(new HashMap<String, String>(1) {{ put("limit", String.valueOf(limit)); }}));
        this.code = code;
        this.config = config;
        this.limit = limit;

        this.maxAge = maxAgeInHours; // Age limit-type request
    }

    class InstancesThread extends Thread {

        private IAPIClient client;
        private Callback<Pair<List<ProductInstance>, String>> callback;
        /**
         * Each Future issued by fetchInstances goes here so interrupt can cancel it; the count
         * also shows whether a retry already happened.
         */
        List<Future> futures = new ArrayList<>(); // request trackers

        InstancesThread(String name, IAPIClient client, Callback<Pair<List<ProductInstance>, String>> callback) {
            super(name);
            this.client = client;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An InterruptedException ends the thread with no callback; any other failure,
                // such as a rethrown ExecutionException, reaches onError.
                dispatchInstances(fetchInstances(client), callback);
            } catch (InterruptedException e) {
                // I was already interrupted
            } catch (Exception e) {
                onError(callback, e);
            }
        }

        /**
         * Returns null when the body is empty or is not a JSON array. A socket timeout on the
         * first request retries it once, as in DataAPIProduct.
         */
        JSONArray fetchInstances(IAPIClient client) throws InterruptedException, ExecutionException {
            try {

                Future<byte []> pendingFuture = client.performRequest(ProductInstancesAPIProduct.this.path, ProductInstancesAPIProduct.this.parameters);
                futures.add(pendingFuture);
                byte[] bytes = pendingFuture.get();

                JSONArray instances = null;
                if (bytes != null) {
                    try {
                        // A body that is not a JSON array is only logged, leaving null, which
                        // dispatchInstances treats as an empty result.
                        instances = new JSONArray(new String(bytes));
                    } catch (JSONException e) {
                        Log.d("RequestTextProduct", e.getLocalizedMessage());
                    }
                }
                return instances;

            } catch (ExecutionException e) {
                // Only the first attempt is retried: the recursive call adds a second Future, so a
                // timeout there sees size 2 and is rethrown.
                if (e.getCause() instanceof SocketTimeoutException && futures.size() == 1) {
                    return fetchInstances(client);
                } else {
                    throw e;
                }
            }
        }

        /**
         * Handles two response shapes and, given a non-null callback, always calls back, with an
         * empty list and null center when rawInstances is null.
         */
        void dispatchInstances(JSONArray rawInstances, Callback callback) {

            List<ProductInstance> instances = new ArrayList<ProductInstance>();
            String centerUUID = null;

            if (rawInstances != null) {
                Date now = new Date();

                // Limit-by-age cases need to produce a subset of valid tiles according to a designated limit
                long maxAge = ProductInstancesAPIProduct.this.maxAge * 60L * 60 * 1000;

                // CASE 1 :
                // The first object holds a center time and an array of valid times
                JSONObject centeredInstanceObject = rawInstances.optJSONObject(0);
                // The centered shape is taken only when the first element is an object with
                // exactly three keys; an empty array or any other first element falls to the
                // plain-array case.
                if (centeredInstanceObject != null && centeredInstanceObject.length() == 3) {
                    // After filtering, the list is trimmed: with limit 3 and 6 kept times it keeps
                    // indices 2 to 4, dropping the last entry and the first two; with 2 times it
                    // keeps only index 0.
                    JSONArray validTimes = centeredInstanceObject.optJSONArray("valid_times");
                    // optString gives an empty string, not null, when time is missing.
                    centerUUID = centeredInstanceObject.optString("time");

                    // processing does not continue if no valid times are known
                    if (validTimes != null && validTimes.opt(0) != null) {

                        // Build the list of future instances based on what is returned, plus what is not too old
                        for (int index = 0; index < validTimes.length(); index++) {
                            String isoDate = validTimes.optString(index);
                            if (!TextUtils.isEmpty(isoDate)) {
                                ProductInstance instance = new ProductInstance(isoDate, isoDate);
                                // With maxAge 2 hours (7,200,000 ms), a time 3 hours ahead is
                                // dropped; of the rest, only times strictly after now are kept.
                                if (maxAge == 0 || Math.abs(now.getTime() - instance.date.getTime()) < maxAge) {
                                    if (instance.date.after(now)) {
                                        instances.add(instance);
                                    }
                                }
                            }
                        }

                        // Limit instance count to what's expected
                        instances = instances.subList((
                                limit > 0
                                        ? instances.size() - Math.min(limit + 1, instances.size())
                                        : 0), Math.max(0, instances.size() - 1));
                    }

                } else {

                    // CASE 2 :
                    // Just build the list of Instances from a simple array

                    for (int index = 0; index < rawInstances.length(); index++) {
                        JSONObject instanceObject = rawInstances.optJSONObject(index);
                        String time = instanceObject.optString("time", "");
                        String productDate = instanceObject.optString("created", "");
                        if (time != null && productDate != null) {
                            ProductInstance instance = new ProductInstance(time, productDate);
                            // Unlike the centered case, past instances within the age window are
                            // kept and no count trimming is applied.
                            if (maxAge == 0 || Math.abs(now.getTime() - instance.date.getTime()) < maxAge) {
                                instances.add(instance);
                            }
                        }
                    }
                }
            }

            if (callback != null) {
                onResponse(callback, new Pair<>(instances, centerUUID));
            }
        }

        @Override
        public void interrupt() {
            // Cancels the first request and any retry before the normal thread interrupt.
            for (Future future : futures) {
                future.cancel(true);
            }
            super.interrupt();
        }
    }

    /**
     * Throws IllegalArgumentException on a null callback; otherwise starts the fetch at once on a
     * thread named after the path and returns it for cancellation.
     */
    public Thread request(@NonNull IAPIClient client, @NonNull Callback<Pair<List<ProductInstance>, String>> callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }

        Thread thread = new InstancesThread(path, client, callback);
        thread.start();
        return thread;
    }

}
