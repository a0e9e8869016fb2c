package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track, the play order and the modes. The playlist
 * id is the asset folder; together with the activity class name it makes the ids compared by
 * hasSameIds.
 */
public class Playlist {

    static final String TAG = "Playlist";

    /**
     * AUTOMATIC moves on to the next track when one ends; MANUAL stops after each item.
     */
    public enum PlaybackMode {
        AUTOMATIC,
        MANUAL
    }

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC is the end of a track, MANUAL a user's skip: only AUTOMATIC honours ONE_TRACK and
     * stops at the end of the list unless repeating all tracks.
     */
    public enum AdvanceType {
        AUTOMATIC,
        MANUAL
    }

    private String mFolder = "";
    private String mActivityClassName = "";
    private final List<AudioItem> mItems = new ArrayList<>();
    /** Play order for SHUFFLE: a permutation of the track indices. */
    private final List<Integer> mSequence = new ArrayList<>();
    private int mCurrentTrack = -1;
    private PlaybackMode mPlaybackMode = PlaybackMode.AUTOMATIC;
    private PlaylistMode mPlaylistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode mRepeatMode = RepeatMode.OFF;
    private AudioService.State mPlayerState = AudioService.State.Stopped;

    public static class Builder {

        private final Playlist mPlaylist = new Playlist();
        private boolean mItemsValid = true;

        public Builder(Context context) {
        }

        public Builder setFolder(String folder) {
            mPlaylist.mFolder = (folder != null) ? folder : "";
            return this;
        }

        /**
         * The four arrays are parallel; arrays of different lengths make build() return null.
         */
        public Builder setItems(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            List<AudioItem> items = readItems(context, filesResId, titlesResId, descriptionsResId, typesResId);
            mItemsValid = (items != null);
            if (items != null) {
                mPlaylist.mItems.addAll(items);
            }
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            mPlaylist.mPlaybackMode = playbackMode;
            return this;
        }

        public Builder setPlaylistMode(PlaylistMode playlistMode) {
            mPlaylist.mPlaylistMode = playlistMode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode repeatMode) {
            mPlaylist.mRepeatMode = repeatMode;
            return this;
        }

        public Builder setActivityClassName(String activityClassName) {
            mPlaylist.mActivityClassName = (activityClassName != null) ? activityClassName : "";
            return this;
        }

        public Playlist build() {
            if (!mItemsValid) {
                return null;
            }
            mPlaylist.resetSequence();
            return mPlaylist;
        }
    }

    /**
     * Reads the parallel track arrays into items, or gives null when their lengths differ.
     */
    static List<AudioItem> readItems(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] types = resources.getStringArray(typesResId);

