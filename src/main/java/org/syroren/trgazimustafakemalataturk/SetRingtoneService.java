package org.syroren.trgazimustafakemalataturk;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * public folder of that sound type on external storage as a media store entry, and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR. The screens check the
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

        // Every type other than an asset is a remote address, which cannot be copied as a sound.
        if (!audioItem.isAsset()) {
            showToast(getString(R.string.unable_to_set_live_stream, getTypeAsString(type)));
            broadcast(BROADCAST_ERROR);
            return;
        }

        try {
            Uri uri = saveToMediaStore(folder, audioItem, type);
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
     * Copies the asset into the public folder of the sound type (e.g. Ringtones/tone.wav) as a
     * media store row flagged with that type, and returns the row's URI, or null if the media
     * store refused it. From Android 10 the media store places the file and the copy is written
     * through the row's URI; before that the file is written at its path. A row left by an
     * earlier copy of the same file is reused, so setting a track again adds no duplicate. Asset
     * paths are relative to the playlist folder, as in the screens.
     */
    private Uri saveToMediaStore(String folder, AudioItem audioItem, int type) throws IOException {
        String filename = audioItem.getFile();
        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
        String name = new File(filename).getName();
        String directory = getDirectoryForType(type);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (audioItem.getTitle().length() > 0) ? audioItem.getTitle() : name);
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (audioItem.getArtist().length() > 0)
            values.put(MediaStore.Audio.Media.ARTIST, audioItem.getArtist());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        File file = null;
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[] {directory + "/", name};
        } else {
            File parent = Environment.getExternalStoragePublicDirectory(directory);
            if (!parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Unable to create " + parent);
            file = new File(parent, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[] {file.getAbsolutePath()};
        }

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        Cursor cursor = resolver.query(contentUri, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            } finally {
                cursor.close();
            }
        }
        if (uri != null)
            resolver.update(uri, values, null, null);
        else
            uri = resolver.insert(contentUri, values);
        if (uri == null)
            return null;

        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(uri, "wt");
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
        return uri;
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
