package com.calvabex.iap;

/**
 * Outcome of a billing operation: the billing response code (0 = success) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The response code is appended to the message here; toString adds only a prefix.
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        // Only 0 is success; every other code, -1002 included, is a failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
