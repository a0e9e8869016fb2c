package org.syroren.trgazimustafakemalataturk;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track, as read by MediaMetadataTask or AssetMediaMetadataTask. A tag the track
 * lacks is an empty string.
 */
public class MediaMetadata {
    private final String mTitle;
    private final String mArtist;
    private final String mAlbum;
    private final String mYear;

    public MediaMetadata(String title, String artist, String album, String year) {
        mTitle = title;
        mArtist = artist;
        mAlbum = album;
        mYear = year;
    }

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    static MediaMetadata fromRetriever(MediaMetadataRetriever retriever) {
        return new MediaMetadata(extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                                 extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                 extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                 extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value.trim() : "";
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getYear() {
        return mYear;
    }
}
