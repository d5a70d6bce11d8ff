/*
 * Downloads a ZIP from a URL on a background AsyncTask, saves it in a download directory, unpacks
 * it with StorageUtils.unzip and then deletes the ZIP, reporting each stage to registered
 * listeners. startDownload creates one ZipDownloadTask per URL and keeps it in downloadTasks until
 * it completes, fails or is cancelled. The URL is the key for isDownloading, getProgress and
 * cancelDownload. The background thread sends typed DownloadNotification objects through
 * publishProgress, and onProgressUpdate turns each kind into the matching listener callback on the
 * thread AsyncTask delivers progress on. Each callback receives the what object given to
 * startDownload.
 */
package se.fenvifen.opera4everyone.network;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.fenvifen.opera4everyone.utils.L;
import se.fenvifen.opera4everyone.utils.StorageUtils;

/**
 * T is the type of the caller's what object, handed back in every callback so listeners can tell
 * downloads apart.
 */
public final class ZipDownloadManager<T> {

    private static final String TAG = ZipDownloadManager.class.getSimpleName();

    /**
     * Called only when the server's Content-Disposition header yields a usable file name, which
     * then replaces the name given to startDownload.
     */
    public interface DownloadFileNameListener<T> {
        void onZipDownloadGotFilename(T what, String fileName);
    }

    public interface DownloadProgressListener<T> {
        /** @param what is the object passed to {@link ZipDownloadManager#startDownload(Object, String, boolean, File, File, String, PreUnzipHandler)} when
         *         creating the task;
         * @param progress is in percent. */
        void onZipDownloadProgress(T what, int progress);

        /** @param what is the object passed to {@link ZipDownloadManager#startDownload(Object, String, boolean, File, File, String, PreUnzipHandler)} when
         *         creating the task. */
        void onZipIsUnzipping(T what);
    }

    public interface DownloadCompleteListener<T> {
        /** @param what is the object passed to {@link ZipDownloadManager#startDownload(Object, String, boolean, File, File, String, PreUnzipHandler)} when
         *         creating the task. */
        void onZipDownloadComplete(T what);
    }

    public interface DownloadCancelledListener<T> {
        /** @param what is the object passed to {@link ZipDownloadManager#startDownload(Object, String, boolean, File, File, String, PreUnzipHandler)} when
         *         creating the task. */
        void onZipDownloadCancelled(T what);
    }

    public interface DownloadErrorListener<T> {
        /** @param what is the object passed to {@link ZipDownloadManager#startDownload(Object, String, boolean, File, File, String, PreUnzipHandler)} when
         *         creating the task. */
        void onZipDownloadFailed(T what, Exception ex);
    }

    /** {@code Handler} that needs to be executed just before unzipping, it may consume resources required for unzipping
     * that should be otherwise released. */
    public interface PreUnzipHandler<T> {

        /** @param what is the object passed to {@link ZipDownloadManager#startDownload(Object, String, boolean, File, File, String, PreUnzipHandler)} when
         *         creating the task. */
        void onPreUnZip(T what);
    }

    /**
     * Captures only the quoted form, case-sensitively: attachment; filename="maps.zip" captures
     * maps.zip, while an unquoted filename=maps.zip does not match and the caller's name is kept.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    /**
     * Listeners are called in registration order. Duplicates are allowed, so a listener added
     * twice is called twice, and each remove call drops only its first occurrence.
     */
    private final ArrayList<DownloadFileNameListener<T>> downloadFileNameListeners = new ArrayList<DownloadFileNameListener<T>>();
    private final ArrayList<DownloadProgressListener<T>> downloadProgressListeners = new ArrayList<DownloadProgressListener<T>>();
    private final ArrayList<DownloadCompleteListener<T>> downloadCompleteListeners = new ArrayList<DownloadCompleteListener<T>>();
    private final ArrayList<DownloadCancelledListener<T>> downloadCancelledListeners = new ArrayList<DownloadCancelledListener<T>>();
    private final ArrayList<DownloadErrorListener<T>> downloadErrorListeners = new ArrayList<DownloadErrorListener<T>>();

