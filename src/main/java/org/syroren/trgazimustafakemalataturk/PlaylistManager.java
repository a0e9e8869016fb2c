/*
 * The screen's intent is first seen on the main thread in onStartCommand, which sets the queued
 * status and, for SAVE and EXPAND, stores a JSON snapshot of the subclass's playlist in the
 * intent. IntentService then passes each intent in turn to onHandleIntent on its worker thread.
 * That method dispatches on the prefixed action to savePlaylist, loadPlaylist or expandPlaylist.
 * Each path ends by updating the status and sending a broadcast named under the same prefix. The
 * subclass's stored playlist and status are shared by both threads: loading and expanding replace
 * the playlist from the worker thread.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Saves, loads and expands one screen's playlist on a worker thread and answers each request
 * with a broadcast. Each subclass holds its own playlist and status, and names its actions and
 * broadcasts after its screen.
 */
public abstract class PlaylistManager extends IntentService {

    static final String TAG = "PlaylistManager";

    static final String EXTRA_PREFIX = "org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only by the EXPAND path; when the extra is absent, the expanded playlist is not written
     * to a file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Set only on the ERROR broadcast, holding the PlaylistManagerStatus name, e.g.
     * "ERROR_SAVING".
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** The playlist as JSON, taken on the main thread when a request is queued. */
    static final String EXTRA_PLAYLIST_JSON = EXTRA_PREFIX + "PLAYLIST_JSON";

    public PlaylistManager(String name) {
        super(name);
    }

    /**
     * Prefix of the actions and broadcasts, e.g.
     * "org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.".
     */
    abstract String getPrefix();

    /**
     * May return null; copyPlaylist then adds no JSON extra.
     */
    abstract Playlist getStoredPlaylist();

    /**
     * Called from the worker thread by the load and expand paths.
     */
    abstract void setStoredPlaylist(Playlist playlist);

    /**
     * Called from the main thread when a request is queued and from the worker thread when it
     * finishes.
     */
    abstract void setStatus(PlaylistManagerStatus status);

