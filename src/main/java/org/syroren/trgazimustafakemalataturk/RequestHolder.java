package org.syroren.trgazimustafakemalataturk;

import com.bumptech.glide.request.Request;

/**
 * The one request slot that every StatelessTarget loading into the same view shares, so that a new
 * load clears the one before it.
 */
public class RequestHolder {

    private Request mRequest;

    /**
     * Null empties the slot.
     */
    public void setRequest(Request request) {
        mRequest = request;
    }

    public Request getRequest() {
        return mRequest;
    }
}
