/*
 * Uploads a file or bitmap to a storage bucket on a background thread and reports progress and
 * outcome to a listener. uploadObject reads the bytes (a PNG-compressed bitmap or the contents of
 * a URI), refreshes the OAuth access token, builds the media-upload URL and POSTs the bytes
 * through sendRequest. sendRequest posts progress events while it writes the body. The JSON reply
 * is stored in the response field, and UploadHandler then passes event 55 with it to the listener,
 * or event 0 on failure. refreshAccessToken must run before the Authorization header is built,
 * because it saves the token that the header reads.
 */
package devTools;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.global.PaptapApplication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {
    public interface UploadListener {

        void onUploadEvent(int evenType, JSONObject receivedObject);
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the uploader must
     * be created on a thread that has one, and listener calls arrive on that thread.
     */
    private final UploadHandler handler = new UploadHandler(this);
    private UploadListener listener;
    /**
     * Used when a caller passes a null bucket name to buildUploadUrl.
     */
    private String bucketName = "example-bucket";
    private String projectId = "YOUR_PROJECT_ID";
    /**
     * Built once from the "bucketUrl" setting at construction, so later changes to that setting do
     * not affect this instance.
     */
    private String uploadBaseUrl = String.format("%s/upload/storage/v1/b/", AppUtils.getSetting("bucketUrl"));

    public FileUploader(UploadListener listener) {
        this.listener = listener;
    }

    /**
     * Passes no bitmap, so the bytes are always read from the URI.
     */
    public void upload(String bucketName, String pathName, ContentType contentType, Uri uri) {
        uploadBitmap(bucketName, pathName, contentType, uri, null);
    }

    /**
     * Passes an empty friendly name, so the reply's serverUrl field is an empty string.
     */
    public void uploadBitmap(String bucketName, String pathName, ContentType contentType, Uri uri, Bitmap bitmap) {
        uploadObject(bucketName, pathName, contentType, uri, bitmap, "");
    }

    /**
     * Each call starts its own thread, but concurrent uploads share one response field and one
     * handler.
     */
    public void uploadObject(final String bucketName, final String pathName, final ContentType contentType, final Uri uri, final Bitmap bitmap, final String friendlyName) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                byte[] inputData;
                // When both a bitmap and a URI are given, the bitmap is used and the URI is
                // ignored.
                if (bitmap != null)
                    inputData = compressBitmap(bitmap);
                else
                    inputData = readUri(uri);
                // A null result means the read failed; an empty array is not null, so it still
                // goes on to upload zero bytes.
                if (inputData == null) {
                    handler.sendEmptyMessage(0);
                    return;
                }

                // If the refresh fails, the access token saved earlier is used in the header
                // instead.
                refreshAccessToken();
                String url = buildUploadUrl(bucketName, pathName);

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", contentType.toString());
                headers.put("Content-Length", String.valueOf(inputData.length));
                headers.put("Authorization", String.format("Bearer %s", AppUtils.getSetting("googleAccessToken")));

                // "-1" is the marker sendRequest returns when an IOException occurs before any
                // reply text was read.
                String response = sendRequest(url, "POST", headers, "", inputData);
                if (response.equals("-1")) {
                    handler.sendEmptyMessage(0);
                } else {
                    // If the reply is not valid JSON, the stack trace is printed and the listener
                    // receives no event.
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        responseJSON.put("serverUrl", friendlyName);

                        // The field is set before message 55 is sent, so handleMessage reads this
                        // reply rather than an older one.
                        FileUploader.this.response = responseJSON;
                        handler.sendEmptyMessage(55);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

        }).start();
    }

    /**
     * Written by the upload thread and read by UploadHandler; event 0 carries whatever was stored
     * last, which may be null.
     */
    JSONObject response;

    /**
     * Example: bucket "b" and path "img/a b.png" give
     * ".../b/o?uploadType=media&key=…&name=img%2Fa%20b.png&predefinedAcl=publicRead". The bucket
     * name is inserted without encoding.
     */
    private String buildUploadUrl(String bucketName, String pathName) {
        String url;
        if (bucketName == null)
            bucketName = this.bucketName;

        // The object name is encoded for the query, so characters such as '&' or '?' in pathName
        // stay part of the name.
        pathName = Uri.encode(pathName);
        url = String.format("%s%s/o?uploadType=media&key=%s&name=%s&predefinedAcl=%s",
                uploadBaseUrl,
                bucketName,
                AppUtils.getSetting("apiKey"),
                pathName,
                PredefinedAcl.publicRead);

        return url;
    }

    /**
     * Requests a new access token with the refresh-token grant and saves it as
     * "googleAccessToken". Any failure is only printed, and the saved token stays as it was.
     */
    private void refreshAccessToken() {
        try {

            JSONObject input = new JSONObject();
            input.put("grant_type", "refresh_token");
            // Each value is URL-encoded here, before jsonToParams turns the object into the form
            // body.
            input.put("client_id", URLEncoder.encode(AppUtils.getSetting("googleClientId"), "utf-8"));
            input.put("client_secret", URLEncoder.encode(AppUtils.getSetting("googleClientSecret"), "utf-8"));
            input.put("refresh_token", URLEncoder.encode(AppUtils.getSetting("googleRefreshToken"), "utf-8"));

            String content = AppUtils.jsonToParams(input, true, false);
            String result = request("https://accounts.google.com/o/oauth2/token", "POST", null, content);

            try {
                JSONObject resultJSON = new JSONObject(result);
                // getString throws when the reply has no access_token, for example an error reply;
                // the exception is caught below.
                String accessToken = resultJSON.getString("access_token");
                AppUtils.saveSetting("googleAccessToken", accessToken);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the file is not found or a read fails. It returns an empty array when the
     * content resolver gives no stream.
     */
    private byte[] readUri(Uri uri) {
        byte[] result = new byte[0];
        try {

            InputStream fileInputStream;
            // Anything other than a content URI, including a URI without a scheme, is read as a
            // plain file path.
            if (!"content".equals(uri.getScheme()))
                fileInputStream = new FileInputStream(uri.getPath());
            else
                fileInputStream = PaptapApplication.getAppContext().getContentResolver().openInputStream(uri);

            if (fileInputStream != null) {
                // Copies the stream in 8 KB chunks until read returns -1.
                byte[] data = new byte[8192];
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();

                try {
                    int count;
                    while ((count = fileInputStream.read(data)) != -1)
                        resultStream.write(data, 0, count);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }

                result = resultStream.toByteArray();
            }
        } catch (FileNotFoundException e) {
            System.out.println("File Not Found.");
            e.printStackTrace();
            return null;
        }

        return result;
    }

    public byte[] compressBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the upload holds the bitmap's full pixel data.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, stream);
        byte[] bitmapdata = stream.toByteArray();

        return bitmapdata;
    }

    /**
     * Sends only a form body and no raw bytes.
     */
    private String request(String url, String method, HashMap<String, String> headers, String params) {

        return sendRequest(url, method, headers, params, null);
    }

    /**
     * Returns the reply body with its lines joined and line breaks dropped. On IOException "-1" is
     * appended, so the result equals "-1" only when nothing was read before the failure.
     */
    private String sendRequest(String url, String method, HashMap<String, String> headers, String params, byte[] rawData) {
        StringBuilder response = new StringBuilder();
        try {
            URL serverUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) serverUrl.openConnection();
            urlConnection.setRequestMethod(method);
            // the request body (form or file) is written below, which the connection must allow
            urlConnection.setDoOutput(true);

            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    urlConnection.setRequestProperty(headerName, headers.get(headerName));
                }
            }

            // params must not be null; an empty string skips the form body.
            if (!params.isEmpty()) {
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(params);

                out.flush();
                out.close();
            }

            if (rawData != null) {
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());

                int count = 0;
                // One progress object is reused for every event, and the same "step" value is put
                // into it each time.
                JSONObject progress = new JSONObject();

                // Write byte by byte, reporting progress every 100 bytes
                for (byte b : rawData) {
                    count++;
                    out.write(b);

                    // Progress fires every 100 bytes, each time with step 100, so a 1,050-byte
                    // upload gives 10 events; the handler hands each to the listener on the
                    // thread that made the uploader.
                    if (count % 100 == 0) {
                        out.flush();

                        try {
                            progress.put("step", 100);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Posted as a Runnable that calls the listener directly, so it does not go
                        // through handleMessage or its weak-reference check.
                        handler.post(() -> listener.onUploadEvent(56, progress));
                    }
                }

                out.flush();
                out.close();
            }

            BufferedReader in;
            String line;

            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            while ((line = in.readLine()) != null)
                response.append(line);

        } catch (IOException ex) {
            response.append("-1");
            ex.printStackTrace();
        }

        return response.toString();
    }

    /**
     * Holds the uploader through a weak reference, so queued messages do not keep it from being
     * collected; once it is gone, messages are dropped.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<FileUploader> outerRef;
        public UploadHandler(FileUploader outer) {
            outerRef = new WeakReference<FileUploader>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            FileUploader outer = outerRef.get();
            if (outer != null)
                outer.listener.onUploadEvent(msg.what, outer.response);
        }
    }

    /**
     * toString returns the MIME type, which is sent as the Content-Type header.
     */
    public enum ContentType {
        json("application/json"),
        xml("application/xml"),
        zip("application/zip"),
        pdf("application/pdf"),
        sql("application/sql"),
        doc("application/msword"),
        docx("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        xls("application/vnd.ms-excel"),
        xlsx("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        mpeg("audio/mpeg"),
        vorbis("audio/vorbis"),
        multipartForm("multipart/form-data"),
        css("text/css"),
        html("text/html"),
        csv("text/csv"),
        txt("text/plain"),
        png("image/png"),
        jpg("image/jpeg"),
        gif("image/gif");

        private String mimeType;

        private ContentType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return this.mimeType;
        }
    }

    public enum PredefinedAcl {
        authenticatedRead("authenticatedRead"),
        /**
         * Named none because private is a Java keyword; toString still yields the value "private".
         */
        none("private"),
        projectPrivate("projectPrivate"),
        publicRead("publicRead"),
        publicReadWrite("publicReadWrite"),
        bucketOwnerFullControl("bucketOwnerFullControl"),
        bucketOwnerRead("bucketOwnerRead");

        private String aclValue;

        private PredefinedAcl(String aclValue) {
            this.aclValue = aclValue;
        }

        @Override
        public String toString() {
            return this.aclValue;
        }
    }
}
