/*
 * Keeps a local SQLite table, tbl_documents, in step with a server JSON list of document records
 * for the current business id, reads those rows back, and handles local files for upload and
 * viewing. syncDocuments parses each JSON object with parseDocument and upserts it with
 * saveDocument, keyed on the server record id. It then deletes local rows whose server id was not
 * in the batch; a first record with recordID "0" instead clears every row for the business.
 * getFileParts and readFileAsBase64 turn a picked Uri into a path, extension, name and Base64
 * payload, which sendFile posts over HTTP, with the JSON reply reaching the Listener through
 * getJSON. The static methods use the application context and the session's business id, while the
 * instance methods need the two-argument constructor.
 */
package com.biz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewGroup;

import com.app.model.AppState;
import com.app.model.Settings2;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpRequestTask.JsonCallback so the task started in sendFile can hand its reply back;
 * getJSON forwards it unchanged to the listener.
 */
public class DocumentHelper implements HttpRequestTask.JsonCallback {

    // region Variable Declaration

    private Listener listener;
    /**
     * Used only by sendFile to show the offline toast, so sendFile needs it non-null whenever no
     * network is available.
     */
    private Activity activity;

    // endregion

    public DocumentHelper(){}

    public DocumentHelper(Activity activity, Listener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    public static void syncDocuments(JSONArray jsonData) {

        try {

            // A first record with recordID "0" marks an empty server list; an array with no
            // element 0 throws JSONException here, which is caught below and leaves the table
            // untouched.
            if(!jsonData.getJSONObject(0).getString("recordID").equals("0")) {

                ArrayList<String> docsList = new ArrayList<>();

                for (int i = 0; i < jsonData.length(); i++) {

                    Settings2 rewardDocument;
                    rewardDocument = DocumentHelper.parseDocument(jsonData.getJSONObject(i));

                    DocumentHelper.saveDocument(rewardDocument);

                    // Collects each record's quoted, escaped server id for the NOT IN list; for
                    // example, ids 12 and 15 give '12','15'.
                    docsList.add("'" + AppUtils.escapeSql(rewardDocument.getCurrentStamps()) + "'");
                }

                if (docsList.size() > 0) {

                    //Delete stored documents that were not delivered by the server
                    String docItems = TextUtils.join(",", docsList);

                    // Runs only after every record is saved, and removes this business's rows
                    // whose do_server_id is absent from the batch; stored ids 10 and 12 against
                    // the batch '12','15' delete only 10.
                    String query = String.format("delete from tbl_documents where do_biz_id=%s and do_server_id not in (%s)", AppState.Session.appSettings.getBizId(), docItems);

                    new DatabaseHelper(PaptapApplication.getAppContext()).executeSql(query);
                }
            } else {

                // recordID "0" removes every document stored for the business.
                String query = String.format("delete from tbl_documents where do_biz_id=%s", AppState.Session.appSettings.getBizId());

                new DatabaseHelper(PaptapApplication.getAppContext()).executeSql(query);
            }
        } catch(JSONException e) {

            // A JSONException while reading the array stops the sync part-way; records saved
            // before it remain and no stale-row deletion runs.
            e.printStackTrace();
        }
    }

    /**
     * Upserts one parsed record: it looks up the local do_id by business and server id, inserts a
     * full row when none exists, and otherwise updates only the send date, receive date, title and
     * url.
     */
    public static void saveDocument(Settings2 rewardDocument) {

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());

        String savedId = db.querySingleValue(String.format("select do_id from tbl_documents where do_biz_id=%s and do_server_id='%s'", AppState.Session.appSettings.getBizId(), AppUtils.escapeSql(rewardDocument.getCurrentStamps())));

        String query;

        // An empty string from the lookup is taken as no existing row.
        if(savedId.equals(""))
            query = String.format("insert INTO tbl_documents (do_id,do_biz_id,do_cust_id,do_server_id,do_date,do_send_date,do_receive_date,do_type,do_title,do_url,do_added_by,do_external_id,do_view,do_form_id,do_local_path) VALUES (%s, %s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','')",
                    (savedId.equals("") ? "NULL" : savedId), AppState.Session.appSettings.getBizId(), AppUtils.escapeSql(AppGlobals.Device.deviceId), AppUtils.escapeSql(rewardDocument.getCurrentStamps()), AppUtils.escapeSql(rewardDocument.getRewardType()), AppUtils.escapeSql(rewardDocument.getExpiryDate()), AppUtils.escapeSql(rewardDocument.getMaxStamps()),
                    AppUtils.escapeSql(rewardDocument.getStatus()), AppUtils.escapeSql(rewardDocument.getLastUpdate()), AppUtils.escapeSql(rewardDocument.getStampType()), AppUtils.escapeSql(rewardDocument.getCardNumber()), AppUtils.escapeSql(rewardDocument.getStampsRequired()),
                    AppUtils.escapeSql(rewardDocument.getBonusPoints()), AppUtils.escapeSql(rewardDocument.getRewardThreshold()));
        else
            query = String.format("update tbl_documents set do_send_date='%s',do_receive_date='%s',do_title='%s',do_url='%s' where do_id=%s",
                    AppUtils.escapeSql(rewardDocument.getExpiryDate()), AppUtils.escapeSql(rewardDocument.getMaxStamps()), AppUtils.escapeSql(rewardDocument.getLastUpdate()), AppUtils.escapeSql(rewardDocument.getStampType()), savedId);

        db.executeSql(query);
    }

