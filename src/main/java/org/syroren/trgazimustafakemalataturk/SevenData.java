package org.syroren.trgazimustafakemalataturk;

/**
 * The status line of a Shoutcast server's 7.html page:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 * emptyItem() is one shared instance, which callers recognise by reference.
 */
public class SevenData {
    private static final SevenData EMPTY_ITEM = new SevenData(0, 0, 0, 0, 0, 0, "");

    private final int    mCurrentListeners;
    private final int    mStreamStatus;
    private final int    mPeakListeners;
    private final int    mMaxListeners;
    private final int    mUniqueListeners;
    private final int    mBitrate;
    private final String mSongTitle;

    public SevenData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        mCurrentListeners = currentListeners;
        mStreamStatus = streamStatus;
        mPeakListeners = peakListeners;
        mMaxListeners = maxListeners;
        mUniqueListeners = uniqueListeners;
        mBitrate = bitrate;
        mSongTitle = songTitle;
    }

    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Parses a 7.html page, e.g. "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".
     * The title is the rest of the line, so it may hold commas. Returns null when the page is not
     * in this form.
     */
    static SevenData fromHtml(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;

        try {
            return new SevenData(Integer.parseInt(fields[0].trim()),
                                 Integer.parseInt(fields[1].trim()),
                                 Integer.parseInt(fields[2].trim()),
                                 Integer.parseInt(fields[3].trim()),
                                 Integer.parseInt(fields[4].trim()),
                                 Integer.parseInt(fields[5].trim()),
                                 fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getCurrentListeners() {
        return mCurrentListeners;
    }

    /** 0 when the source is offline, anything else when it is online. */
    public int getStreamStatus() {
        return mStreamStatus;
    }

    public int getPeakListeners() {
        return mPeakListeners;
    }

    public int getMaxListeners() {
        return mMaxListeners;
    }

    public int getUniqueListeners() {
        return mUniqueListeners;
    }

    public int getBitrate() {
        return mBitrate;
    }

    /** Never null; empty when the server sends no title. */
    public String getSongTitle() {
        return mSongTitle;
    }
}
