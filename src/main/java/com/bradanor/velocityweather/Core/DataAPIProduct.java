package com.bradanor.velocityweather.Core;

import android.support.annotation.NonNull;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Allows an APIProduct to differentiate between a "data" and a "text" (JSONObject) product request
 */
public abstract class DataAPIProduct extends APIProduct {

    /**
     * Represents a request ongoing for a "data" product.
     * The Thread keeps the Future of the actual request so that interrupting the Thread also cancels the request.
     */
    class RequestThread extends Thread {

        private IAPIClient client;

        private Callback<byte[]> callback;

        RequestThread(String name, IAPIClient client, Callback<byte[]> callback) {
            super(name);
            this.client = client;
            this.callback = callback;
        }

        /**
         * so that it could be cancelled
         */
        private Future<byte[]> pendingFuture;

        @Override
        public void run() {
            super.run();
            try {
                // Delivery follows the callback's thread rule, so UIThreadCallback instances
                // receive their results on the main thread.
                onResponse(callback, requestBytes(client));
            } catch (InterruptedException e) {
                // I was already interrupted
            } catch (Exception e) {
                onError(callback, e);
            }
        }

        /**
         * A SocketTimeoutException cause triggers one fresh request; a further timeout on that
         * request propagates like other failures.
         */
        byte[] requestBytes(IAPIClient client) throws InterruptedException, ExecutionException {
            try {
                pendingFuture = client.performRequest(DataAPIProduct.this.path, DataAPIProduct.this.parameters);
                return pendingFuture.get();
                // NOTE: a socket timeout leads to the request being attempted again
            } catch (ExecutionException e) {
                if (e.getCause() instanceof SocketTimeoutException) {
                    pendingFuture = client.performRequest(DataAPIProduct.this.path, DataAPIProduct.this.parameters);
                    return pendingFuture.get();
                } else {
                    throw e;
                }
            }
        }

        @Override
        public void interrupt() {
            // pendingFuture is set on the request thread without synchronization, so an interrupt
            // that arrives before it is assigned cannot cancel it.
            if (pendingFuture != null) {
                // best effort in case the Future is known
                pendingFuture.cancel(true);
            }
            super.interrupt();
        }
    }

    /**
     * Starts a "data" product request through the client
     * @param client the client to use to perform the request
     * @return a {@link Future} that promises a byte[] or throwable
     */
    public Future<byte[]> request(@NonNull IAPIClient client) {
        // Returns the client's Future directly, with no retry and no callback.
        return client.performRequest(path, parameters);
    }

    /**
     * Prepares and then runs a "data" product request on its own thread
     * @param client the client to use to perform the request
     * @param callback the callback to use to communicate the status of a successful or failed response
     * @return a {@link Thread} to capture the ongoing request
     * @throws IllegalArgumentException if the callback is null
     */
    public Thread request(@NonNull IAPIClient client, @NonNull Callback<byte[]> callback) throws IllegalArgumentException {

        if (callback == null) {
            throw new IllegalArgumentException("callback == null");
        }

        // The thread is named after the product path, which makes it easier to identify while
        // debugging.
        RequestThread thread = new RequestThread(path, client, callback);
        thread.start();
        return thread;
    }

    /**
     * Creates a data-type request on an API product
     * @param path an API product's path
     * @param params an API product's parameters
     */
    public DataAPIProduct(String path, RequestParams params) {
        super(path, params);
    }

}