    // running tasks, keyed by their URL
    private final HashMap<String, ZipDownloadTask> downloadTasks = new HashMap<String, ZipDownloadManager<T>.ZipDownloadTask>();


    public boolean isDownloading(final String url) {
        return downloadTasks.containsKey(url);
    }

    /**
     * Returns null when no task is registered for the URL. Otherwise it returns the last whole
     * percent copyStreams recorded, which stays 0 when the server sends no content length.
     */
    public Integer getProgress(final String url) {
        ZipDownloadTask task = downloadTasks.get(url);

        return task == null ? null : task.progress;
    }


    public void addDownloadFileNameListener(final DownloadFileNameListener<T> downloadFileNameListener) {
        downloadFileNameListeners.add(downloadFileNameListener);
    }

    public void removeDownloadFileNameListener(final DownloadFileNameListener<T> downloadFileNameListener) {
        downloadFileNameListeners.remove(downloadFileNameListener);
    }


    public void addDownloadProgressListener(final DownloadProgressListener<T> downloadProgressListener) {
        downloadProgressListeners.add(downloadProgressListener);
    }

    public void removeDownloadProgressListener(final DownloadProgressListener<T> downloadProgressListener) {
        downloadProgressListeners.remove(downloadProgressListener);
    }


    public void addDownloadCompleteListener(final DownloadCompleteListener<T> downloadCompleteListener) {
        downloadCompleteListeners.add(downloadCompleteListener);
    }

    public void removeDownloadCompleteListener(final DownloadCompleteListener<T> downloadCompleteListener) {
        downloadCompleteListeners.remove(downloadCompleteListener);
    }


    public void addDownloadCancelledListener(final DownloadCancelledListener<T> downloadCancelledListener) {
        downloadCancelledListeners.add(downloadCancelledListener);
    }

    public void removeDownloadCancelledListener(final DownloadCancelledListener<T> downloadCancelledListener) {
        downloadCancelledListeners.remove(downloadCancelledListener);
    }


    public void addDownloadErrorListener(final DownloadErrorListener<T> downloadErrorListener) {
        downloadErrorListeners.add(downloadErrorListener);
    }

    public void removeDownloadErrorListener(final DownloadErrorListener<T> downloadErrorListener) {
        downloadErrorListeners.remove(downloadErrorListener);
    }