        if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
            Log.e(TAG, "Track arrays differ in length");
            return null;
        }

        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
        }
        return items;
    }

    /**
     * True if any entry is a remote playlist that needs expanding.
     */
    public static boolean arrayContainsExpandableItems(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);

        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static void logOutGuts(Playlist fromFile, Playlist fromService) {
        Log.d(TAG, "From file: " + fromFile);
        Log.d(TAG, "From service: " + fromService);
    }

    /**
     * Replaces the items, as after an expansion. The current track is cleared and the play order
     * rebuilt.
     */
    void setItems(List<AudioItem> items) {
        mItems.clear();
        mItems.addAll(items);
        mCurrentTrack = -1;
        resetSequence();
    }

    private void resetSequence() {
        mSequence.clear();
        for (int i = 0; i < mItems.size(); i++) {
            mSequence.add(i);
        }
        if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            Collections.shuffle(mSequence);
        }
    }

    public int size() {
        return mItems.size();
    }

    public AudioItem getItem(int index) {
        return isValidTrack(index) ? mItems.get(index) : null;
    }

    public String getFile(int index) {
        return isValidTrack(index) ? mItems.get(index).getFile() : null;
    }

    public String getFolder() {
        return mFolder;
    }

    public String getActivityClassName() {
        return mActivityClassName;
    }

    public boolean isValidTrack(int index) {
        return index >= 0 && index < mItems.size();
    }

    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    public void setCurrentTrack(int index) {
        mCurrentTrack = index;
    }

    public boolean isCurrentTrack(int index) {
        return index != -1 && index == mCurrentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(mCurrentTrack);
    }

    public int find(AudioItem item) {
        return mItems.indexOf(item);
    }

    public int findByFile(String file) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getFile().equals(file)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of a track in the play order, -1 if none. */
    private int positionOf(int track) {
        if (!isValidTrack(track)) {
            return -1;
        }
        return (mPlaylistMode == PlaylistMode.SHUFFLE) ? mSequence.indexOf(track) : track;
    }

    private int trackAt(int position) {
        return (mPlaylistMode == PlaylistMode.SHUFFLE) ? mSequence.get(position) : position;
    }

    /**
     * Moves the current track to the next one in play order and says whether there is one to
     * play. A manual advance wraps around; an automatic one repeats the current track in
     * ONE_TRACK, wraps only in ALL_TRACKS, and never moves in MANUAL playback mode.
     */
    public boolean advanceToNextTrack(AdvanceType advanceType) {
        int size = mItems.size();
        if (size == 0) {
            return false;
        }

        if (advanceType == AdvanceType.AUTOMATIC) {
            if (mPlaybackMode == PlaybackMode.MANUAL) {
                return false;
            }
            if (mRepeatMode == RepeatMode.ONE_TRACK && isValidTrack(mCurrentTrack)) {
                return true;
            }
        }

        int position = positionOf(mCurrentTrack) + 1;
        if (position >= size) {
            if (advanceType == AdvanceType.AUTOMATIC && mRepeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        mCurrentTrack = trackAt(position);
        return true;
    }

    /**
     * Moves the current track to the previous one in play order, wrapping to the last; with no
     * current track it also goes to the last.
     */
    public void goToPreviousTrack() {
        int size = mItems.size();
        if (size > 0) {
            int position = positionOf(mCurrentTrack) - 1;
            if (position < 0) {
                position = size - 1;
            }
            mCurrentTrack = trackAt(position);
        }
    }

    public void shuffleSequence() {
        mSequence.clear();
        for (int i = 0; i < mItems.size(); i++) {
            mSequence.add(i);
        }
        Collections.shuffle(mSequence);
    }

    /**
     * Takes over another playlist's play order. False when the sizes differ.
     */
    public boolean copySequence(Playlist other) {
        if (other == null || other.mSequence.size() != mItems.size()) {
            return false;
        }
        if (other != this) {
            mSequence.clear();
            mSequence.addAll(other.mSequence);
        }
        return true;
    }

    public boolean hasSamePlaylistId(Playlist other) {
        return other != null && mFolder.equals(other.mFolder);
    }

    public boolean hasSameIds(Playlist other) {
        return hasSamePlaylistId(other) && mActivityClassName.equals(other.mActivityClassName);
    }

    public boolean equalsIgnorePlayerState(Playlist other) {
        return other != null && hasSameIds(other) && mItems.equals(other.mItems) && mSequence.equals(other.mSequence)
                && mCurrentTrack == other.mCurrentTrack && mPlaybackMode == other.mPlaybackMode
                && mPlaylistMode == other.mPlaylistMode && mRepeatMode == other.mRepeatMode;
    }

    public PlaybackMode getPlaybackMode() {
        return mPlaybackMode;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    public PlaylistMode getPlaylistMode() {
        return mPlaylistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        mPlaylistMode = playlistMode;
    }

    public AudioService.State getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(AudioService.State playerState) {
        mPlayerState = playerState;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("folder", mFolder);
        json.put("activityClassName", mActivityClassName);
        json.put("currentTrack", mCurrentTrack);
        json.put("playbackMode", mPlaybackMode.name());
        json.put("playlistMode", mPlaylistMode.name());
        json.put("repeatMode", mRepeatMode.name());
        json.put("playerState", mPlayerState.name());

        JSONArray items = new JSONArray();
        for (AudioItem item : mItems) {
            items.put(item.toJson());
        }
        json.put("items", items);
        json.put("sequence", new JSONArray(mSequence));
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.mFolder = json.getString("folder");
        playlist.mActivityClassName = json.getString("activityClassName");
        playlist.mCurrentTrack = json.getInt("currentTrack");
        playlist.mPlaybackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
        playlist.mPlaylistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.mRepeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.mPlayerState = AudioService.State.valueOf(json.getString("playerState"));

        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            playlist.mItems.add(AudioItem.fromJson(items.getJSONObject(i)));
        }
        JSONArray sequence = json.getJSONArray("sequence");
        for (int i = 0; i < sequence.length(); i++) {
            playlist.mSequence.add(sequence.getInt(i));
        }
        return playlist;
    }

    @Override
    public String toString() {
        return mFolder + " (" + mActivityClassName + "): " + mItems.size() + " items, current " + mCurrentTrack + ", "
                + mPlaylistMode + ", " + mRepeatMode + ", " + mPlayerState;
    }
}
