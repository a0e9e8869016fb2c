package org.syroren.trgazimustafakemalataturk;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an asset track the default ringtone, notification sound or alarm sound: copies it to the
 * public folder of that sound type on external storage, adds it to the media store, and sets it
 * with RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR. The screens check the
 * write-settings and storage permissions before starting it.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM     = "org.syroren.trgazimustafakemalataturk.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER   = "org.syroren.trgazimustafakemalataturk.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE  = "org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "org.syroren.trgazimustafakemalataturk.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR        = "org.syroren.trgazimustafakemalataturk.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        if (audioItem == null) {
            broadcast(BROADCAST_ERROR);
            return;
        }

        // Every type other than an asset is a remote address, which cannot be copied as a sound.
        if (!audioItem.isAsset()) {
            showToast(getString(R.string.unable_to_set_live_stream, getTypeAsString(type)));
            broadcast(BROADCAST_ERROR);
            return;
        }

        try {
            File file = copyAsset(folder, audioItem.getFile(), type);
            Uri uri = addToMediaStore(file, audioItem, type);
            if (uri == null) {
                broadcast(BROADCAST_ERROR);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a SecurityException from the media store or the settings.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * Asset paths are relative to the playlist folder, as in the screens; an empty folder leaves
     * the name as it is. The copy keeps the asset's file name.
     */
    private File copyAsset(String folder, String filename, int type) throws IOException {
        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryForType(type));
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Unable to create " + directory);
        File file = new File(directory, new File(filename).getName());

        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any earlier row for the same path, so setting a track again adds no duplicate.
     */
    private Uri addToMediaStore(File file, AudioItem audioItem, int type) {
        String path = file.getAbsolutePath();
        String title = (audioItem.getTitle().length() > 0) ? audioItem.getTitle() : file.getName();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (audioItem.getArtist().length() > 0)
            values.put(MediaStore.Audio.Media.ARTIST, audioItem.getArtist());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return resolver.insert(contentUri, values);
    }

    private static String getDirectoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private String getTypeAsString(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is shown from the main thread.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
