/*
 * Start commands become Download runnables, which are kept in mDownloads by source URI and run in
 * turn on a single worker thread. A CANCEL command only sets the matching runnable's volatile
 * flag; the worker checks that flag before connecting and between reads. When a download ends, it
 * removes itself from the map and posts stopIfIdle to the main-thread handler. The service then
 * stops once no download is left, using the latest start id. onDestroy flags every remaining
 * download as cancelled.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on a worker thread, and reports each
 * step by broadcast: DOWNLOADING once the server has answered with acceptable content, then
 * DOWNLOADED, CANCELLED or ERROR. The data goes to a ".part" file first, so TO_PATH only ever
 * holds a complete download. The CANCEL action is handled at once, so it can stop a queued or
 * running download.
 */
public class FileDownloader extends Service {
    private static final String TAG = "FileDownloader";

    /**
     * Needs the FROM_URI extra to pick which download to cancel.
     */
    public static final String ACTION_CANCEL = "org.acmesoft.trgazimustafakemalataturk.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "org.acmesoft.trgazimustafakemalataturk.FileDownloader.broadcast.ERROR";

    public static final String ACCEPT_HEADER = "org.acmesoft.trgazimustafakemalataturk.extra.ACCEPT_HEADER";
    public static final String UNACCEPTABLE_MIME_TYPES = "org.acmesoft.trgazimustafakemalataturk.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Both timeouts are in milliseconds: 15 s to connect, 30 s for each blocking read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * One thread, so downloads run in the order they were started and never at the same time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Queued and running downloads by FROM_URI.
     */
    private final Map<String, Download> mDownloads = new ConcurrentHashMap<String, Download>();
    /**
     * Created when the service is constructed on the main thread, so posted stopIfIdle calls run
     * on the same thread as onStartCommand.
     */
    private final Handler mHandler = new Handler();
    /**
     * stopSelf(startId) does nothing if a later start has arrived, so a command received after the
     * idle check keeps the service alive.
     */
    private int mLastStartId;

    private class Download implements Runnable {
        private final String mFromUri;
        private final String mToPath;
        private final String mAcceptHeader;
        private final boolean mAutoplay;
        private final boolean mOverwrite;
        private final ArrayList<String> mUnacceptableMimeTypes;
        /**
         * Written on the main thread and read on the worker, hence volatile.
         */
        private volatile boolean mCancelled;

        Download(Intent intent) {
            mFromUri = intent.getStringExtra(AudioCacheService.FROM_URI);
            mToPath = intent.getStringExtra(AudioCacheService.TO_PATH);
            mAcceptHeader = intent.getStringExtra(ACCEPT_HEADER);
            mAutoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY, false);
            mOverwrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE, false);
            mUnacceptableMimeTypes = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
        }

        @Override
        public void run() {
            File toFile = new File(mToPath);
            File partFile = new File(mToPath + ".part");

            try {
                // Cancelled while still queued: no connection is made.
                if (mCancelled) {
                    broadcast(BROADCAST_CANCELLED);
                } else if (!mOverwrite && toFile.exists()) {
                    throw new IOException(getString(R.string.download_file_exists, mToPath));
                } else if (transfer(partFile)) {
                    if (!partFile.renameTo(toFile)) {
                        throw new IOException(getString(R.string.download_unable_to_write, mToPath));
                    }

                    broadcast(BROADCAST_DOWNLOADED);
                } else {
                    partFile.delete();
                    broadcast(BROADCAST_CANCELLED);
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Download of " + mFromUri + " failed", e);
                partFile.delete();
                // An exception without a message is reported by its class name, such as
                // "SocketTimeoutException".
                String reason = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();
                Intent intent = newBroadcast(BROADCAST_ERROR);
                intent.putExtra(AudioCacheService.ERROR_MESSAGE, getString(R.string.download_failed, mFromUri, reason));
                sendBroadcast(intent);
            } finally {
                // The two-argument remove only drops the entry if it still maps to this runnable,
                // so a newer download for the same URI stays tracked.
                mDownloads.remove(mFromUri, this);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopIfIdle();
                    }
                });
            }
        }

        /**
         * Returns false when cancelled before the end.
         */
        private boolean transfer(File partFile) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(mFromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            if (mAcceptHeader != null) {
                connection.setRequestProperty("Accept", mAcceptHeader);
            }

            // Sends the request and blocks until the status line arrives.
            int code = connection.getResponseCode();

            try {
                // Only 2xx passes: 206 gives 2, while 304 gives 3 and 404 gives 4 and both throw.
                if (code / 100 != 2) {
                    throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
                }

                String contentType = connection.getContentType();

                // This is a prefix match on the lowercased type, so "text/html; charset=UTF-8" is
                // rejected by "text/html". List entries must themselves be lowercase to match.
                if (contentType != null && mUnacceptableMimeTypes != null) {
                    for (String mimeType : mUnacceptableMimeTypes) {
                        if (contentType.toLowerCase(Locale.US).startsWith(mimeType)) {
                            throw new IOException(getString(R.string.download_unacceptable_type, contentType));
                        }
                    }
                }

                broadcast(BROADCAST_DOWNLOADING);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);

                try {
                    byte[] buffer = new byte[16384];
                    int count;

                    // Cancellation is seen only between reads of up to 16384 bytes, so a blocked
                    // read delays it by up to READ_TIMEOUT.
                    while (!mCancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }

                // A cancel that lands after the last read still counts, and the caller then
                // deletes the part file.
                return !mCancelled;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * setPackage limits delivery to this app's receivers. The echoed FROM_URI, TO_PATH and
         * AUTOPLAY let a receiver match the broadcast to its request.
         */
        private Intent newBroadcast(String action) {
            Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.FROM_URI, mFromUri);
            intent.putExtra(AudioCacheService.TO_PATH, mToPath);
            intent.putExtra(AudioCacheService.AUTOPLAY, mAutoplay);
            return intent;
        }

        private void broadcast(String action) {
            sendBroadcast(newBroadcast(action));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Updated for cancel commands as well, so stopIfIdle always refers to the newest start.
        mLastStartId = startId;
        String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = (fromUri != null) ? mDownloads.get(fromUri) : null;

            if (download != null) {
                download.mCancelled = true;
            } else {
                // An unknown URI, or one already finished, leaves nothing to cancel, so this start
                // must not keep the service running.
                stopIfIdle();
            }
        } else {
            Download download = new Download(intent);
            mDownloads.put(fromUri, download);
            mExecutor.execute(download);
        }

        // A killed service is not restarted, so downloads that were queued or running are lost.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (mDownloads.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    @Override
    public void onDestroy() {
        for (Download download : mDownloads.values()) {
            download.mCancelled = true;
        }

        // shutdown does not interrupt: the running download stops at its next flag check, and
        // queued ones still run, see the flag and broadcast CANCELLED.
        mExecutor.shutdown();
    }
}
