package org.syroren.trgazimustafakemalataturk;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The AudioCache kept as a map from key (the remote URI) to CacheItem. Setters create the entry
 * for an unknown key; getters answer an unknown key with empty values. The map is read from
 * worker threads, so every access is synchronized. The status listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    private static final String TAG = "AudioCacheMap";

    public static final AudioCacheMap EMPTY_ITEM = new AudioCacheMap();

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    private static final String CACHE_FOLDER = "Android/data/org.syroren.trgazimustafakemalataturk/files/AudioCache";

    private final Map<String, CacheItem> mMap;
    private AudioCache.OnStatusChangeListener mOnStatusChangeListener;

    public AudioCacheMap() {
        mMap = new HashMap<String, CacheItem>();
    }

    private AudioCacheMap(Map<String, CacheItem> map) {
        mMap = map;
    }

    private synchronized CacheItem getOrCreate(String key) {
        CacheItem item = mMap.get(key);

        if (item == null) {
            item = new CacheItem();
            mMap.put(key, item);
        }

        return item;
    }

    @Override
    public synchronized CacheItem get(String key) {
        CacheItem item = mMap.get(key);
        return (item != null) ? item : CacheItem.emptyItem();
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        return get(key).isCached();
    }

    @Override
    public String getCacheFile(String key) {
        return get(key).getCacheFile();
    }

    @Override
    public void setCacheFile(String key, String cacheFile) {
        getOrCreate(key).setCacheFile(cacheFile);
    }

    /**
     * An empty string when no file has been recorded for the key.
     */
    @Override
    public String getCacheFilePath(String key) {
        String cacheFile = getCacheFile(key);
        return (cacheFile != null && cacheFile.length() > 0) ? getCacheFolder() + "/" + cacheFile : "";
    }

    @Override
    public String getCacheFileUri(String key) {
        String path = getCacheFilePath(key);
        return (path.length() > 0) ? Uri.fromFile(new File(path)).toString() : "";
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * The cached file when it is there, otherwise the key itself, so the remote source is used.
     */
    @Override
    public String getNearestFilePath(String cacheFileKey) {
        if (isCached(cacheFileKey)) {
            String path = getCacheFilePath(cacheFileKey);

            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }

        return cacheFileKey;
    }

    /**
     * The listener hears only real changes.
     */
    @Override
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        AudioCache.OnStatusChangeListener listener;

        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.getStatus() != status;
            item.setStatus(status);
            listener = mOnStatusChangeListener;
        }

        // Called outside the lock, since the listener sends broadcasts.
        if (changed && listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return get(key).getStatus();
    }

    @Override
    public int getSeek(String key) {
        return get(key).getSeek();
    }

    @Override
    public void setSeek(String key, int seek) {
        getOrCreate(key).setSeek(seek);
    }

    @Override
    public void setSeekAndStatus(String key, int seek, CacheItem.Status status) {
        setSeek(key, seek);
        setStatus(key, status);
    }

    @Override
    public void setIsCached(String key, boolean isCached) {
        getOrCreate(key).setIsCached(isCached);
    }

    @Override
    public synchronized void setOnStatusChangeListener(AudioCache.OnStatusChangeListener onStatusChangeListener) {
        mOnStatusChangeListener = onStatusChangeListener;
    }

    /**
     * The last path segment of the key, made safe for a file name, with a number added before the
     * extension while that name is taken by a file in the cache folder or by another entry.
     */
    @Override
    public synchronized String getUniqueCacheFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();

        if (name == null || name.length() == 0) {
            name = "audio";
        }

        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File folder = new File(getCacheFolder());
        String candidate = name;

        for (int i = 1; new File(folder, candidate).exists() || isCacheFileOfOtherKey(candidate, key); ++i) {
            candidate = base + "_" + i + extension;
        }

        return candidate;
    }

    private boolean isCacheFileOfOtherKey(String cacheFile, String key) {
        for (Map.Entry<String, CacheItem> entry : mMap.entrySet()) {
            if (cacheFile.equals(entry.getValue().getCacheFile()) && !key.equals(entry.getKey())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        MapUtils.writeSizedMap(mMap, dest);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(MapUtils.readSizedMap(in, CacheItem.class));
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
