package devTools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from a URL (first parameter) into a local path (second
 * parameter) and hands the saved path, or null on failure, to the callback.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    /**
     * Size of each read and write chunk in bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    private int requestId;
    private DownloadTask.JsonCallback callback;
    private Context context;

    public interface JsonCallback {
        /**
         * The second argument is the saved file path, or null on failure. It is not JSON text.
         */
        void getJSON(int callbackId, String json);
    }

    public DownloadTask(int callbackId, DownloadTask.JsonCallback callback, Context context) {
        this.callback = callback;
        this.requestId = callbackId;
        this.context = context;
    }

    protected String downloadFile(String... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {

            // params[0] is the URL and params[1] is the destination path. If either is missing,
            // the exception is caught and null is returned.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any response other than 200 returns null before the destination file is created.
                return null;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(params[1]);


            byte data[] = new byte[BUFFER_SIZE];
            long total = 0;
            int count;
            // Progress is a whole percentage. For example, 4096 of 16384 bytes gives 25. It is not
            // published when the server sends no length.
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    // On cancel this returns null and leaves any bytes already written at
                    // params[1]. AsyncTask then calls onCancelled instead of onPostExecute, so the
                    // callback is not invoked.
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // A failure after the output file is opened also leaves a partial file behind.
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return params[1];
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        return this.downloadFile(params);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Hook for subclasses. The default only forwards to AsyncTask.
        onProgress(progress);
    }

    protected void onProgress(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void deliverResult(String result) {
        // Runs on the main thread, and callback must be non-null.
        this.callback.getJSON(requestId, result);
    }
}
