package org.syroren.trgazimustafakemalataturk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: the file name in the cache folder, the stored seek position
 * (-1 for none), the status and whether the file has been downloaded.
 */
public class CacheItem implements Parcelable {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY_ITEM = new CacheItem();

    private String mCacheFile = "";
    private int mSeek = -1;
    private Status mStatus = Status.NONE;
    private boolean mIsCached;

    public CacheItem() {
    }

    protected CacheItem(Parcel in) {
        mCacheFile = in.readString();
        mSeek = in.readInt();
        mStatus = Status.valueOf(in.readString());
        mIsCached = in.readInt() != 0;
    }

    /**
     * The shared item for unknown keys. It is never put in a cache, so it is never changed.
     */
    public static CacheItem emptyItem() {
        return EMPTY_ITEM;
    }

    public String getCacheFile() {
        return mCacheFile;
    }

    void setCacheFile(String cacheFile) {
        mCacheFile = cacheFile;
    }

    public int getSeek() {
        return mSeek;
    }

    void setSeek(int seek) {
        mSeek = seek;
    }

    public Status getStatus() {
        return mStatus;
    }

    void setStatus(Status status) {
        mStatus = status;
    }

    public boolean isCached() {
        return mIsCached;
    }

    void setIsCached(boolean isCached) {
        mIsCached = isCached;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCacheFile);
        dest.writeInt(mSeek);
        dest.writeString(mStatus.name());
        dest.writeInt(mIsCached ? 1 : 0);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
