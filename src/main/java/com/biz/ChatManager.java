/*
 * Keeps a chat between a business and a customer in the local tbl_Chat table and syncs it with the
 * server. Reads pick the newest messages for one business and customer and map each row onto a
 * Booking object through its booking setters. sendChat posts a message together with the highest
 * stored message id, and getJSON saves the messages in the reply into the same table and then
 * notifies the ResultListener. The static lastMessageId and totalChatCount are shared by all
 * instances and overwritten by each call that sets them.
 */
package com.biz;

import android.database.Cursor;

import com.app.model.AppState;
import com.app.model.Booking;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatManager implements HttpRequestTask.JsonCallback {

    /**
     * Highest stored msg_id from the last getLastMessageId call made with permChatId true; "0"
     * when that chat had no rows.
     */
    public static String lastMessageId = "0";
    /**
     * Message count of the chat most recently loaded, which can exceed the number of rows
     * returned.
     */
    public static int totalChatCount;
    /**
     * Number of newest messages loadChatMessages returns when no limit is given.
     */
    public static int defaultChatLimit = 20;
    /**
     * Task id that ties sendChat's request to the handling in getJSON.
     */
    static int chatRequestCode = 16;

    private ResultListener listener;
    private int listenerId;
    /**
     * Business of the last sendChat call. getJSON saves received messages under it, so a second
     * send before the first reply arrives changes which business those messages are stored for.
     */
    private String bizId = "0";

    /**
     * Without a listener, getJSON only saves messages.
     */
    public ChatManager() {
    }

    public ChatManager(int referenceId, ResultListener listener) {
        this.listener = listener;
        this.listenerId = referenceId;
    }

    public static String getLastMessageId(String bizId, String custId) {
        return getLastMessageId(bizId, custId, true);
    }

    /**
     * Returns max(msg_id) as text, or "0" when the chat has no rows and max gives null. With
     * permChatId false, the static lastMessageId is left unchanged.
     */
    public static String getLastMessageId(String bizId, String custId, boolean permChatId) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());

        String sLastId = db.querySingleValue(String.format(
                "select max(msg_id) from tbl_Chat where msg_biz_id = %s and msg_cust_id='%s'", bizId, AppUtils.escapeSql(custId)));

        if (AppUtils.isNullOrEmpty(sLastId)) {
            sLastId = "0";
        }

        if (permChatId) {
            lastMessageId = sLastId;
        }

        return sLastId;
    }

    public static ArrayList<Booking> loadChatMessages(String bizId, String customerId) {
        return loadChatMessages(bizId, customerId, defaultChatLimit);
    }

    /**
     * The inner query takes the newest limit rows by msg_time and the outer query sorts them
     * oldest first. For a chat of 50 messages with limit 20, this returns messages 31 to 50 in
     * time order and sets totalChatCount to 50.
     */
    public static ArrayList<Booking> loadChatMessages(String bizId, String customerId, int limit) {

        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
        ArrayList<Booking> msgList = new ArrayList<>();
        String customerIdSql = AppUtils.escapeSql(customerId);

        // Total number of messages in this chat
        totalChatCount = db.queryInt(String.format("select count(msg_id) from tbl_Chat where msg_biz_id=%s and msg_cust_id = '%s'", bizId, customerIdSql));

        Cursor mCursor = db.rawQuery(String.format("select * from (" +
                "select * from tbl_Chat where msg_biz_id=%s and msg_cust_id = '%s' order by msg_time desc limit %s)" +
                " order by msg_time", bizId, customerIdSql, limit));

        if (mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            do {
                Booking bookObj = new Booking();

                // The same CustomerApi.getCustomerPic result for this business and customer goes
                // into every message's description.
                String bizName = CustomerApi.getCustomerPic(bizId, customerId);
                String strMsgId = mCursor.getString(mCursor.getColumnIndex("msg_id"));
                String strMsgText = mCursor.getString(mCursor.getColumnIndex("msg_text"));
                String strMsgDirection = mCursor.getString(mCursor.getColumnIndex("msg_sent"));
                String strMsgTime = mCursor.getString(mCursor.getColumnIndex("msg_time"));
                String strMsgNew = mCursor.getString(mCursor.getColumnIndex("msg_new"));
                String strCustId = mCursor.getString(mCursor.getColumnIndex("msg_cust_id"));

                // Field mapping used throughout this class: text in EndDate, direction in
                // StartDate, time in Reason, the new flag in Active, customer id in Title and
                // picture in Description. msg_id must parse as an int.
                bookObj.setOrderNumber(Integer.parseInt(strMsgId));
                bookObj.setEndDate(strMsgText);
                bookObj.setStartDate(strMsgDirection);
                bookObj.setReason(strMsgTime);
                // Only "1" counts as new.
                bookObj.setActive(strMsgNew.equals("1"));
                bookObj.setTitle(strCustId);
                bookObj.setDescription(bizName);

                msgList.add(bookObj);
            }
            while (mCursor.moveToNext());

            // Runs only after at least one row was read. It clears msg_new for every message of
            // this chat, not just the ones returned, while the returned objects keep the flags
            // read before the update.
            db.executeSql(String.format("update tbl_Chat set msg_new=0 where msg_biz_id=%s and msg_cust_id = '%s'", bizId, customerIdSql));

        }
        mCursor.close();

        return msgList;
    }


    /**
     * Placeholder with id -99, direction "0", empty text and time, and no picture.
     */
    public static com.app.model.Booking emptyMessage(String custId) {
        Booking bookObj = new Booking();

        bookObj.setOrderNumber(-99);
        bookObj.setEndDate("");
        bookObj.setStartDate("0");
        bookObj.setReason("");
        bookObj.setActive(false);
        bookObj.setTitle(custId);

        return bookObj;
    }

    /**
     * Each message is saved on its own, so one that lacks a key or has a non-numeric ch_id is
     * skipped silently while the rest are still saved. cust_pic is read into the Booking, but
     * saveMessage does not store it.
     */
    public static void saveMessagesFromJson(String bizId, JSONArray chatMsgs) {

        for (int j = 0; j < chatMsgs.length(); j++) {
            try {
                JSONObject jsonMsg = chatMsgs.getJSONObject(j);

                Booking bookObj = new Booking();
                bookObj.setOrderNumber(Integer.parseInt(jsonMsg.getString("ch_id")));
                bookObj.setReason(jsonMsg.getString("ch_time"));
                bookObj.setEndDate(jsonMsg.getString("ch_message"));
                bookObj.setStartDate(jsonMsg.getString("ch_dir"));
                bookObj.setTitle(jsonMsg.getString("cust_id"));
                bookObj.setDescription(jsonMsg.getString("cust_pic"));

                saveMessage(bizId, bookObj);

            } catch (Exception e) {
            }
        }
    }

    public static void saveMessage(String bizId, Booking book) {
        DatabaseHelper db = new DatabaseHelper(PaptapApplication.getAppContext());
        // msg_new is not in the column list, so an inserted or replaced row gets that column's
        // default instead of keeping an earlier value. The id and bizId go in unquoted.
        db.executeSql(String.format(
                "insert or replace into tbl_Chat " +
                        "(msg_id,msg_biz_id,msg_cust_id,msg_text,msg_sent,msg_time) " +
                        "values (%s,%s,'%s','%s','%s','%s')",
                book.getOrderNumber(), bizId, AppUtils.escapeSql(book.getTitle()), AppUtils.escapeSql(book.getEndDate()),
                AppUtils.escapeSql(book.getStartDate()), AppUtils.escapeSql(book.getReason())));
    }

    /**
     * Stamps the message with the current UTC time as yyyy-MM-dd HH:mm:ss and uses id 0. The
     * customerName argument is stored in the direction field, StartDate.
     */
    public static com.app.model.Booking createMessage(String content, String customerId, String customerName, String custPic) {

        // current time in UTC
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        String strDate = String.format("%s", df.format(new Date()));

        Booking bookObj = new Booking();

        bookObj.setOrderNumber(0);
        bookObj.setEndDate(content);
        bookObj.setStartDate(customerName);
        bookObj.setReason(strDate);
        bookObj.setActive(false);
        bookObj.setTitle(customerId);
        bookObj.setDescription(custPic);

        return bookObj;
    }

    public void sendChat(String bizId, String custId, String message, boolean direction) {
        // Defaults permChatId to true, so the static lastMessageId is updated.
        sendChat(bizId, custId, message, true, direction);
    }

    public void sendChat(String bizId, String custId, String message, boolean permChatId, boolean direction) {

        // The last local id is read and bizId is remembered before the network check, so both
        // happen even when the method then returns early without a request or a listener call.
        String lastId = getLastMessageId(bizId, custId, permChatId);
        String owner = AppState.Session.isAdmin() ? "1" : "0";

        this.bizId = bizId;

        if (!AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            return;
        }

        try {
            JSONObject jData = new JSONObject();
            jData.put("bizid", bizId);
            jData.put("custid", custId);
            jData.put("lastid", lastId);
            jData.put("message", message);
            // direction is "1" for an admin session and "0" otherwise, whatever the boolean
            // argument says; that argument only adds from_chat=1.
            jData.put("direction", owner);
            if (direction)
                jData.put("from_chat", 1);
            String encodedData = AppUtils.jsonToParams(jData, true);

            HttpRequestTask httpTask = new HttpRequestTask(chatRequestCode, this, PaptapApplication.getAppContext());
            httpTask.execute(new String[]{String.format("%s/api/get_chat.php?1=1", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext())), null, encodedData});
        } catch (Exception e) {
        }
    }

    @Override
    public void getJSON(int taskId, String jsonData) {
        // Reads rows[0].chat_data and saves each message under the bizId of the last send. An
        // empty reply or any parse error skips the saving, but the listener is still called with
        // listenerId and null data.
        if (taskId == chatRequestCode) {

            if (!jsonData.equals("")) {

                try {
                    JSONObject rows = new JSONObject(jsonData);

                    JSONArray chatData = rows.getJSONArray("rows");

                    JSONObject chatInfo = (JSONObject) chatData.get(0);

                    JSONArray chatMsgs = chatInfo.getJSONArray("chat_data");

                    saveMessagesFromJson(bizId, chatMsgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (listener != null) {
                listener.onResult(listenerId, null);
            }
        }
    }

    /**
     * The only caller in this class passes null as objData.
     */
    public interface ResultListener {
        void onResult(int taskId, Object objData);
    }
}
