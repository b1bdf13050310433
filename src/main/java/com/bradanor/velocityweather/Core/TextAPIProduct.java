package com.bradanor.velocityweather.Core;

import android.support.annotation.NonNull;

import com.bradanor.velocityweather.Utilities.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextAPIProduct extends APIProduct {

    class PagesThread extends Thread {

        private IAPIClient client;
        private Callback<JSONObject> callback;
        List<Future> futures = Collections.synchronizedList(new ArrayList<Future>()); // request trackers

        PagesThread(String name, IAPIClient client, Callback<JSONObject> callback) {
            super(name);
            this.client = client;
            this.callback = callback;
        }

        @Override
        public void run() {
            super.run();

            //
            // Request the first page
            // If there are no additional pages, the response is sent through the callback
            //
            JSONObject json = fetchPage(client, 0, null);

            // A null first page is reported as an error without a message.
            if (json != null) {

                //
                // Now determine if there would be any additional requests
                // If so, the multi-page request
                //
                JSONObject meta = JsonHelper.recursiveObjectForKey(json, "meta");

                int pages = 0;
                if (meta != null) {
                    pages = meta.optInt("pages");
                }

                String from = null;
                if (meta != null) {
                    from = meta.optString("from", null);
                }

                if (pages > 1) {

                    //
                    // Determine the product key
                    //
                    final String rootKey = json.keys().next();
                    final List<JSONObject> responses = Collections.synchronizedList(new ArrayList<JSONObject>());
                    responses.add(json);

                    //
                    // Create fetch iteration requests that will eventually hit "0" ("1" was the original single page response)
                    //
                    final AtomicInteger remaining = new AtomicInteger(pages - 1);
                    final String finalFrom = from;
                    // Each extra page is fetched on its own untracked thread, so interrupting
                    // PagesThread cancels those requests through futures but not the threads
                    // themselves.
                    for (int index = 2; index < pages + 1; index++) {
                        final int page = index;
                        new Thread() {
                            @Override
                            public void run() {
                                JSONObject json = fetchPage(client, page, finalFrom);
                                // A failed page adds null, and the request is then reported as an error.
                                responses.add(json);
                                if (remaining.decrementAndGet() <= 0) {
                                    if (responses.contains(null)) {
                                        onError(callback, new Exception());
                                        return;
                                    }
                                    JSONObject merged = mergePages(responses, rootKey);
                                    onResponse(callback, merged);
                                }
                            }
                        }.start();
                    }

                } else {
                    onResponse(callback, json);
                }

            } else {
                onError(callback, new Exception());
            }
        }

        /**
         * Page 0 is sent without a page parameter. Any failure returns null and is only printed.
         */
        JSONObject fetchPage(IAPIClient client, int page, String from){
            // Copies the product parameters, so page and from never leak into the shared
            // parameters.
            RequestParams pagedParams = new RequestParams(TextAPIProduct.this.parameters);
            if (page > 0) {
                pagedParams.put("page", Integer.toString(page));
            }

            if (from != null) {
                pagedParams.put("from", from);
            }

            try {
                Future<byte []> pendingFuture = client.performRequest(TextAPIProduct.this.path, pagedParams);
                futures.add(pendingFuture);
                byte[] bytes = pendingFuture.get();
                if (bytes != null) {
                    String output = new String(bytes);
                    return new JSONObject(output);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Do nothing, response == null
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Concatenates each page's keyName.data array in list order, which is completion order
         * rather than page number.
         */
        JSONObject mergePages(List<JSONObject> pages, String keyName) {
            JSONObject mergedObject = new JSONObject();

            // an initialized object even if no pages are added at this point otherwise
            try {
                mergedObject.put(keyName, new JSONObject());
            } catch (JSONException ignorable) {
                // known to be impossible since a JSONObject will always be there, already
            }

            JSONArray data = new JSONArray();
            for (JSONObject page : pages) {
                try {
                    JSONArray records = page.getJSONObject(keyName).getJSONArray("data");

                    // Add every page's individual fields into the result
                    for (int index = 0; index < records.length(); index++) {
                        data.put(records.get(index));
                    }
                } catch (Exception e) {

                }
            }

            try {

                // "as close as possible" to the def that would have been received otherwise
                // (if the result had had just one page)
                mergedObject.getJSONObject(keyName).put("data", data);

            } catch (JSONException e) {
                // This case is very unlikely
                e.printStackTrace();
            }

            return mergedObject;
        }

        @Override
        public void interrupt() {
            synchronized (futures) {
                for (Future future : futures) {
                    future.cancel(true);
                }
            }
            super.interrupt();
        }
    }

    /**
     * Executes the request for text data, using a designated client
     * @param client the client which will be performing the request
     * @throws IllegalArgumentException if the callback is null
     */
    public Thread request(@NonNull IAPIClient client, @NonNull Callback<JSONObject> callback) throws IllegalArgumentException {

        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }

        Thread thread = new PagesThread(path, client, callback);
        thread.start();
        return thread;
    }

    public TextAPIProduct(String path, RequestParams params) {
        super(path, params);
    }
}
