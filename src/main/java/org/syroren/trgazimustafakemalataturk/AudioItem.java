/*
 * Immutable description of one playlist track: a file, a title, a description, a track type and
 * artist, album and date tags. Every construction path replaces null strings with empty ones and a
 * null type with ASSET, so the getters never return null. Items round-trip through JSON, keyed by
 * the type's lowercase name, and through a Parcel, which stores the enum constant name.
 * hasSameFileAs compares files only, while equals compares all seven fields.
 */
package org.syroren.trgazimustafakemalataturk;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. An asset's file is a name relative to the playlist folder; any other
 * type holds a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the R.array.*_track_types arrays, by their resource names.
     */
    public enum TrackType {
        ASSET("asset"),
        URL("url"),
        SHOUTCAST("shoutcast"),
        PLAYLIST("playlist");

        /**
         * The name written to JSON; fromName matches it without regard to case.
         */
        private final String mName;

        TrackType(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        public boolean isAsset() {
            return this == ASSET;
        }

        /**
         * Remote data: a stream URL or a Shoutcast stream.
         */
        public boolean isStreaming() {
            return this == URL || this == SHOUTCAST;
        }

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        /**
         * A remote M3U or PLS playlist that the playlist manager expands into its entries.
         */
        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * An unknown or missing name counts as an asset.
         */
        public static TrackType fromName(String name) {
            // Example: "Shoutcast" matches SHOUTCAST; "m3u" or null matches no constant and falls
            // through to ASSET.
            for (TrackType type : values()) {
                if (type.mName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * One shared instance; its empty file makes hasSameFileAs false against any item.
     */
    private static final AudioItem EMPTY_ITEM = new AudioItem("", "", "", TrackType.ASSET);

    private final String mFile;
    private final String mTitle;
    private final String mDescription;
    private final TrackType mTrackType;
    private final String mArtist;
    private final String mAlbum;
    private final String mDate;

    public AudioItem(String file, String title, String description, TrackType trackType) {
        this(file, title, description, trackType, "", "", "");
    }

    public AudioItem(String file, String title, String description, TrackType trackType, String artist, String album, String date) {
        mFile = (file != null) ? file : "";
        mTitle = (title != null) ? title : "";
        mDescription = (description != null) ? description : "";
        mTrackType = (trackType != null) ? trackType : TrackType.ASSET;
        mArtist = (artist != null) ? artist : "";
        mAlbum = (album != null) ? album : "";
        mDate = (date != null) ? date : "";
    }

    /**
     * A non-null item that matches no track.
     */
    public static AudioItem emptyItem() {
        return EMPTY_ITEM;
    }

    public String getFile() {
        return mFile;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getDate() {
        return mDate;
    }

    public TrackType getTrackType() {
        return mTrackType;
    }

    public boolean isAsset() {
        return mTrackType.isAsset();
    }

    public boolean isStreaming() {
        return mTrackType.isStreaming();
    }

    public boolean isShoutcast() {
        return mTrackType.isShoutcast();
    }

    public boolean isExpandable() {
        return mTrackType.isExpandable();
    }

    /**
     * An empty file name matches nothing, so the empty item is never the same as a track.
     */
    public boolean hasSameFileAs(AudioItem other) {
        return other != null && mFile.length() > 0 && mFile.equals(other.mFile);
    }

    /**
     * Tolerates null on both sides: a null first item gives false, and hasSameFileAs handles a
     * null second one.
     */
    public static boolean haveSameFile(AudioItem a, AudioItem b) {
        return a != null && a.hasSameFileAs(b);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("file", mFile);
        json.put("title", mTitle);
        json.put("description", mDescription);
        json.put("trackType", mTrackType.getName());
        json.put("artist", mArtist);
        json.put("album", mAlbum);
        json.put("date", mDate);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // Only "file" is required, since getString throws JSONException when it is absent. The
        // other keys fall back to optString's empty string, and an empty trackType becomes ASSET.
        return new AudioItem(json.getString("file"), json.optString("title"), json.optString("description"),
                TrackType.fromName(json.optString("trackType")), json.optString("artist"), json.optString("album"),
                json.optString("date"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return mFile.equals(other.mFile) && mTitle.equals(other.mTitle) && mDescription.equals(other.mDescription)
                && mTrackType == other.mTrackType && mArtist.equals(other.mArtist) && mAlbum.equals(other.mAlbum)
                && mDate.equals(other.mDate);
    }

    @Override
    public int hashCode() {
        // Uses only file and title, a subset of the fields equals compares, so equal items hash
        // alike.
        return mFile.hashCode() * 31 + mTitle.hashCode();
    }

    @Override
    public String toString() {
        return mTrackType.getName() + ":" + mFile + " (" + mTitle + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        // Writes the constant name (e.g. SHOUTCAST), not the JSON name, because the creator reads
        // it back with valueOf.
        dest.writeString(mTrackType.name());
        dest.writeString(mArtist);
        dest.writeString(mAlbum);
        dest.writeString(mDate);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so these reads follow the order of
            // writeToParcel exactly; reordering either side would shift every field.
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
