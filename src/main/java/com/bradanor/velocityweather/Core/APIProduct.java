package com.bradanor.velocityweather.Core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.security.SignatureException;

/**
 * Acts as a base class for any API product.
 * An API product combines a 'path' and a 'parameter' set into an object that can be consumed by a client.
 * Executing a product with an API Client will result in a callback containing either data or error(s).
 *
 */
public abstract class APIProduct {

    /**
     * The request path of the product
     */
    public final String path;

    /**
     * All descendants can have parameters to add to their requests
     */
    public final RequestParams parameters;

    /**
     * A generic callback interface.
     * This centralizes the success/failure case for an incoming product request
     * (a "data" product request will invoke the interface with a byte[] generic parameter)
     */
    public interface Callback<T> {

        /**
         * Sent when a product request succeeds.
         * @param value response from the product request
         */
        void onResponse(T value);

        /**
         * Sent when a product request fails.
         * @param throwable the error
         */
        void onError(Throwable throwable);
    }

    /**
     * A callback type that is invoked on the main thread
     */
    public interface UIThreadCallback<T> extends Callback<T> {}

    /**
     * Runs the success callback directly on the calling thread, unless the callback is a
     * UIThreadCallback, in which case the call is posted to the main looper and runs later.
     */
    protected static <T> void onResponse(final Callback<T> callback, final T value) {
        if (callback instanceof UIThreadCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(value);
                }
            });
        } else {
            callback.onResponse(value);
        }
    }

    /**
     * Error counterpart of onResponse, with the same thread rule: UIThreadCallback instances are
     * posted to the main looper and all others are invoked inline.
     */
    protected static void onError(final Callback callback, final Throwable throwable) {
        if (callback instanceof UIThreadCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(throwable);
                }
            });
        } else {
            callback.onError(throwable);
        }
    }

    /**
     * Use this method to build a URL (for manual requests)
     * @param client the client that will make the request
     * @return a URL String that includes parameters in the proper format (signed authentication, optionally)
     * @throws SignatureException if the client cannot build the signed URL
     */
    public String getUrl(@NonNull IAPIClient client) throws SignatureException {
        return client.getUrl(path, parameters);
    }

    /**
     * A null params value becomes an empty RequestParams, so parameters is never null for
     * subclasses and clients.
     */
    public APIProduct(String path, RequestParams params) {
        this.path = path;
        this.parameters = params == null ? new RequestParams() : params;
    }

}
