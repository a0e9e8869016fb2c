/*
 * Declares a string-keyed store of audio cache entries, where each key has a cache file name, path
 * and URI, a seek position, a CacheItem.Status and a cached flag. A nested listener type receives
 * a key together with its new status.
 */
package org.syroren.trgazimustafakemalataturk;

public interface AudioCache {

    CacheItem get(String key);

    boolean containsKey(String key);

    boolean isCached(String key);

    String getCacheFile(String key);

    void setCacheFile(String key, String cacheFile);

    String getCacheFilePath(String key);

    String getCacheFileUri(String key);

    String getCacheFolder();

    String getNearestFilePath(String cacheFileKey);

    void setStatus(String key, CacheItem.Status status);

    CacheItem.Status getStatus(String key);

    int getSeek(String key);

    void setSeek(String key, int seek);

    /**
     * Sets the seek position and the status for one key in a single call.
     */
    void setSeekAndStatus(String key, int seek, CacheItem.Status status);

    void setIsCached(String key, boolean isCached);

    void setOnStatusChangeListener(AudioCache.OnStatusChangeListener onStatusChangeListener);

    String getUniqueCacheFilename(String key);

    interface OnStatusChangeListener {
        /**
         * Receives the key whose status changed, along with the new status value.
         */
        void onStatusChange(String key, CacheItem.Status newStatus);
    }
}
