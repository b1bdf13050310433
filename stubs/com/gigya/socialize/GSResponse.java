// Stand-in for the Gigya socialize SDK's GSResponse (not served): an error code and the answer's data.
package com.gigya.socialize;

public class GSResponse {
    private final int errorCode;
    private final GSObject data;

    public GSResponse(int errorCode, GSObject data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public GSObject getData() {
        return data;
    }
}