    /** @param what is any object associated with the task;
     * @param url must not be {@code null};
     * @param fullPath is passed on to {@code StorageUtils.unzip()}, if not set then a missing unzip directory is
     *        created first;
     * @param downloadDirectory must not be {@code null}, the ZIP is downloaded into this directory;
     * @param unzipDirectory the downloaded ZIP is extracted into this directory;
     * @param fileName is the name of the downloaded file unless the server provides one. */
    public void startDownload(final T what,
            final String url,
            final boolean fullPath,
            final File downloadDirectory,
            final File unzipDirectory,
            final String fileName,
            final PreUnzipHandler<T> preUnzipHandler) {
        // A second request for a URL already in progress is only logged: no listener is told, and
        // the running task keeps its own what object.
        if (isDownloading(url)) {
            L.e(TAG, "startDownload(): already downloading from " + url);
        } else {
            final ZipDownloadTask task = new ZipDownloadTask(what, url, fullPath, fileName, preUnzipHandler);

            // Registered before execution starts, so an immediate second startDownload for the
            // same URL is rejected.
            downloadTasks.put(url, task);
            // this executes in a pool of threads
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadDirectory, unzipDirectory);
        }
    }

    public void cancelDownload(final String url) {
        final ZipDownloadTask task = downloadTasks.get(url);

        if (task == null) {
            L.d(TAG, "cancelDownload(" + url + "): no task to cancel ?!");
        } else {
            // cancel(true) marks the task cancelled and may interrupt its thread. The copy loop
            // checks the flag before each buffer, and removal from downloadTasks happens in
            // onCancelled.
            task.cancel(true);
        }
    }


    /**
     * Empty base type so the single AsyncTask progress type can carry file name, percent,
     * unzipping and error notifications.
     */
    private static class DownloadNotification {
    }

    private static final class DownloadFileNameNotification extends DownloadNotification {
        private final String fileName;

        private DownloadFileNameNotification(final String fileName) {
            super();
            this.fileName = fileName;
        }
    }

    /**
     * Performs one download, with the directories passed as execute parameters. It returns true
     * only when both download and unzip succeed.
     */
    private final class ZipDownloadTask extends AsyncTask<File, DownloadNotification, Boolean> {

        private final String TAG = ZipDownloadTask.class.getSimpleName();

        private final T what;
        private final String url;
        /**
         * Not final because a server-provided name replaces the caller's name before the file is
         * created.
         */
        private String zipFileName;
        private final boolean fullPath;
        private final PreUnzipHandler<T> preUnzipHandler;

        /**
         * Written by copyStreams on the background thread and read by getProgress.
         */
        private int progress;

        private ZipDownloadTask(final T what,
                final String url,
                final boolean fullPath,
                final String fileName,
                final PreUnzipHandler<T> preUnzipHandler) {
            super();

            this.what = what;
            this.url = url;
            this.fullPath = fullPath;
            this.zipFileName = fileName;
            this.preUnzipHandler = preUnzipHandler;
        }

        @Override
        protected Boolean doInBackground(final File... directories) {
            // Index 0 is the download directory and index 1 the unzip directory, in the order
            // startDownload passes them.
            return downloadAndUnzip(directories[0], directories[1], fullPath);
        }


        @Override
        protected void onProgressUpdate(final DownloadNotification... notifications) {
            // Every publishProgress call in this class passes exactly one notification, so only
            // the first element is read.
            final DownloadNotification notification = notifications[0];

            if (notification instanceof DownloadFileNameNotification) {
                L.d(TAG, "onProgressUpdate() ->  onZipDownloadGotFilename()");
                for (final DownloadFileNameListener<T> downloadFileNameListener : downloadFileNameListeners) {
                    downloadFileNameListener.onZipDownloadGotFilename(what, ((DownloadFileNameNotification) notification).fileName);
                }
            } else if (notification instanceof DownloadProgressNotification) {
                for (final DownloadProgressListener<T> downloadProgressListener : downloadProgressListeners) {
                    downloadProgressListener.onZipDownloadProgress(what, ((DownloadProgressNotification) notification).progress);
                }
            } else if (notification instanceof DownloadUnzippingNotification) {
                L.d(TAG, "onProgressUpdate() -> onZipIsUnzipping()");
                for (final DownloadProgressListener<T> downloadProgressListener : downloadProgressListeners) {
                    downloadProgressListener.onZipIsUnzipping(what);
                }
            } else if (isCancelled()) {
                L.d(TAG, "onProgressUpdate(): isCancelled");
                onCancelled();
            } else {
                // an error
                removeFromTasks();
                // The task was removed just above, before any listener runs, so an error listener
                // may call startDownload again for the same URL.
                for (final DownloadErrorListener<T> downloadErrorListener : downloadErrorListeners) {
                    L.d(TAG, "onProgressUpdate() -> onZipDownloadFailed()");
                    downloadErrorListener.onZipDownloadFailed(what, ((DownloadErrorNotification) notification).exception);
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // False means an error notification was already published and handled the removal and
            // reporting, so nothing remains to do.
            if (result.booleanValue()) {
                removeFromTasks();

                L.d(TAG, "onPostExecute(true) -> onZipDownloadComplete()");
                for (final DownloadCompleteListener<T> downloadCompleteListener : downloadCompleteListeners) {
                    downloadCompleteListener.onZipDownloadComplete(what);
                }
            } else {
                L.d(TAG, "onPostExecute(false), ignored");
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after cancellation. onProgressUpdate
            // also calls it directly when an error arrives for a cancelled task.
            removeFromTasks();

            L.d(TAG, "onCancelled() ->  onZipDownloadCancelled()");
            for (final DownloadCancelledListener<T> downloadCancelledListener : downloadCancelledListeners) {
                downloadCancelledListener.onZipDownloadCancelled(what);
            }
        }

        private void removeFromTasks() {
            // HashMap.remove returns null when the URL is no longer registered; that case is only
            // logged.
            if (downloadTasks.remove(url) == null) {
                L.e(TAG, "removeFromTasks(): " + url + " task NOT FOUND");
            } else {
                L.d(TAG, "removeFromTasks(): " + url + " task is removed, " + downloadTasks.size() + " task(s) running");
            }
        }

        private boolean downloadAndUnzip(final File downloadDirectory,
                final File unzipDirectory,
                final boolean fullPath) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            File file = null;
            boolean success = false;

            L.d(TAG, "downloadAndUnzip(): connecting to " + url + " ...");

            try {
                // Timeouts come from the package's Timeouts constants; getResponseCode below sends
                // the request and waits for the status.
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setConnectTimeout(Timeouts.DEFAULT_CONNECT_TIMEOUT);
                urlConnection.setReadTimeout(Timeouts.DEFAULT_READ_TIMEOUT);
                final int httpStatusCode = urlConnection.getResponseCode();
                // Integer division accepts only 200–299: 206 / 100 == 2 passes, while 404 / 100 ==
                // 4 goes to the else branch and throws "HTTP 404".
                if (httpStatusCode / 100 == 2) {
                    // retrieve filename suggested by server
                    final String contentDisposition = urlConnection.getHeaderField("Content-Disposition");
                    if (contentDisposition == null) {
                        L.w(TAG, "\"Content-Disposition\" is missing");
                    } else {
                        final Matcher matcher = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
                        // File.getName drops any directory part, so filename="dir/pack.zip"
                        // becomes pack.zip.
                        final String serverFileName = matcher.find() ? new File(matcher.group(1)).getName() : null;
                        // An empty name, "." or ".." is rejected so the file is created directly
                        // in downloadDirectory under a real name; the caller's fileName is used
                        // instead.
                        if (serverFileName != null && !serverFileName.isEmpty() && !".".equals(serverFileName) && !"..".equals(serverFileName)) {
                            zipFileName = serverFileName;
                            L.d(TAG, "downloadAndUnzip(): server provided filename is \"" + zipFileName + "\" ...");
                            publishProgress(new DownloadFileNameNotification(zipFileName));
                        } else {
                            L.e(TAG, "downloadAndUnzip(): failed to get file name from Content-Disposition \"" + contentDisposition + "\"");
                        }
                    }

                    L.d(TAG, "downloadAndUnzip(): downloading \"" + zipFileName + "\" ...");
                    // FileOutputStream truncates an existing file with the same name in
                    // downloadDirectory.
                    file = new File(downloadDirectory, zipFileName);
                    inputStream = urlConnection.getInputStream();
                    outputStream = new FileOutputStream(file);
                    // getContentLength returns -1 when the length is unknown, which turns off
                    // percent reporting in copyStreams.
                    copyStreams(inputStream, outputStream, urlConnection.getContentLength()); // <-- this is where downloading takes place (in a loop)
                    // Closed before unzipping so the ZIP is complete on disk. Setting each stream
                    // to null stops the cleanup below from closing it again.
                    outputStream.close();
                    outputStream = null;

                    // close streams before unzipping
                    inputStream.close();
                    inputStream = null;

                    // call pre-unzip handler (may include releasing of possible resources consumed by it)
                    if (preUnzipHandler != null) {
                        // Runs on the background thread, after the streams are closed and before
                        // unzipping starts.
                        preUnzipHandler.onPreUnZip(what);
                    }

                    // unzip
                    L.d(TAG, "downloadAndUnzip(): unzipping \"" + zipFileName + "\" ...");
                    publishProgress(new DownloadUnzippingNotification());
                    // Skipped when fullPath is true. mkdir creates only the last directory level,
                    // so a missing parent leads to this RuntimeException.
                    if (!fullPath && !unzipDirectory.exists() && !unzipDirectory.mkdir()) {
                        throw new RuntimeException("failed to ensure directory: " + unzipDirectory);
                    }
                    StorageUtils.unzip(file, unzipDirectory, fullPath);
                    outputStream = null;

                    success = true;
                    L.d(TAG, "downloadAndUnzip(): \"" + zipFileName + "\" is successfully downloaded and unzipped");
                } else {
                    throw new IllegalArgumentException("HTTP " + httpStatusCode);
                }
            } catch (final Exception e) {
                // Catches every exception, including the non-2xx status, RuntimeExceptions and
                // cancellation. Each is published as an error notification, and success stays
                // false.
                L.e(TAG, "downloadAndUnzip(): " + e.getClass().getSimpleName() + ", " + e.getMessage());
                publishProgress(new DownloadErrorNotification(e));
            }

            // This cleanup runs on every path; the streams are still non-null only when an
            // exception skipped their normal close.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (final IOException e) {
                    L.d(TAG, "downloadAndUnzip(): failed to close output stream, " + e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    L.d(TAG, "downloadAndUnzip(): failed to close input stream, " + e.getMessage());
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
                L.d(TAG, "downloadAndUnzip(): connection closed");
            }
            // The ZIP is deleted after a successful unzip as well as after a failure, so only the
            // extracted files remain.
            if (file != null && file.exists()) {
                if (file.delete()) {
                    L.d(TAG, "downloadAndUnzip(): downloaded ZIP is deleted");
                } else {
                    L.e(TAG, "downloadAndUnzip(): failed to delete downloaded ZIP");
                }
            }

            return success;
        }

        /**
         * Copies in 4096-byte chunks and publishes a percent whenever it rises. A cancelled task
         * ends with InterruptedIOException instead of returning normally.
         */
        private void copyStreams(final InputStream is, final OutputStream os, final int contentLength) throws IOException {
            final byte[] buffer = new byte[4096];
            int totalReadBytes = 0, readBytes;

            // Checked before every read, so cancellation stops the copy within one buffer.
            while (!isCancelled()) {
                readBytes = is.read(buffer);
                // read returns -1 at end of stream; 0 is also treated as the end.
                if (readBytes <= 0) {
                    return;
                }

                totalReadBytes += readBytes;
                os.write(buffer, 0, readBytes);

                // calculate progress
                if (contentLength > 0) {
                    // The long multiply avoids int overflow once totalReadBytes passes about 21
                    // MB. Example: 4096 bytes of 10000 gives 4096 * 100 / 10000 = 40 percent.
                    int newProgress = (int) (totalReadBytes * 100L / contentLength);
                    // Publishes only when the whole percent grows by at least one, so many small
                    // reads within one percent send a single notification.
                    if (newProgress - progress >= 1) {
                        progress = newProgress;
                        publishProgress(new DownloadProgressNotification(progress));
                    }
                }
            }
            // Reached only when isCancelled() ended the loop.
            throw new InterruptedIOException();
        }

        private boolean demoDownload() {
            int progressMax = 100;

            for (int i = 0; i < progressMax; i++) {
                if (isCancelled()) {
                    break;
                }

                progress = i;
                try {
                    Thread.sleep(100);
                    publishProgress(new DownloadProgressNotification(i));
                } catch (final InterruptedException e) {
                    publishProgress(new DownloadErrorNotification(e));
                }
            }
            publishProgress(new DownloadProgressNotification(progressMax));

            // call pre-unzip handler (may include releasing of possible resources consumed by it)
            if (preUnzipHandler != null) {
                preUnzipHandler.onPreUnZip(what);
            }

            // unzip
            publishProgress(new DownloadUnzippingNotification());

            try {
                Thread.sleep(500);
            } catch (final InterruptedException e) {
                // ignored
            }

            return true;
        }
    }


    /**
     * Percent from 0 to 100 for onZipDownloadProgress.
     */
    private static final class DownloadProgressNotification extends DownloadNotification {
        private final int progress;

        private DownloadProgressNotification(final int progress) {
            super();
            this.progress = progress;
        }
    }

    /** Signals that unzipping has started. */
    private static final class DownloadUnzippingNotification extends DownloadNotification {

        private DownloadUnzippingNotification() {
            super();
        }
    }

    /**
     * Carries the failure for onZipDownloadFailed. It is also produced when a cancelled copy is
     * interrupted, and onProgressUpdate then treats it as a cancellation.
     */
    private static final class DownloadErrorNotification extends DownloadNotification {
        private final Exception exception;

        private DownloadErrorNotification(final Exception exception) {
            super();
            this.exception = exception;
        }
    }

}
