package org.syroren.trgazimustafakemalataturk;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface OnCompletedListener {
        void onCompleted(boolean success);
    }

    private final OnCompletedListener mOnCompletedListener;

    public DeleteFileTask(OnCompletedListener onCompletedListener) {
        mOnCompletedListener = onCompletedListener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (mOnCompletedListener != null) {
            mOnCompletedListener.onCompleted(success);
        }
    }
}
