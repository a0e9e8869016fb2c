/*
 * Glide Target that keeps its Request in a RequestHolder passed to the constructor instead of in a
 * field of its own. The lifecycle and load callbacks are empty, so subclasses only need to supply
 * the remaining Target methods, such as the one that receives the loaded resource.
 */
package org.syroren.trgazimustafakemalataturk;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.Request;

public abstract class StatelessTarget<Z> implements Target<Z> {

    /**
     * setRequest and getRequest both go through this holder, so a null holder makes either call
     * throw NullPointerException.
     */
    private RequestHolder requestHolder;

    public StatelessTarget(RequestHolder requestHolder) {
        this.requestHolder = requestHolder;
    }

    @Override
    public void onStart() {
        // NOT IMPLEMENTED
    }

    @Override
    public void onStop() {
        // NOT IMPLEMENTED...
    }

    @Override
    public void onDestroy() {
        // NOT IMPLEMENTED...
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // NOT IMPLEMENTED...
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // NOT IMPLEMENTED...
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        // NOT IMPLEMENTED...
    }

    @Override
    public void setRequest(Request request) {
        requestHolder.setRequest(request);
    }

    @Override
    public Request getRequest() {
        return this.requestHolder.getRequest();
    }
}
