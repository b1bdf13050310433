package com.bradanor.velocityweather.Core;

import java.security.SignatureException;
import java.util.concurrent.Future;

public interface IAPIClient {

    /**
     * Performs a product request using a Future
     * @param productPath the rest(ish) path as it would appear in the API URL
     * @param parameters optional parameters that will be sent as variable, encoded parameters
     * @return {@link Future}
     */
    Future<byte[]> performRequest(String productPath, RequestParams parameters);

    /**
     * Constructs a URL that follows the same pattern used internally by the client to perform requests.
     * This function may be useful in the case one wants to perform the request "manually" elsewhere.
     * @param productPath the rest(ish) path as it would appear in the API URL
     * @param parameters optional parameters that will be sent as variable, encoded parameters
     * @return the URL of the request
     * @throws SignatureException if the client is unable to sign the URL
     */
    String getUrl(String productPath, RequestParams parameters) throws SignatureException;

    /**
     * Cancels an ongoing data-type request
     */
    void cancel();
}
