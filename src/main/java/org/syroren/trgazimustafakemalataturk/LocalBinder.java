package org.syroren.trgazimustafakemalataturk;

import android.os.Binder;

/**
 * Binder for in-process clients: it hands out the service object itself.
 */
public class LocalBinder<S> extends Binder {

    private final S mService;

    public LocalBinder(S service) {
        mService = service;
    }

    public S getService() {
        return mService;
    }
}
