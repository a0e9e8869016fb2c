package org.syroren.trgazimustafakemalataturk;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by file path or http(s) URL on a worker thread. The listener
 * gets the result in onPostExecute, on the main thread, so a cancelled task reports nothing.
 */
public class MediaMetadataTask extends AsyncTask<String, Void, MediaMetadata> implements CancellableTask {
    private final MediaMetadataTaskCompletedListener mListener;

    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String file = params[0];
            // A remote address needs the headers overload; a plain path is read directly.
            if (file.startsWith("http://") || file.startsWith("https://"))
                retriever.setDataSource(file, new HashMap<String, String>());
            else
                retriever.setDataSource(file);

            return MediaMetadata.fromRetriever(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot open or read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata mediaMetadata) {
        if (mListener != null)
            mListener.onCompleted(mediaMetadata);
    }
}
