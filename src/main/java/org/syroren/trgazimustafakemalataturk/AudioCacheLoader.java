package org.syroren.trgazimustafakemalataturk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app's private file named by FILENAME and broadcasts LOADED
 * with it, or ERROR when the file can't be read. A file that doesn't exist yet loads as an empty
 * cache, and so does one whose contents can't be parsed (the parcel form isn't stable across
 * system versions), so the next save replaces it.
 */
public class AudioCacheLoader extends IntentService {
    private static final String TAG = "AudioCacheLoader";

    public static final String BROADCAST_LOADED = "org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "org.acmesoft.trgazimustafakemalataturk.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        byte[] bytes;

        try {
            bytes = readFile(filename);
        } catch (FileNotFoundException e) {
            bytes = new byte[0];
        } catch (IOException e) {
            Log.e(TAG, "Unable to load " + filename, e);
            broadcast(BROADCAST_ERROR, filename, null);
            return;
        }

        AudioCacheMap audioCache = new AudioCacheMap();

        if (bytes.length > 0) {
            Parcel parcel = Parcel.obtain();

            try {
                parcel.unmarshall(bytes, 0, bytes.length);
                parcel.setDataPosition(0);
                audioCache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to parse " + filename + ", starting with an empty cache", e);
            } finally {
                parcel.recycle();
            }
        }

        broadcast(BROADCAST_LOADED, filename, audioCache);
    }

    private byte[] readFile(String filename) throws IOException {
        FileInputStream in = openFileInput(filename);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        return out.toByteArray();
    }

    private void broadcast(String action, String filename, AudioCacheMap audioCache) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.FILENAME, filename);

        if (audioCache != null) {
            intent.putExtra("org.acmesoft.trgazimustafakemalataturk.extra.AUDIO_CACHE", audioCache);
        }

        sendBroadcast(intent);
    }
}
