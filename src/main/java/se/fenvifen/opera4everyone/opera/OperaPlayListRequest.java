package se.fenvifen.opera4everyone.opera;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import se.fenvifen.opera4everyone.network.Timeouts;
import se.fenvifen.opera4everyone.opera.json.OperaPlay;
import se.fenvifen.opera4everyone.opera.json.OperaPlayListCommand;
import se.fenvifen.opera4everyone.utils.L;

/**
 * Fetches an opera play list over http and delivers the result to a listener.<br/>
 * Results are delivered asynchronously back to the caller.
 */
public final class OperaPlayListRequest
        extends AsyncTask<Void, Throwable, ArrayList<OperaPlayListItem>> {

    private static final String TAG = OperaPlayListRequest.class.getSimpleName();

    private final Listener listener;
    private final PostProcessor postProcessor; // used to post process the play list after it has been downloaded and parsed
    private final Gson gson; // the parser
    private final String url; // the url from which to download the json play list

    /**
     * Starts a new request on the thread pool executor.
     *
     * @param gson a json parser that can parse the following json structure:<br/>
     *             {
     *             <ul>
     *             "command": "playlist",<br/>
     *             "plays": [{ ... }]
     *             </ul>
     *             }
     * @param url the url to the json document that contains the list of operas that can be downloaded
     * @param postProcessor the post processor used to sort/cleanup the list of downloaded items before they are finally delivered
     *                      to the listener
     * @param listener the listener to notify of cancellation and load-failure/success
     * @return a reference to the executed task
     */
    public static OperaPlayListRequest exec(Gson gson, String url, PostProcessor postProcessor, Listener listener) {
        OperaPlayListRequest task = new OperaPlayListRequest(gson, url, postProcessor, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public OperaPlayListRequest(Gson gson, String url, PostProcessor postProcessor,
                                Listener listener) {
        this.gson = gson;
        this.url = url;
        this.postProcessor = postProcessor;
        this.listener = listener;
    }

    @Override
    protected ArrayList<OperaPlayListItem> doInBackground(Void... params) {
        return downloadPlayList();
    }

    private ArrayList<OperaPlayListItem> downloadPlayList() {
        L.d(TAG, "downloadPlayList() enter");
        L.d(TAG, "downloadPlayList() connecting to " + url);
        Reader reader = null;
        HttpURLConnection conn = null;
        ArrayList<OperaPlayListItem> list = null;
        try {
            conn = (HttpURLConnection)
                    new URL(url).openConnection();

            conn.setConnectTimeout(Timeouts.DEFAULT_CONNECT_TIMEOUT);
            conn.setReadTimeout(Timeouts.DEFAULT_READ_TIMEOUT);

            final int responseCode = conn.getResponseCode();
            // Integer division maps 200..299 to 2. Any other code is reported as an HttpException
            // and the list stays null.
            if ((responseCode / 100) != 2 /* == 2XX, i.e. successful */) {
                L.e(TAG, "downloadPlayList(): HTTP " + responseCode);
                // Failures go out through publishProgress, so the listener hears of them on the UI
                // thread. onPostExecute then gets null and sends nothing more.
                publishProgress(new HttpException(responseCode));
            } else {
                reader = new InputStreamReader(conn.getInputStream());

                final OperaPlayListCommand op = gson.fromJson(reader, OperaPlayListCommand.class);

                final OperaPlay[] plays = op.getPlays();

                // The post-processor gets the plays array exactly as Gson parsed it. It is null
                // when the document has no "plays" field.
                list = this.postProcessor.postProcessOperaPlayList(plays);
            }

        } catch (java.lang.Exception e) {
            // The catch names java.lang.Exception in full because the nested class Exception
            // shadows the simple name here. Every failure, including parse errors, is wrapped in
            // the nested IOException.
            L.e(TAG, "downloadPlayList(): got " + e.getClass().getSimpleName()
                    + ", message: " + e.getMessage());
            publishProgress(new IOException(e));
        }
        // Cleanup runs on both the success and failure paths, since every exception in the try is
        // caught above.
        if (reader != null) {
            try {
                reader.close();
            } catch (java.io.IOException e) {
                L.e(TAG, "downloadPlayList(): failed to close reader, " + e.getLocalizedMessage());
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        L.d(TAG, "downloadPlayList() exit");
        return list;
    }

    private ArrayList<OperaPlayListItem> demoPlayList() {
        L.d(TAG, "demoPlayList() enter");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        L.d(TAG, "demoPlayList() exit");
        return this.postProcessor.postProcessOperaPlayList(OperaPlayListItem.demoPlayList());
    }

    @Override
    protected void onPostExecute(ArrayList<OperaPlayListItem> playList) {
        // A null list means a failure was already reported through onProgressUpdate.
        if (playList != null)
            listener.onOperaPlayListLoaded(playList);
    }

    @Override
    protected void onProgressUpdate(Throwable... values) {
        // Each publishProgress call here passes exactly one Throwable, so values[0] is the whole
        // payload.
        Throwable e = values[0];

        if (e instanceof IOException) {
            listener.onOperaPlayListLoadFailure(((IOException) e).originalException);
            return;
        }

        // Anything that is not the nested IOException is cast to HttpException. Publishing any
        // other Throwable would throw ClassCastException here.
        listener.onOperaPlayListLoadFailure(url, ((HttpException) e).httpErrorCode);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
        // listener gets no loaded or failure result on that path.
        listener.onOperaPlayListLoadCancelled();
    }

    public interface PostProcessor {
        ArrayList<OperaPlayListItem> postProcessOperaPlayList(OperaPlay[] playList);
    }

    public static interface Listener {
        /**
         * Called upon failure caused by an error while connecting, reading or parsing.<br/>
         * This method will be called from the UI thread.
         *
         * @param e exception that caused the failure.
         */
        void onOperaPlayListLoadFailure(Throwable e);

        /**
         * Called upon failure due to non HTTP 2XX response code.
         * This method will be called from the UI thread.
         *
         * @param url required to create the error message
         * @param httpResponseCode used with the url to create the error message
         */
        void onOperaPlayListLoadFailure(String url, int httpResponseCode);

        /**
         * Called upon a successful download.<br/>
         * This method will be called from the UI thread.
         *
         * @param playList the list of downloaded items
         */
        void onOperaPlayListLoaded(ArrayList<OperaPlayListItem> playList);

        /**
         * Called if the task was cancelled before it finished.<br/>
         * Called from the UI thread.
         */
        void onOperaPlayListLoadCancelled();
    }

    /**
     * Distinct from java.io.IOException, which the reader close refers to by its full name. Like
     * HttpException, it extends the nested Exception.
     */
    private static class IOException extends Exception {
        /**
         * The original exception that caused the failure.
         */
        final Throwable originalException;

        private IOException(Throwable originalException) {
            this.originalException = originalException;
        }
    }

    static class HttpException extends Exception {
        /**
         * The http response error code.
         */
        final int httpErrorCode;

        private HttpException(int httpErrorCode) {
            this.httpErrorCode = httpErrorCode;
        }
    }

    /**
     * This member class shadows java.lang.Exception inside OperaPlayListRequest, so the nested
     * exceptions extend it.
     */
    static class Exception extends java.lang.Exception {
    }
}
