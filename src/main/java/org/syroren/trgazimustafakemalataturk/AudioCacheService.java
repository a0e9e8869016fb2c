/*
 * Keeps a table of audio items keyed by source URI and drives three helper services around it:
 * FileDownloader fetches files, AudioCacheLoader reads a saved table, and AudioCacheSaver writes
 * one. Requests go out as startService intents, and the results come back as broadcasts to the
 * three inner receivers, which update mAudioCache and re-broadcast app-local events for clients.
 * The in-flight loader and saver filenames are shared between the request methods and the
 * receivers, so results can be matched to requests and repeat requests dropped. Switching tables
 * always saves the current one first and loads the next only after the saver reports back.
 * onCreate registers the receivers, and onDestroy unregisters them and then saves.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Actions dispatched by onStartCommand; LOAD_CACHE, SAVE_CACHE, DOWNLOAD and DELETE map to
     * loadAudioCache, saveAudioCache, downloadAndAddToCache and deleteAndRemoveFromCache.
     */
    public static final String ACTION_LOAD_CACHE = "org.acmesoft.trgazimustafakemalataturk.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "org.acmesoft.trgazimustafakemalataturk.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_START = "org.acmesoft.trgazimustafakemalataturk.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "org.acmesoft.trgazimustafakemalataturk.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "org.acmesoft.trgazimustafakemalataturk.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "org.acmesoft.trgazimustafakemalataturk.AudioCache.action.DELETE";

    /**
     * Actions of the app-local broadcasts this service sends; each goes through one of the
     * broadcast* helpers below, which pin the package and add CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_CANCELLED = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "org.acmesoft.trgazimustafakemalataturk.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys used both on intents sent to the helper services and on broadcasts received from
     * them and sent to clients, so both sides must agree on these exact strings.
     */
    public static final String KEY = "org.acmesoft.trgazimustafakemalataturk.extra.KEY";
    public static final String FILENAME = "org.acmesoft.trgazimustafakemalataturk.extra.FILENAME";
    public static final String FROM_URI = "org.acmesoft.trgazimustafakemalataturk.extra.FROM_URI";
    public static final String TO_PATH = "org.acmesoft.trgazimustafakemalataturk.extra.TO_PATH";
    public static final String FILE = "org.acmesoft.trgazimustafakemalataturk.extra.FILE";
    public static final String AUTOPLAY = "org.acmesoft.trgazimustafakemalataturk.extra.AUTOPLAY";
    public static final String OVERWRITE = "org.acmesoft.trgazimustafakemalataturk.extra.OVERWRITE";
    public static final String STATUS = "org.acmesoft.trgazimustafakemalataturk.extra.STATUS";
    public static final String ERROR_MESSAGE = "org.acmesoft.trgazimustafakemalataturk.extra.ERROR_MESSAGE";

    private static final String TAG = "AudioCacheService";
    private FileDownloaderReceiver mFileDownloaderReceiver;
    private AudioCacheSaverReceiver mAudioCacheSaverReceiver;
    private AudioCacheLoaderReceiver mAudioCacheLoaderReceiver;
    /**
     * Optional in-process listener told of every status change alongside the STATUS_CHANGE
     * broadcast; it is kept on the service, not on the map, so it survives when a loaded map
     * replaces mAudioCache.
     */
    private OnStatusChangeListener mOnStatusChangeListener;
    private final Handler mHandler = new Handler();

    /**
     * Filename of the table currently in mAudioCache; it stays "" until a LOADED broadcast
     * arrives, and an empty value makes saveAudioCache() a no-op.
     */
    private String mAudioCacheFile = "";
    /**
     * Table queued by setCurrentAudioCache, to be loaded once the save of the current table ends;
     * "" means nothing is queued.
     */
    private String mNextAudioCacheFile = "";
    /**
     * Filename of the save in flight, or "" when none; the saver receiver ignores results for any
     * other name, and saveAudioCache refuses a second save of the same name while this is set.
     */
    private String mAudioCacheSaverFilename;
    private boolean mAudioCacheSaverStarted;
    /**
     * Filename of the load in flight, or "" when none; it matches loader results and blocks
     * duplicate loads the same way the saver field does.
     */
    private String mAudioCacheLoaderFilename;
    private boolean mAudioCacheLoaderStarted;

    /**
     * Starts as an empty map so lookups work before any table is loaded; a LOADED broadcast
     * replaces it and onDestroy nulls it, which is why every accessor checks for null.
     */
    private AudioCache mAudioCache = new AudioCacheMap();

    /**
     * Turns FileDownloader progress broadcasts into status changes on matching items; events for
     * URIs not in mAudioCache are ignored, so a table switched mid-download will not pick up the
     * other table's results.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked on its own rather than in the chain below; a DOWNLOADING action matches none
            // of the later tests, so only this branch runs for it.
            if ("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (mAudioCache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra(TO_PATH);
                        mAudioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (mAudioCache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra(TO_PATH);
                        // Both the cached flag and the DOWNLOADED status are recorded before
                        // clients hear of it, so a client that reacts to the broadcast by querying
                        // the service sees the file as cached.
                        mAudioCache.setIsCached(fromUri, true);
                        mAudioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (mAudioCache.containsKey(fromUri)) {
                        // No client broadcast is sent for a cancelled download here; clients learn
                        // of it only through the status change.
                        mAudioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (mAudioCache.containsKey(fromUri)) {
                        mAudioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(ERROR_MESSAGE);

                        // An empty or missing message falls back to the one-argument error
                        // broadcast, so clients get ERROR_MESSAGE only when the downloader
                        // supplied text.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastError(fromUri, errorMessage);
                        } else {
                            broadcastError(fromUri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes a save started by saveAudioCache; on SAVED, CANCELLED and ERROR alike it clears the
     * in-flight state and then loads any queued table, so a failed save still lets a pending
     * switch go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        private static final String TAG = AudioCacheService.TAG + "." + "AudioCacheSaverReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                // A result for another filename belongs to an older save and is ignored; a null
                // filename never matches.
                if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                    broadcastSaved(filename);
                    mAudioCacheSaverStarted = false;
                    mAudioCacheSaverFilename = "";

                    if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
                        // Runs after the in-flight name is cleared; loadAudioCache also clears
                        // mNextAudioCacheFile when the names match, and the next line clears it in
                        // any case.
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            } else if ("org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                    broadcastCancelled(filename);
                    mAudioCacheSaverStarted = false;
                    mAudioCacheSaverFilename = "";

                    if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            } else if ("org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null && filename.equals(mAudioCacheSaverFilename)) {
                    broadcastError();
                    mAudioCacheSaverStarted = false;
                    mAudioCacheSaverFilename = "";

                    if (mNextAudioCacheFile != null && mNextAudioCacheFile.length() > 0) {
                        loadAudioCache(mNextAudioCacheFile);
                        mNextAudioCacheFile = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes a load started by loadAudioCache; only LOADED changes the table, while CANCELLED
     * and ERROR leave the previous map and mAudioCacheFile in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        private static final String TAG = AudioCacheService.TAG + "." + "AudioCacheLoaderReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                    mAudioCacheFile = filename;
                    // The table arrives as a Parcelable extra under the same key saveAudioCache
                    // uses to send it, and is cast to AudioCacheMap.
                    mAudioCache = (AudioCacheMap) intent.getParcelableExtra("org.acmesoft.trgazimustafakemalataturk.extra.AUDIO_CACHE");

                    // A load can also be started directly while a switch is queued; if it brings
                    // in the queued table, the queue entry is dropped so the saver receiver does
                    // not load it again.
                    if (filename.equals(mNextAudioCacheFile)) {
                        mNextAudioCacheFile = "";
                    }

                    // The newly received map gets the same forwarding listener that onCreate
                    // attaches, so status changes in it still broadcast STATUS_CHANGE and reach
                    // mOnStatusChangeListener.
                    mAudioCache.setOnStatusChangeListener(new OnStatusChangeListener() {

                        @Override
                        public void onStatusChange(String fromUri, CacheItem.Status status) {
                            broadcastStatusChange(fromUri, status);

                            if (mOnStatusChangeListener != null) {
                                mOnStatusChangeListener.onStatusChange(fromUri, status);
                            }
                        }
                    });

                    broadcastLoaded(filename);
                    mAudioCacheLoaderStarted = false;
                    mAudioCacheLoaderFilename = "";
                }
            } else if ("org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                    broadcastCancelled(filename);
                    mAudioCacheLoaderStarted = false;
                    mAudioCacheLoaderFilename = "";
                }
            } else if ("org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);

                if (filename != null && filename.equals(mAudioCacheLoaderFilename)) {
                    broadcastError();
                    mAudioCacheLoaderStarted = false;
                    mAudioCacheLoaderFilename = "";
                }
            }
        }
    }

    /**
     * Each register method does nothing if its receiver already exists, so repeated calls never
     * register twice; the loader and saver versions also reset their in-flight state.
     */
    private void registerAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheLoaderReceiver = new AudioCacheLoaderReceiver();

            if (mAudioCacheLoaderReceiver != null) {
                registerAppReceiver(mAudioCacheLoaderReceiver, filter);
                mAudioCacheLoaderStarted = false;
                mAudioCacheLoaderFilename = "";
            }
        }
    }

    private void registerAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheSaverReceiver = new AudioCacheSaverReceiver();

            if (mAudioCacheSaverReceiver != null) {
                registerAppReceiver(mAudioCacheSaverReceiver, filter);
                mAudioCacheSaverStarted = false;
                mAudioCacheSaverFilename = "";
            }
        }
    }

    private void registerFileDownloaderReceiver() {
        if (mFileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.CANCELLED");
            filter.addAction("org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mFileDownloaderReceiver = new FileDownloaderReceiver();

            if (mFileDownloaderReceiver != null) {
                registerAppReceiver(mFileDownloaderReceiver, filter);
            }
        }
    }

    /**
     * On API 33 and newer, receivers must state whether they are exported; RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from this app, and older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The unregister methods null the receiver field so a later register call can create a new
     * one; they also reset the in-flight state that the receiver would have cleared.
     */
    private void unregisterAudioCacheLoaderReceiver() {
        if (mAudioCacheLoaderReceiver != null) {
            unregisterReceiver(mAudioCacheLoaderReceiver);
            mAudioCacheLoaderReceiver = null;
            mAudioCacheLoaderStarted = false;
            mAudioCacheLoaderFilename = "";
        }
    }

    private void unregisterAudioCacheSaverReceiver() {
        if (mAudioCacheSaverReceiver != null) {
            unregisterReceiver(mAudioCacheSaverReceiver);
            mAudioCacheSaverReceiver = null;
            mAudioCacheSaverStarted = false;
            mAudioCacheSaverFilename = "";
        }
    }

    private void unregisterFileDownloaderReceiver() {
        if (mFileDownloaderReceiver != null) {
            unregisterReceiver(mFileDownloaderReceiver);
            mFileDownloaderReceiver = null;
        }
    }

    /**
     * Sent instead of a download when the file is already on disk; it carries the same three
     * extras as DOWNLOADED, so clients can handle both alike.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        intent.putExtra(AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, fromUri);
        intent.putExtra(TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Used for loader and saver failures; FILE is set to "" rather than left out, so receivers
     * reading it get an empty string, not null.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");
        sendBroadcast(intent);
    }

    void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, file);
        sendBroadcast(intent);
    }

    /**
     * FILE holds the source URI here, as it does for the one-argument form when called from the
     * downloader receiver.
     */
    void broadcastError(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE, errorMessage);
        intent.putExtra(FILE, file);
        sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The status is sent by enum name, so a receiver can rebuild it with CacheItem.Status.valueOf;
     * the URI travels under FILE, not FROM_URI.
     */
    void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Only items in DOWNLOADING are cancelled; QUEUED or other states are left alone, and the
     * status changes later, when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (mAudioCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = mAudioCache.getStatus(fromUri);

            if (status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("org.acmesoft.trgazimustafakemalataturk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(FROM_URI, fromUri);
                startService(intent);

                // The current state of the CacheItem's Status will be changed when the
                // FileDownloader BroadcastReceiver receives a BROADCAST_CANCELLED broadcast
            }
        }
    }

    /**
     * This and the other AudioCache overrides below forward to mAudioCache and return a neutral
     * value (false, "", -1, NONE or an empty item) once onDestroy has nulled it.
     */
    @Override
    public boolean containsKey(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.containsKey(fromUri) : false;
    }

    /**
     * Returns false only when the map is null, the spec is empty, storage is not writeable or the
     * item is not cached; true means the request was accepted, not that the file is already gone,
     * because deletion runs asynchronously.
     */
    public boolean deleteAndRemoveFromCache(String spec) {
        boolean result = true;

        if (mAudioCache != null && spec != null && spec.length() > 0 &&
                FileUtils.isExternalStorageWriteable() &&
                mAudioCache.isCached(spec)) {

            String cacheFilePath = mAudioCache.getCacheFilePath(spec);

            if (cacheFilePath != null && cacheFilePath.length() > 0) {
                File file = new File(cacheFilePath);

                // A file that exists is deleted on DeleteFileTask and the item is reset only on
                // success; a missing file just gets the item reset to uncached and READY, with no
                // DELETED broadcast.
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.OnCompletedListener() {

                        @Override
                        public void onCompleted(boolean success) {
                            if (success) {
                                // This runs when the task completes; the spec and path were
                                // captured when the task was created, so a table switched
                                // meanwhile still receives these updates, and items it lacks are
                                // handled by the map's own setters.
                                mAudioCache.setIsCached(spec, false);
                                mAudioCache.setStatus(spec, CacheItem.Status.READY);
                                broadcastDeleted(spec, cacheFilePath);
                            } else {
                                broadcastError(spec, getString(R.string.unable_to_delete_file, cacheFilePath));
                            }
                        }
                    }).execute(cacheFilePath);
                } else {
                    mAudioCache.setIsCached(spec, false);
                    mAudioCache.setStatus(spec, CacheItem.Status.READY);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns false for a null or empty URI, a null map or unwriteable storage; true covers both
     * the already-cached shortcut and a started download, and the outcome arrives later as
     * broadcasts.
     */
    public boolean downloadAndAddToCache(final String fromUri, boolean overwrite, boolean autoplay) {
        boolean result = true;

        if (mAudioCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite false and the item cached, the existing file is reused if it is still
            // on disk; otherwise control falls through to a fresh download.
            if (!overwrite && mAudioCache.isCached(fromUri)) {
                String cacheFilePath = mAudioCache.getCacheFilePath(fromUri);
                File file = new File(cacheFilePath);

                if (file.exists()) {
                    // READY is set even though nothing is downloaded, so status listeners see the
                    // item settle.
                    mAudioCache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cacheFilePath, autoplay);
                    return result;
                }
                // A cached file that has gone missing is downloaded again
            }

            if (FileUtils.isExternalStorageWriteable()) {
                // QUEUED marks the item before the downloader starts; FileDownloaderReceiver moves
                // it on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                mAudioCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File folder = new File(mAudioCache.getCacheFolder());
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // downloader meets the failure when it writes.
                folder.mkdirs();
                String filename = mAudioCache.getUniqueCacheFilename(fromUri);
                // The new filename is stored first so that getCacheFilePath on the next lines
                // returns the path inside the cache folder for this name.
                mAudioCache.setCacheFile(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI, fromUri);
                intent.putExtra(TO_PATH, mAudioCache.getCacheFilePath(fromUri));
                intent.putExtra("org.acmesoft.trgazimustafakemalataturk.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AUTOPLAY, autoplay);
                // OVERWRITE passed on to the downloader is always false, whatever the caller
                // asked; the caller's flag only decides whether the cached-file shortcut above is
                // skipped.
                intent.putExtra(OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable, so the downloader can
                // reject a page returned in place of audio.
                intent.putStringArrayListExtra("org.acmesoft.trgazimustafakemalataturk.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public CacheItem get(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.get(fromUri) : CacheItem.emptyItem();
    }

    @Override
    public String getCacheFile(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getCacheFile(fromUri) : "";
    }

    @Override
    public String getCacheFilePath(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getCacheFilePath(fromUri) : "";
    }

    @Override
    public String getCacheFileUri(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getCacheFileUri(fromUri) : "";
    }

    @Override
    public String getCacheFolder() {
        return (mAudioCache != null) ? mAudioCache.getCacheFolder() : "";
    }

    int getNotificationId() {
        return 3;
    }

    @Override
    public String getNearestFilePath(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getNearestFilePath(fromUri) : "";
    }

    @Override
    public int getSeek(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getSeek(fromUri) : -1;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getStatus(fromUri) : CacheItem.Status.NONE;
    }

    @Override
    public String getUniqueCacheFilename(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.getUniqueCacheFilename(fromUri) : "";
    }

    @Override
    public boolean isCached(String fromUri) {
        return (mAudioCache != null) ? mAudioCache.isCached(fromUri) : false;
    }

    /**
     * True only when the named table has finished loading; a load still in flight does not count.
     */
    public boolean isLoaded(String filename) {
        return mAudioCacheFile != null && mAudioCacheFile.equals(filename);
    }

    /**
     * Ignores empty names, a null map, and a name already being loaded; the in-flight name is set
     * before startService so that a second request for the same file is dropped until a result
     * arrives.
     */
    void loadAudioCache(String filename) {
        if (filename != null && filename.length() > 0 && mAudioCache != null && !filename.equals(mAudioCacheLoaderFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME, filename);
            mAudioCacheLoaderStarted = true;
            mAudioCacheLoaderFilename = filename;
            startService(intent);

            // Loading the queued table directly satisfies the queue, so the entry is cleared here.
            if (filename.equals(mNextAudioCacheFile)) {
                mNextAudioCacheFile = "";
            }
        }
    }

    /**
     * Clients that bind receive a LocalBinder holding this instance and call its public methods
     * directly, on the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are registered here, before any onStartCommand runs, so results of requests made
     * from the first command are not missed.
     */
    @Override
    public void onCreate() {
        // Initialize the cache if it hasn't been already
        if (mAudioCache == null || mAudioCache == AudioCacheMap.EMPTY_ITEM) {
            mAudioCache = new AudioCacheMap();
        }

        // Every status change in the map is re-broadcast as STATUS_CHANGE and passed to the
        // listener set through setOnStatusChangeListener, if any.
        mAudioCache.setOnStatusChangeListener(new OnStatusChangeListener() {

            @Override
            public void onStatusChange(String fromUri, CacheItem.Status status) {
                broadcastStatusChange(fromUri, status);

                if (mOnStatusChangeListener != null) {
                    mOnStatusChangeListener.onStatusChange(fromUri, status);
                }
            }
        });

        registerFileDownloaderReceiver();
        registerAudioCacheSaverReceiver();
        registerAudioCacheLoaderReceiver();
    }

    @Override
    public void onDestroy() {
        // Unregistering first resets mAudioCacheSaverFilename to "", so the save below is never
        // refused as a duplicate; its SAVED broadcast then has no receiver here.
        unregisterFileDownloaderReceiver();
        unregisterAudioCacheSaverReceiver();
        unregisterAudioCacheLoaderReceiver();
        // Only the currently loaded table is saved; if none was loaded, mAudioCacheFile is "" and
        // nothing is written.
        saveAudioCache(mAudioCacheFile);

        if (mAudioCache != null) {
            mAudioCache.setOnStatusChangeListener(null);
        }

        // From here on the accessors return their neutral values, and the save and load methods do
        // nothing.
        this.mAudioCache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Starting the service is enough to run onCreate if needed, so ACTION_START requires no
        // further work.
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME);
            // If no filename was specified, assume the default filename is to be used
            filename = (filename == null || filename.length() == 0) ? "org.acmesoft.trgazimustafakemalataturk_cache.dat" : filename;
            saveAudioCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME);
            // If no filename was specified, assume the default filename is to be used
            filename = (filename == null || filename.length() == 0) ? "org.acmesoft.trgazimustafakemalataturk_cache.dat" : filename;
            loadAudioCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false);
            // A missing FROM_URI extra yields null, which downloadAndAddToCache turns away by
            // returning false.
            downloadAndAddToCache(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI);
            deleteAndRemoveFromCache(fromUri);
        }

        // The service is not recreated if its process is killed
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Saves under the name the current table was loaded from; it does nothing before the first
     * load completes.
     */
    public void saveAudioCache() {
        saveAudioCache(mAudioCacheFile);
    }

    /**
     * The map goes to AudioCacheSaver as a Parcelable extra, and the in-flight name is recorded so
     * the saver receiver can match the result and a repeat save of the same name is dropped.
     */
    void saveAudioCache(String filename) {
        if (filename != null && filename.length() > 0 && mAudioCache != null && !filename.equals(mAudioCacheSaverFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("org.acmesoft.trgazimustafakemalataturk.extra.AUDIO_CACHE", (AudioCacheMap) mAudioCache);
            intent.putExtra(FILENAME, filename);
            mAudioCacheSaverStarted = true;
            mAudioCacheSaverFilename = filename;
            startService(intent);
        }
    }

    @Override
    public void setCacheFile(String fromUri, String cacheFilename) {
        if (mAudioCache != null) {
            mAudioCache.setCacheFile(fromUri, cacheFilename);
        }
    }

    /**
     * Example: with "a.dat" loaded, a call with "b.dat" queues "b.dat" and saves "a.dat"; when the
     * saver reports on "a.dat", the saver receiver loads "b.dat". With nothing loaded, the file
     * loads at once; with the same name, any queued switch is dropped.
     */
    public void setCurrentAudioCache(String nextFilename) {
        if (nextFilename != null && nextFilename.length() > 0) {
            if (mAudioCacheFile == null || mAudioCacheFile.length() == 0) {
                loadAudioCache(nextFilename);
            } else if (!nextFilename.equals(mAudioCacheFile)) {
                mNextAudioCacheFile = nextFilename;
                saveAudioCache(mAudioCacheFile);
            } else {
                mNextAudioCacheFile = "";
            }
        }
    }

    @Override
    public void setIsCached(String fromUri, boolean isCached) {
        if (mAudioCache != null) {
            mAudioCache.setIsCached(fromUri, isCached);
        }
    }

    /**
     * Stored on the service rather than passed to mAudioCache, so it keeps working after a loaded
     * table replaces the map.
     */
    @Override
    public void setOnStatusChangeListener(OnStatusChangeListener listener) {
        this.mOnStatusChangeListener = listener;
    }

    @Override
    public void setSeek(String fromUri, int seek) {
        if (mAudioCache != null) {
            mAudioCache.setSeek(fromUri, seek);
        }
    }

    /**
     * Forwarded as a single call, so the map receives seek and status together instead of through
     * two separate setters.
     */
    @Override
    public void setSeekAndStatus(String fromUri, int seek, CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setSeekAndStatus(fromUri, seek, status);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (mAudioCache != null) {
            mAudioCache.setStatus(fromUri, status);
        }
    }
}
