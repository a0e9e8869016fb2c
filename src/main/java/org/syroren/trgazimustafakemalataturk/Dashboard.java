package org.syroren.trgazimustafakemalataturk;

/**
 * Marks the launcher activity that lists the app's screens.
 */
public interface Dashboard {

}
