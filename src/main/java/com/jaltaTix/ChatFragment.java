/*
 * Shows the chat between the current customer and the business and sends new messages.
 * onCreateView checks connectivity and calls startFetch. startFetch sends a first chat request
 * with request code 1, so that onResult later calls populateViews, and then starts pollRunnable.
 * pollRunnable fires every five seconds and asks MessageHandler (what 2) to reload the list only
 * when ChatManager's newest message id has changed. onResume starts polling and binds ChatService,
 * and onPause stops polling and unbinds, so the two must stay paired; failures send what 0, which
 * shows a toast and leaves the screen.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;

import com.meldeto.ChatAdapter;
import com.biz.ChatManager;
import com.biz.CustomerApi;
import com.app.model.AppState;
import com.app.model.Booking;
import com.global.ChatService;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ChatFragment extends BaseFragment implements ChatManager.ResultListener {
    /**
     * Static, so it is one flag shared by every instance; it is set true in onCreateView and set
     * false in onPause.
     */
    public static boolean visible = false;
    /**
     * Built when the fragment is constructed, so it runs on that thread's looper; worker threads
     * post what 0 and what 2 to it to get UI work off their own thread.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);
    ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
    /**
     * Stays null until the first result with request code 1 reaches populateViews; a message sent
     * before that is not added locally and appears with the next reload.
     */
    ArrayList<Booking> chatItems = null;
    ListView listView;
    NestedScrollView scrollView;
    ChatAdapter adapter = null;
    /** Keeps ChatService bound while the chat is shown. */
    private final ServiceConnection chatConnection = new ServiceConnection() {
        // Both callbacks are empty and the binder is never used; the binding only matters for its
        // effect on the service's lifetime.
        @Override public void onServiceConnected(ComponentName name, IBinder service) { }
        @Override public void onServiceDisconnected(ComponentName name) { }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.frame_chat, container, false);
        this.rootView = rootView;
        // The inflated view's context is cast to Activity, so the fragment must be inflated with
        // an activity context.
        this.activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);

        // The scroll view belongs to the host activity's layout, not to rootView; populateViews
        // and btn_send_chat scroll it to the bottom.
        scrollView = (NestedScrollView) getActivity().findViewById(R.id.mainLayout);

        // A zero connectivity result skips loading and navigates back. readArguments runs before
        // startFetch, which reads modName and custId.
        if(checkConnectivity() != 0) {
            readArguments();
            startFetch();
        } else {
            ((BizActivity) getActivity()).navigateBack(true);
        }
        // Set even on the navigate-back path.
        visible = true;
        return rootView;
    }

    private void startFetch() {
        setHeaderText(this.modName);
        listView = (ListView) rootView.findViewById(R.id.listBtnList);

        // Without a customer id the chat is keyed by this device's id, and whichever id is used is
        // also saved as chat_cust_id.
        if (custId == null) {
            custId = AppGlobals.Device.deviceId;
        }

        AppUtils.saveSetting("chat_cust_id", custId, activity);
        // Set before the first load so the "more messages" row in populateViews compares against 20.
        ChatManager.defaultChatLimit = 20;

        Thread thread=new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                // errorMessage is written before what 0 is sent, so the handler toasts this text.
                boolean hasConnection = AppUtils.isNetworkAvailable(activity);

                if (!hasConnection) {
                    errorMessage = activity.getResources().getString(R.string.menu_label_230);
                    messageHandler.sendEmptyMessage(0);
                } else {
                    // Request code 1 makes onResult call populateViews once this exchange reports
                    // back.
                    ChatManager manager = new ChatManager(1, ChatFragment.this);
                    // Called with an empty message body as the first exchange of the screen.
                    manager.sendChat(AppState.Session.appSettings.getBizId(), custId, "", true);

                    try {
                        // postDelayed with 0 queues pollRunnable on uiHandler's looper instead of
                        // running it on this worker thread.
                        uiHandler.postDelayed(pollRunnable, 0);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                }
            }
        });
        thread.start();
    }

    Handler uiHandler = new Handler();
    // Checks for new messages every five seconds while the chat is shown
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {

            // Only the network check runs off the main thread; the id comparison and any reload
            // happen in messageHandler.
            Thread thread=new Thread(new Runnable() {
                @SuppressLint("FloatMath")
                @Override
                public void run() {
                    try {
                        boolean hasConnection = AppUtils.isNetworkAvailable(activity);

                        if(hasConnection) {
                            messageHandler.sendEmptyMessage(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();

            // Reposts itself after 5000 ms whatever the network result was, so the loop keeps
            // going until onPause removes it with removeCallbacks.
            uiHandler.postDelayed(this, 5000);

        }
    };

    private void populateViews() {
        // Replaces chatItems with a freshly loaded list on each call, so a message appended
        // locally in btn_send_chat is replaced by the stored copy.
        chatItems = ChatManager.loadChatMessages(AppState.Session.appSettings.getBizId(), custId);
        // Placeholder row with order number -99 and start date "0". It goes at position 0 only
        // when there are more messages than the load limit: totalChatCount 35 against
        // defaultChatLimit 20 adds it, and 20 against 20 does not.
        Booking obj = new Booking();

        obj.setOrderNumber(-99);
        obj.setEndDate("");
        obj.setStartDate("0");
        obj.setReason("");
        obj.setActive(false);
        obj.setTitle(custId);

        if (ChatManager.totalChatCount > ChatManager.defaultChatLimit) {
            chatItems.add(0, obj);
        }

        // A new adapter is set on every reload rather than updating the old one, which is why the
        // scroll to the bottom is redone below.
        adapter = new ChatAdapter(activity, chatItems, AppState.Session.appSettings.getBizId());
        listView.setAdapter(adapter);

        ViewTreeObserver vto = listView.getViewTreeObserver();
        // Waits for a draw that has at least one row, so the outer scroll view has its final
        // height before it scrolls. After that one scroll the listener removes itself; returning
        // true lets every draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int count = listView.getCount();
                if (count > 0) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    listView.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                return true;
            }
        });
        ((BizActivity) getActivity()).dismissProgress();
    }

    /**
     * Click handler for the send box; it returns without action on empty input. The box is cleared
     * before the network check, so with no network the typed text is not kept.
     */
    public void btn_send_chat() {
        final EditText input = (EditText) getActivity().findViewById(R.id.textBox);
        final String message = input.getText().toString();

        if (AppUtils.isNullOrEmpty(message)) {
            return;
        }

        input.setText("");
        boolean hasConnection = AppUtils.isNetworkAvailable(activity);

        if (!hasConnection) {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
            return;
        }

        // The timestamp is formatted in UTC whatever the device's zone is; the default Locale only
        // affects how the digits are written.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String date = String.format("%s", sdf.format(new Date()));
        // "1" marks an admin sender and "0" a customer.
        final String senderType = AppState.Session.isAdmin() ? "1" : "0";

        // The Booking model carries one chat message: end date holds the text, start date the
        // sender type, reason the UTC timestamp, title the customer id and description the picture
        // from CustomerApi.
        Booking obj = new Booking();
        String imageCloud = CustomerApi.getCustomerPic(AppState.Session.appSettings.getBizId(), AppGlobals.Device.deviceId);

        obj.setOrderNumber(0);
        obj.setEndDate(message);
        obj.setStartDate(senderType);
        obj.setReason(date);
        obj.setActive(false);
        obj.setTitle(custId);
        obj.setDescription(imageCloud);

        if (chatItems != null) {
            chatItems.add(obj);
        }
        scrollView.fullScroll(View.FOCUS_DOWN);

        // The send runs on its own thread, with the text URL-encoded as UTF-8.
        Thread chatSend = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean hasConnection = AppUtils.isNetworkAvailable(activity);

                    if (hasConnection) {
                        ChatManager obj = new ChatManager();
                        obj.sendChat(AppState.Session.appSettings.getBizId(), custId, URLEncoder.encode(message, "UTF-8"), true);
                    } else {
                        AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
                    }

                } catch (Exception e) {
                    // Any exception, including an encoding failure, sends what 0, which also
                    // navigates back out of the chat.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);

                    messageHandler.sendEmptyMessage(0);
                }
            }
        });
        chatSend.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;

        // With layoutType "1" the menu is hidden while the chat is shown; here it is restored and
        // the message bar is hidden, mirroring onResume.
        if(((BizActivity)getActivity()).layoutType.equals("1")) {
            showMenu();
        }

        getActivity().findViewById(R.id.messagetype).setVisibility(View.GONE);

        // Unbinding must match the bind in onResume, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        uiHandler.removeCallbacks(pollRunnable);
        getActivity().unbindService(chatConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        setBackdropTheme(false);

        if(((BizActivity)getActivity()).layoutType.equals("1")) {
            hideMenu();
        }
        getActivity().findViewById(R.id.messagetype).setVisibility(View.VISIBLE);


        // Restarts the five-second loop on every resume and binds ChatService with
        // BIND_AUTO_CREATE.
        uiHandler.postDelayed(pollRunnable, 0);
        getActivity().bindService(new Intent(getActivity(), ChatService.class), chatConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResult(int requestCode, Object data) {

        // Only request code 1, from startFetch's ChatManager, triggers a reload; other codes are
        // ignored.
        switch (requestCode) {
            case 1:
                populateViews();
                break;
        }
    }

    private static class MessageHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep a discarded fragment alive; messages
         * that arrive after it has been collected are dropped.
         */
        private final WeakReference<ChatFragment> owner;

        public MessageHandler(ChatFragment fragment) {
            owner = new WeakReference<ChatFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatFragment fragment = owner.get();
            if (fragment != null) {

                // what 0 toasts errorMessage, which the sender must set first, then closes the
                // progress indicator and leaves the screen if the fragment is still attached.
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    if (fragment.getActivity() != null) {
                        ((BizActivity) fragment.getActivity()).dismissProgress();
                        ((BizActivity) fragment.getActivity()).navigateBack(true);
                    }
                }

                if (msg.what == 2) {
                    // Reload the list only when the newest message has changed
                    String messageId = ChatManager.getLastMessageId(AppState.Session.appSettings.getBizId(), fragment.custId, false);

                    // ChatManager.lastMessageId is static, so the last id seen is shared across
                    // instances; a poll reloads only when the server's newest id differs from it,
                    // and then stores the new id.
                    if(!messageId.equals(ChatManager.lastMessageId)) {
                        fragment.populateViews();
                        ChatManager.lastMessageId = messageId;
                    }
                }
                super.handleMessage(msg);
            }
        }

    }

}
