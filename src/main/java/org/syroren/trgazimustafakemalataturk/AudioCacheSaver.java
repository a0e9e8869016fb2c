/*
 * Saves an audio cache map to app-private storage on a worker thread. onHandleIntent flattens the
 * map into a Parcel, marshals the parcel to bytes and writes them to the named file. It then
 * reports the outcome with a broadcast, limited to this package, that carries the filename.
 * Because the bytes are a marshalled Parcel, reading the file back means unmarshalling them into a
 * Parcel and recreating the map from it.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in the intent to the app's private file named by FILENAME, in its
 * parcel form, and broadcasts SAVED or ERROR with that filename.
 */
public class AudioCacheSaver extends IntentService {
    private static final String TAG = "AudioCacheSaver";

    public static final String BROADCAST_SAVED = "org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "org.acmesoft.trgazimustafakemalataturk.AudioCacheSaver.broadcast.ERROR";

    /**
     * The name passed up is TAG, which IntentService uses to name its worker thread.
     */
    public AudioCacheSaver() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap audioCache = intent.getParcelableExtra("org.acmesoft.trgazimustafakemalataturk.extra.AUDIO_CACHE");
        // Obtained from the pool before the try, so the finally can recycle it however the save
        // ends.
        Parcel parcel = Parcel.obtain();

        try {
            // A missing cache extra leaves audioCache null; the NullPointerException that follows
            // is caught below as a RuntimeException and reported as ERROR.
            audioCache.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);

            // The inner try closes the stream even when write fails; the IOException still reaches
            // the outer catch, so SAVED follows only a complete write and close.
            try {
                out.write(bytes);
            } finally {
                out.close();
            }

            broadcast(BROADCAST_SAVED, filename);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to save " + filename, e);
            broadcast(BROADCAST_ERROR, filename);
        } finally {
            parcel.recycle();
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);
        sendBroadcast(intent);
    }
}