    /**
     * Runs on the main thread: the status shows the queued step at once, and the playlist to save
     * or expand is copied before the screen changes it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Only these three actions change the status, but every intent is still queued by
            // super; onHandleIntent ignores other actions.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // When there is no playlist, the extra stays absent, and the worker reports
                // ERROR_SAVING or ERROR_EXPANDING.
                copyPlaylist(intent);
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                copyPlaylist(intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The snapshot is a string, so later edits on the main thread cannot reach the queued request.
     */
    private void copyPlaylist(Intent intent) {
        Playlist playlist = getStoredPlaylist();
        if (playlist != null) {
            try {
                intent.putExtra(EXTRA_PLAYLIST_JSON, playlist.toJson().toString());
            } catch (JSONException e) {
                Log.e(TAG, "Unable to copy the playlist", e);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The status is set before the broadcast, so a receiver that reads the status sees SAVED.
        if ((getPrefix() + "action.SAVE").equals(action)) {
            try {
                savePlaylist(intent.getStringExtra(EXTRA_PLAYLIST_JSON), filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcast("PLAYLIST_SAVED");
            } catch (IOException e) {
                Log.e(TAG, "Unable to save " + filename, e);
                broadcastError(PlaylistManagerStatus.ERROR_SAVING);
            }
        } else if ((getPrefix() + "action.LOAD").equals(action)) {
            // A missing extra gives 0, which loadPlaylist treats as any age.
            loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0));
        } else if ((getPrefix() + "action.EXPAND").equals(action)) {
            expandPlaylist(intent, filename);
        }
    }

    /**
     * A null JSON string becomes an IOException, so the caller reports it as ERROR_SAVING.
     * MODE_PRIVATE replaces any earlier file of that name.
     */
    private void savePlaylist(String json, String filename) throws IOException {
        if (json == null) {
            throw new IOException("No playlist to save");
        }
        FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * A missing, unreadable or too old file (older than maxAgeMillisecs; 0 means any age) is
     * answered with PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(String filename, long maxAgeMillisecs) {
        File file = getFileStreamPath(filename);
        // With a one-day maximum (86400000 ms), a file changed two days ago has an age of
        // 172800000 ms, which exceeds the maximum, so the request is answered with NOT_LOADED.
        if (file.exists() && (maxAgeMillisecs <= 0 || System.currentTimeMillis() - file.lastModified() <= maxAgeMillisecs)) {
            try {
                InputStream in = new FileInputStream(file);
                Playlist playlist;
                try {
                    playlist = Playlist.fromJson(new JSONObject(readText(in)));
                } finally {
                    in.close();
                }
                setStoredPlaylist(playlist);
                setStatus(PlaylistManagerStatus.LOADED);
                broadcast("PLAYLIST_LOADED");
                // The return skips the NOT_LOADED answer below. Any caught failure falls through
                // to it, so a broken file is reported like a missing one.
                return;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Log.e(TAG, "Unable to load " + filename, e);
            }
        }
        setStatus(PlaylistManagerStatus.NOT_LOADED);
        broadcast("PLAYLIST_NOT_LOADED");
    }

    /**
     * Fills the queued (empty) playlist from the track arrays, replacing each remote playlist
     * entry by the tracks it lists, then saves it if asked.
     */
    private void expandPlaylist(Intent intent, String filename) {
        // Null when copyPlaylist had no playlist to copy.
        String json = intent.getStringExtra(EXTRA_PLAYLIST_JSON);
        Playlist playlist;
        try {
            if (json == null) {
                throw new IOException("No playlist to expand");
            }
            playlist = Playlist.fromJson(new JSONObject(json));

            // A missing resource id extra reads as 0. A null result is reported as arrays of
            // differing length.
            List<AudioItem> items = Playlist.readItems(this, intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
            if (items == null) {
                throw new IOException("Track arrays differ in length");
            }

            List<AudioItem> expanded = new ArrayList<>();
            // Order is kept: for items A, P, B, where P lists two streams, the result is A, P1,
            // P2, B.
            for (AudioItem item : items) {
                if (item.isExpandable()) {
                    // A download or read failure throws IOException, which aborts the whole
                    // expansion, so nothing is stored.
                    expanded.addAll(parsePlaylist(download(item.getFile()), item));
                } else {
                    expanded.add(item);
                }
            }
            playlist.setItems(expanded);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to expand the playlist", e);
            broadcastError(PlaylistManagerStatus.ERROR_EXPANDING);
            return;
        }

        // The playlist is stored even if the save below fails.
        setStoredPlaylist(playlist);
        setStatus(PlaylistManagerStatus.EXPANDED);

        // If this save fails, ERROR is broadcast with ERROR_SAVING and the status stays
        // ERROR_SAVING, yet PLAYLIST_EXPANDED is still sent afterwards.
        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            try {
                savePlaylist(playlist.toJson().toString(), filename);
                setStatus(PlaylistManagerStatus.SAVED);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Unable to save " + filename, e);
                broadcastError(PlaylistManagerStatus.ERROR_SAVING);
            }
        }

        broadcast("PLAYLIST_EXPANDED");
    }

    /**
     * The whole response body is read as UTF-8 text, and the connection is released whether or not
     * the read succeeds.
     */
    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readText(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The bytes are collected first and decoded once at the end, so a multibyte character split
     * across two 4096-byte reads still decodes correctly. The stream is not closed here; callers
     * handle that.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * The entries of an M3U or PLS playlist as stream items. An entry without its own title takes
     * the title of the playlist item; all take its description.
     */
    static List<AudioItem> parsePlaylist(String text, AudioItem playlistItem) {
        List<AudioItem> entries = new ArrayList<>();
        // Splitting on an optional carriage return accepts both LF and CRLF line endings.
        String[] lines = text.split("\r?\n");

        // Text whose trimmed, lower-cased form starts with "[playlist]" is parsed as PLS; anything
        // else is parsed as M3U.
        if (text.trim().toLowerCase().startsWith("[playlist]")) {
            // TreeMap keeps the entries in numeric order, so File1, File2 and File10 come out as
            // 1, 2, 10 whatever their order in the file.
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals == -1) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase();
                String value = line.substring(equals + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        // "file3" gives 3. A key such as "filex" throws NumberFormatException and
                        // is skipped. Keys like "numberofentries" or "length1" match neither
                        // prefix.
                        files.put(Integer.parseInt(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.parseInt(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // Not an entry line.
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // A file number with no matching Title gives null, so newEntry falls back to the
                // playlist item's title.
                entries.add(newEntry(file.getValue(), titles.get(file.getKey()), playlistItem));
            }
        } else {
            String title = null;
            for (String line : lines) {
                line = line.trim();
                // "#EXTINF:-1,Radio One" gives "Radio One". The title applies only to the next URL
                // line and is then cleared.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = (comma != -1) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(newEntry(line, title, playlistItem));
                    title = null;
                }
            }
        }
        return entries;
    }

    private static AudioItem newEntry(String file, String title, AudioItem playlistItem) {
        // An empty title falls back just like a null one. Every entry becomes a URL track.
        return new AudioItem(file, (title != null && title.length() > 0) ? title : playlistItem.getTitle(),
                playlistItem.getDescription(), AudioItem.TrackType.URL);
    }

    private void broadcast(String name) {
        // For example, "PLAYLIST_SAVED" is sent as the prefix followed by
        // "broadcast.PLAYLIST_SAVED".
        sendBroadcast(new Intent(getPrefix() + "broadcast." + name));
    }

    /**
     * The status is set before sending, so a receiver that reads the status agrees with the extra.
     */
    private void broadcastError(PlaylistManagerStatus status) {
        setStatus(status);
        Intent intent = new Intent(getPrefix() + "broadcast.ERROR");
        intent.putExtra(EXTRA_STATUS, status.name());
        sendBroadcast(intent);
    }
}
