package org.syroren.trgazimustafakemalataturk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened with AssetManager.openFd, on a worker thread, and
 * closes the descriptor afterwards. The listener gets the result on the main thread, never after a
 * cancel.
 */
public class AssetMediaMetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements CancellableTask {
    private final MediaMetadataTaskCompletedListener mListener;

    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor assetFileDescriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset lies inside the package file, so the offset and length select its bytes.
            retriever.setDataSource(assetFileDescriptor.getFileDescriptor(),
                                    assetFileDescriptor.getStartOffset(),
                                    assetFileDescriptor.getLength());

            return MediaMetadata.fromRetriever(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                assetFileDescriptor.close();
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
