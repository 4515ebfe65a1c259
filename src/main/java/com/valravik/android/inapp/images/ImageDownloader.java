/*
 * Downloads an image over HTTP on the AsyncTask thread pool and decodes it into a Bitmap.
 * Progress, the result or an error goes to the single DownloadListener given at construction.
 * download() and the task callbacks share the set of URLs in flight. A URL is added before its
 * task starts and removed when the task finishes or is cancelled, so a second request for the same
 * URL is dropped in the meantime. A failure in the background work cancels the task, and
 * onCancelled then passes the stored DownloadException to onError. A null decode result reaches
 * onError from onPostExecute instead.
 */
package com.valravik.android.inapp.images;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.valravik.android.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class ImageDownloader {
    private final String tag = getClass().getSimpleName();
    /**
     * Holds the URLs with a task still running. It is added to in download() and removed from in
     * onPostExecute and onCancelled.
     */
    private Set<String> downloading = new HashSet();
    private DownloadListener listener;

    public interface DownloadListener {
        public void onProgress(int percent);

        public void onComplete(Bitmap bitmap, int index);

        public void onError(DownloadException exception);
    }

    /**
     * Carries the failure handed to onError. The callers below set statusCode to 0 for a bad
     * content length, -1 for a thrown error and 1 for a decode failure.
     */
    public static final class DownloadException extends Throwable {
        private int statusCode;

        public DownloadException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Copies the message, cause and stack trace of the wrapped throwable instead of making it
         * the cause.
         */
        public DownloadException(Throwable other) {
            super(other.getMessage(), other.getCause());
            this.setStackTrace(other.getStackTrace());
        }

        public DownloadException withStatusCode(int code) {
            this.statusCode = code;
            return this;
        }
    }

    public ImageDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts an asynchronous fetch unless one for the same URL is still running. index is handed
     * back unchanged to onComplete so the caller can tell which request finished. With
     * reportProgress the whole body is buffered in memory to compute percentages; otherwise it is
     * decoded straight from the stream.
     */
    public void download(final String url, final boolean reportProgress, final int index) {
        if (downloading.contains(url)) {
            Logger.warnTagged(this.tag, "a download for this url is already running, no further download will be started");
            return;
        }

        this.downloading.add(url);

        new AsyncTask<Void, Integer, Bitmap>() {
            // Set on the background thread before cancel(true) and read later in onCancelled.
            private DownloadException exception;

            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                ByteArrayOutputStream outputStream = null;
                InputStream inputStream = null;

                Bitmap bitmap;

                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    if (reportProgress) {
                        urlConnection.connect();
                        final int contentLength = urlConnection.getContentLength();
                        if (contentLength <= 0) {
                            exception = new DownloadException("Invalid content length. The URL is probably not pointing to a file")
                                    .withStatusCode(0);
                            this.cancel(true);
                        }
                        inputStream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                        outputStream = new ByteArrayOutputStream();

                        final byte[] buffer = new byte[8192];
                        int bytesRead;
                        long total = 0;
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            total += bytesRead;
                            outputStream.write(buffer, 0, bytesRead);
                            // Example: with contentLength 20000 and 8192 bytes read so far, this
                            // publishes 8192*100/20000 = 40. total is a long, so the
                            // multiplication does not overflow for large bodies.
                            publishProgress((int) (total * 100 / contentLength));
                        }
                        bitmap = BitmapFactory.decodeByteArray(outputStream.toByteArray(), 0, outputStream.size());
                    } else {
                        inputStream = urlConnection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                } catch (Throwable ex) {
                    // If the task was already cancelled, the exception stored earlier is kept
                    // rather than overwritten.
                    if (!isCancelled()) {
                        exception = new DownloadException(ex).withStatusCode(-1);
                        this.cancel(true);
                    }
                    return null;
                } finally {
                    // Runs on success and on failure. Close errors are only printed, so they
                    // cannot replace the decoded bitmap returned below.
                    try {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return bitmap;
            }

            protected void onPreExecute() {
                Logger.debugTagged(tag, "starting download");
            }

            protected void onProgressUpdate(Integer... progress) {
                listener.onProgress(progress[0]);
            }

            // Runs on the main thread only for tasks that were not cancelled, so a null result
            // here means decoding produced no bitmap.
            protected void onPostExecute(Bitmap result) {
                if (result == null) {
                    Logger.errorTagged(tag, "factory returned a null result");
                    listener.onError(new DownloadException("downloaded file could not be decoded as bitmap").withStatusCode(1));
                } else {
                    Logger.debugTagged(tag, "download complete, " + result.getByteCount() + " bytes transferred");
                    listener.onComplete(result, index);
                }

                // Frees the URL so the same image can be requested again.
                downloading.remove(url);
                System.gc();
            }

            // Reached after any cancel(true) from the background work, and reports the exception
            // stored there.
            protected void onCancelled() {
                downloading.remove(url);
                listener.onError(this.exception);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
