/*
 * Runs an HTTP request off the main thread and delivers the response body as one string, together
 * with the caller's request id, to a JsonCallback on the main thread. execute() parameters go
 * through doInBackground to sendRequest by position: URL, an argument for
 * RequestUtils.Params.buildParams, an optional POST body, then two optional header values.
 * onPostExecute hands the result to notifyResult. fetchUrl and queryApi are separate GET helpers
 * that block the calling thread and return null on failure.
 */
package devTools;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class HttpRequestTask extends AsyncTask {
    /**
     * Copied onto every connection that sendRequest opens; within this class the map is only read.
     */
    private HashMap<String, String> requestHeaders = new HashMap<String, String>();
    private JsonCallback callback;
    /**
     * Returned to the callback so the caller can tell responses apart; sendRequest sets it to 0
     * when an IOException occurs.
     */
    private int requestId;
    private Context context;

    public interface JsonCallback {
        void getJSON(int requestId, String json);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask passes an Object array; copying it into a String[] throws
        // ArrayStoreException if any element is not a String.
        return sendRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    public HttpRequestTask(int requestId, JsonCallback callback, Context context) {
        this.callback = callback;
        this.requestId = requestId;
        this.context = context;
    }

    /**
     * With no callback, notifyResult does nothing, so this form suits the blocking helpers
     * fetchUrl and queryApi.
     */
    public HttpRequestTask(Context context) {
        this.context = context;
    }

    /**
     * Needs at least two entries because params[1] is always read; three or more make a POST with
     * params[2] as body, and four or more also read params[3] and params[4] as headers, so that
     * case needs five entries.
     */
    protected String sendRequest(String... params) {
        String url = params[0];
        String data = "";
        boolean isPost = false;
        boolean setZooToken = false;

        if (params.length > 2) {
            isPost = true;
            data = params[2];
            if (params.length > 3)
                setZooToken = true;
        }
        HttpURLConnection urlConnection;
        StringBuilder result = new StringBuilder();

        try {
            String dataBuilder = "";

            dataBuilder = RequestUtils.Params.buildParams(params[1], context);

            // The common query parameters are appended unless the request carries its own
            if (!setZooToken && !data.contains("deviceID"))
                url = String.format(params[0].contains("?") ? "%s&%s" : "%s?%s", params[0], dataBuilder);
            URL urlPath = new URL(url);
            urlConnection = (HttpURLConnection) urlPath.openConnection();
            // These run first, so any same-named header set in the POST branch below overwrites
            // the value from the map.
            for (String key : requestHeaders.keySet())
            {
                urlConnection.setRequestProperty(key, requestHeaders.get(key));
            }

            if (isPost) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
                urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                if (setZooToken) {
                    urlConnection.setRequestProperty("programId", params[3]);
                    urlConnection.setRequestProperty("programKey", params[4]);
                    urlConnection.setRequestProperty("ZooZResponseType", "JSon");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                }
                // Output must be enabled before getOutputStream, otherwise writing the body fails.
                urlConnection.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());

                wr.write(data);
                wr.flush();
                wr.close();
            }
            // HttpURLConnection throws IOException here for error status codes, which sends
            // control to the catch block.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            String inputLine;
            // readLine drops line terminators, so a multi-line body comes back joined with no
            // newlines.
            while ((inputLine = in.readLine()) != null) {
                result.append(inputLine);
            }
        } catch (IOException e) {
            // Anything read before the failure is still returned, and the callback sees request id
            // 0.
            requestId = 0;
            e.printStackTrace();
        }

        return result.toString();
    }

    protected void notifyResult(String json) {
        if (callback != null)
            callback.getJSON(requestId, json);
    }

    /**
     * Blocking GET; any exception, including a malformed URL, is printed and yields null.
     */
    public String fetchUrl(String url) {
        try {
            URL updateURL = new URL(url);
            URLConnection conn = updateURL.openConnection();
            InputStream in = conn.getInputStream();
            String data = AppUtils.readStream(in);

            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return  null;
    }

    public String queryApi(String endpoint, String action) {
        return queryApi(endpoint, action, "");
    }

    public String queryApi(String endpoint, String action, String filter) {
        // Unlike sendRequest, the common parameters here are built from two null arguments.
        String common = RequestUtils.Params.buildParams(null, null);
        // An empty filter becomes "1=1", so action "list" on endpoint "users" gives
        // "<setting>/api/users.php?action=list&1=1&<common>".
        if (filter.equals(""))
            filter = "1=1";
        String baseUrl = String.format("%s/api/%s.php?action=%s&%s&%s",
                AppUtils.getSetting("paptapUrl", context),
                endpoint,
                action,
                filter,
                common
        );

        try {
            URL url = new URL(baseUrl);
            URLConnection conn = url.openConnection();
            InputStream in = conn.getInputStream();
            String data = AppUtils.readStream(in);
            return data;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return  null;
    }
}