    /**
     * Returns the current business's documents, newest do_date first; an empty docExternalId
     * returns all of them, otherwise only rows whose do_server_id equals it.
     */
    public static ArrayList<Settings2> loadDocuments(String docExternalId) {

        ArrayList<Settings2> savedDocs = new ArrayList<>();

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());

        String whereType = "";

        if(!docExternalId.equals("")) {

            whereType = String.format(" and do_server_id = '%s' ", AppUtils.escapeSql(docExternalId));
        }

        String query = String.format("select * from tbl_documents where do_biz_id=%s %s order by do_date desc", AppState.Session.appSettings.getBizId(), whereType);

        Cursor cursor = db.rawQuery(query);

        // With no rows the list comes back empty; moveToFirst runs only when the count is above
        // zero, so the do-while always starts on a valid row.
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();

            do {

                Settings2 doc = new Settings2();

                // The column-to-setter mapping mirrors parseDocument and saveDocument, so a getter
                // yields the same field whether the object came from JSON or from the table; do_id
                // goes into setRewardCount, which the JSON path never sets.
                doc.setRewardCount(cursor.getString(cursor.getColumnIndex("do_id")));
                doc.setCurrentStamps(cursor.getString(cursor.getColumnIndex("do_server_id")));
                doc.setStampType(cursor.getString(cursor.getColumnIndex("do_url")));
                doc.setCardNumber(cursor.getString(cursor.getColumnIndex("do_added_by")));
                doc.setRewardThreshold(cursor.getString(cursor.getColumnIndex("do_form_id")));
                doc.setStampsRequired(cursor.getString(cursor.getColumnIndex("do_external_id")));
                doc.setBonusPoints(cursor.getString(cursor.getColumnIndex("do_view")));
                doc.setLastUpdate(cursor.getString(cursor.getColumnIndex("do_title")));
                doc.setRewardType(cursor.getString(cursor.getColumnIndex("do_date")));
                doc.setExpiryDate(cursor.getString(cursor.getColumnIndex("do_send_date")));
                doc.setMaxStamps(cursor.getString(cursor.getColumnIndex("do_receive_date")));
                doc.setStatus(cursor.getString(cursor.getColumnIndex("do_type")));
                // A NULL do_local_path becomes "", so callers can test against an empty string.
                doc.setProgramType((cursor.getString(cursor.getColumnIndex("do_local_path")) == null) ? "" : cursor.getString(cursor.getColumnIndex("do_local_path")));

                savedDocs.add(doc);

            } while (cursor.moveToNext());
        }

        return savedDocs;
    }

    /**
     * Asks the provider for the MediaStore DATA column of the Uri through a CursorLoader run
     * synchronously; it returns null when no cursor comes back, and getColumnIndexOrThrow throws
     * when the column is absent.
     */
    public static String getDataPath(Uri contentUri) {
        String path = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = new CursorLoader(PaptapApplication.getAppContext(), contentUri, proj, null, null, null).loadInBackground();
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    /**
     * Returns {full path, lowercase extension, lowercase file name} or null;
     * /storage/Docs/Report.PDF gives pdf and report.pdf. The Uri path is tried first, and
     * getDataPath only when that path fails the dot test.
     */
    public static String[] getFileParts(Uri selectedFile) {

        String[] fileParts = new String[3];

        //Try to get the file path
        String path = selectedFile.getPath();

        // lastIndexOf('.') > 0 needs a dot after the first character, so a path with no dot, or
        // only a leading one, goes to the fallback.
        if(!path.isEmpty() && path.lastIndexOf('.') > 0) {

            fileParts[0] = path;
            fileParts[1] = path.substring(path.lastIndexOf('.') + 1, path.length()).toLowerCase();
            fileParts[2] = path.substring(path.lastIndexOf('/') + 1, path.length()).toLowerCase();

            return fileParts;
        } else {

            //Try to get the path from the content provider's data column
            try {

                path = getDataPath(selectedFile);

                if(!path.isEmpty() && path.lastIndexOf('.') > 0) {

                    fileParts[0] = path;
                    fileParts[1] = path.substring(path.lastIndexOf('.') + 1, path.length()).toLowerCase();
                    fileParts[2] = path.substring(path.lastIndexOf('/') + 1, path.length()).toLowerCase();

                    return fileParts;
                }
            } catch (Exception ignored) {}
        }

        return null;
    }

    /**
     * Reads the whole file into memory and Base64-encodes it; a non-null fPath wins over the Uri,
     * a Uri is used only with the content scheme, anything else returns null, and a failure to
     * open returns "0".
     */
    public static String readFileAsBase64(String fPath, Uri selectedFile) {

        String base64String;

        InputStream fis;

        try {

            if(fPath != null) {
                fis = new FileInputStream(fPath);
            } else {
                if (selectedFile != null && selectedFile.getScheme().equals("content")) {
                    fis = PaptapApplication.getAppContext().getContentResolver().openInputStream(selectedFile);
                } else {
                    return null;
                }
            }

            byte[] buffer = new byte[8192];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                // A read error midway is logged, and the bytes read so far are still encoded.
                for (int readNum; (readNum = fis.read(buffer)) != -1; ) {
                    baos.write(buffer, 0, readNum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] bytes = baos.toByteArray();

            // Base64.DEFAULT inserts line breaks into the output, which Uri.encode in sendFile
            // escapes along with the other characters.
            base64String = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();

            base64String = "0";
        }

        return base64String;
    }

    /**
     * Copies eleven server fields into a Settings2 through the setters whose getters saveDocument
     * reads; a missing key stops parsing there, leaving later fields unset, and the partly filled
     * object is still returned.
     */
    public static Settings2 parseDocument(JSONObject jsonObject) {

        Settings2 rewardDocument = new Settings2();

        try {

            rewardDocument.setCurrentStamps(jsonObject.getString("recordID"));
            rewardDocument.setRewardType(jsonObject.getString("add_date"));
            rewardDocument.setExpiryDate(jsonObject.getString("send_date"));
            rewardDocument.setMaxStamps(jsonObject.getString("receive_date"));
            rewardDocument.setStatus(jsonObject.getString("type"));
            rewardDocument.setLastUpdate(jsonObject.getString("title"));
            rewardDocument.setCardNumber(jsonObject.getString("uploaded_by"));
            rewardDocument.setRewardThreshold(jsonObject.getString("form_id"));
            rewardDocument.setStampsRequired(jsonObject.getString("external_id"));
            rewardDocument.setBonusPoints(jsonObject.getString("md_next_view"));
            rewardDocument.setStampType(jsonObject.getString("url"));

        } catch(JSONException e) {

            e.printStackTrace();
        }

        return rewardDocument;
    }

    public static void openFile(String filePath, String ext, Activity activity) {

        try {

            File myFile = new File(filePath);
            // Derive the URI path from the file
            Uri myFileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", myFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // ext must already be lowercase, as getFileParts produces it; any value other than
            // these three leaves the intent without data or type.
            switch (ext) {

                case "pdf":

                    intent.setDataAndType(myFileUri, "application/pdf");
                    break;
                case "doc":

                    intent.setDataAndType(myFileUri, "application/msword");
                    break;
                case "exl":

                    intent.setDataAndType(myFileUri, "application/vnd.ms-excel");
                    break;
            }

            // Grants the viewer read access to the FileProvider Uri; setFlags replaces any flags
            // set earlier.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);

        } catch (ActivityNotFoundException e) {

            // When no app handles the typed intent, this retries with a plain view of the raw path
            // parsed as a Uri; a second ActivityNotFoundException here is not caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(filePath)));
        }
    }

    /**
     * Sends the URL-encoded Base64 data, file name and title as the third request argument to the
     * paptapUrl setting's user_documents endpoint with action sendFile and the business id; the
     * reply reaches onResult with task id 87.
     */
    public void sendFile(String base64File, String fileName, String fileTitle) {

        if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {

            String urlParams = String.format("fileData=%s&fileName=%s&title=%s",
                    Uri.encode(base64File),
                    Uri.encode(fileName),
                    Uri.encode(fileTitle)
            );

            new HttpRequestTask(87, this, PaptapApplication.getAppContext()).execute(new String[]{String.format("%s/api/user_documents.php?action=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "sendFile", AppState.Session.appSettings.getBizId()), null, urlParams});
        } else {

            AppUtils.showToast(activity, ((ViewGroup) activity.findViewById(R.id.custom_toast_layout_id)), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Called by HttpRequestTask with the id it was created with; listener must be non-null, which
     * only the two-argument constructor guarantees.
     */
    @Override
    public void getJSON(int taskId, String jsonResult) {

        listener.onResult(taskId, jsonResult);
    }

    /**
     * onResult receives the raw JSON reply string as its Object argument.
     */
    public interface Listener {

        public void onResult(int taskId, Object o);
    }
}
