package org.syroren.trgazimustafakemalataturk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches and parses the 7.html status page of the Shoutcast server behind a stream URL, e.g.
 * http://host:8000/;stream.mp3 gives http://host:8000/7.html. Both listener calls come on the main
 * thread, none after a cancel. On failure onError(streamUrl, code) comes first, then
 * onCompleted(SevenData.emptyItem()). The stream URL passed back is the one given to execute.
 */
public class SevenTask extends AsyncTask<String, Void, SevenData> implements CancellableTask {
    /** The URL is not http(s) or cannot be parsed; the source will never work. */
    public static final int ERROR_BAD_URL     = -1;
    /** The server could not be reached or did not answer 200; worth another try later. */
    public static final int ERROR_CONNECTION  = -2;
    /** The server answered, but not with a 7.html status line; the source will never work. */
    public static final int ERROR_BAD_DATA    = -3;

    private static final int TIMEOUT_MILLISECS = 15000;

    public interface Listener {
        void onCompleted(SevenData sevenData);
        void onError(String html7Url, int errorCode);
    }

    private final Listener mListener;
    private String mStreamUrl;
    private int mErrorCode;

    public SevenTask(Listener listener) {
        mListener = listener;
    }

    @Override
    protected SevenData doInBackground(String... params) {
        mStreamUrl = params[0];

        URL url;
        try {
            URL streamUrl = new URL(mStreamUrl);
            if (!"http".equals(streamUrl.getProtocol()) && !"https".equals(streamUrl.getProtocol()))
                return fail(ERROR_BAD_URL);
            url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(ERROR_BAD_URL);
        }

        String html;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Shoutcast servers send the audio stream instead of 7.html to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return fail(ERROR_CONNECTION);

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                html = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return fail(ERROR_CONNECTION);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        SevenData sevenData = SevenData.fromHtml(html);
        return (sevenData != null) ? sevenData : fail(ERROR_BAD_DATA);
    }

    private SevenData fail(int errorCode) {
        mErrorCode = errorCode;
        return SevenData.emptyItem();
    }

    @Override
    protected void onPostExecute(SevenData sevenData) {
        if (mListener != null) {
            if (mErrorCode != 0)
                mListener.onError(mStreamUrl, mErrorCode);
            mListener.onCompleted(sevenData);
        }
    }
}
