/*
 * Runs a live chat screen between the business and one customer, passed in the arguments as
 * customer_data. Messages are fetched and sent through fetchChat with HttpRequestTask. getJSON
 * saves the returned rows through ChatManager before refreshMessages rebuilds the ListView from
 * ChatManager's stored messages. While the screen is resumed, pollRunnable fires every 5 seconds,
 * and ChatHandler rebuilds the list only when ChatManager's last message id differs from
 * lastMessageId. onResume and onPause start and stop this polling and bind and unbind ChatService,
 * while the static chatVisible flag and the chat_cust_id setting record whether a chat is open and
 * for which customer.
 */
package com.lormeDex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldeto.ChatAdapter;
import com.biz.ChatManager;
import com.app.model.AppState;
import com.app.model.Booking;
import com.app.model.Merchant;
import com.global.ChatService;
import com.paptap.pt390037.R;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerChatFragment extends BaseFragment implements View.OnClickListener, HttpRequestTask.JsonCallback {
    Merchant customer;
    ListView messageList;

    /**
     * Id of the newest stored message for this customer, compared on each poll to detect new rows;
     * it starts as "0" until it is read from ChatManager.
     */
    String lastMessageId = "0";

    ArrayList<Booking> messages = null;

    /**
     * Static flag, set true when the view is created and false on pause, so it can be read without
     * a fragment instance.
     */
    static public boolean chatVisible = false;

    ChatAdapter messageAdapter = null;

    /**
     * A no-argument Handler binds to the Looper of the thread creating the fragment; poll results
     * are posted here so list work happens off the worker thread.
     */
    private final ChatHandler chatHandler = new ChatHandler(this);

    Handler refreshHandler = new Handler();

    /** Keeps ChatService bound while the chat is shown. */
    private final ServiceConnection chatConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) { }
        @Override public void onServiceDisconnected(ComponentName name) { }
    };

    /**
     * Each run starts a short worker thread that sends message 1 to chatHandler when the network
     * is available, then reschedules itself 5000 ms later; removeCallbacks in onPause breaks the
     * chain.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                @SuppressLint("FloatMath")
                public void run() {
                    try {
                        if (AppUtils.isNetworkAvailable(getContext())) {
                            chatHandler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            refreshHandler.postDelayed(this, 5000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.admin_preview_chat_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        chatVisible = true;

        // getArguments() must carry a Merchant under customer_data, because customer's code is
        // used by every request and lookup below.
        customer = (Merchant) getArguments().getSerializable("customer_data");

        ((MyApp) getActivity()).configureToolbar(false, true);

        ((MyApp) getActivity()).hideSearch();

        ((MyApp) getActivity()).showAdminMenu();

        updateCustomerHeader();

        setupToolbar();

        getActivity().findViewById(R.id.fab).setVisibility(View.GONE);

        messageList = (ListView) rootView.findViewById(R.id.listBtnList);

        // The first load sends an empty message with the load request code, so the reply goes
        // through the chatLoadRequestCode branch of getJSON.
        fetchChat("", chatLoadRequestCode, true);

        lastMessageId = ChatManager.getLastMessageId(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());

        refreshHandler.postDelayed(pollRunnable, 0);

        // chat_cust_id holds this customer's code while the chat is shown and is cleared to an
        // empty string in onPause.
        AppUtils.saveSetting("chat_cust_id", customer.getCode(), getContext());

        // The session's colors and ids are overwritten for this screen: fixed text, primary and
        // background colors, the manager color as accent, and the activity's user and business
        // ids.
        AppState.Session.ColorScheme.setTextColor("#ffffff");
        AppState.Session.ColorScheme.setPrimaryColor("#302f2f");
        AppState.Session.ColorScheme.setAccentColor(AppUtils.getSetting("appManagerColor"));
        AppState.Session.ColorScheme.setBackgroundColor("#ececec");

        AppState.Session.appSettings.setUserId(((MyApp) getActivity()).appSettings.getUserId());
        AppState.Session.appSettings.setBizId(((MyApp) getActivity()).appSettings.getBizId());


        rootView.findViewById(R.id.bt_send).setOnClickListener(this);

        AppUtils.tintImage(((ImageView) rootView.findViewById(R.id.bt_send)), ContextCompat.getColor(getActivity(), R.color.adminBlueDark));

        // The text box background must be a LayerDrawable with an itemBorder GradientDrawable
        // layer, or these casts throw; its stroke becomes 4 px in the manager color.
        LayerDrawable background = (LayerDrawable) ((EditText) rootView.findViewById(R.id.textBox)).getBackground();

        GradientDrawable shape = (GradientDrawable) background.findDrawableByLayerId(R.id.itemBorder);
        shape.setStroke(4, Color.parseColor(AppUtils.getSetting("appManagerColor")));

        return rootView;
    }


    /**
     * Posts one chat request carrying bizid, custid, lastid, the URL-encoded message, direction
     * "1" and, for an active chat, from_chat=1; the reply reaches getJSON under the given
     * requestCode. For example, "hi there" is sent as "hi+there" and a null message as an empty
     * one. Without network only a toast is shown, and a failure while building the request hides
     * the progress dialog.
     */
    private void fetchChat(String message, int requestCode, boolean activeChat) {

        // lastid is re-read from storage first, so the request always carries the newest stored
        // id.
        lastMessageId = ChatManager.getLastMessageId(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());

        if (AppUtils.isNetworkAvailable(getContext())) {

            ((MyApp) getActivity()).showProgressDialog("");

            try {
                JSONObject data = new JSONObject();
                data.put("bizid", ((MyApp) getActivity()).appSettings.getBizId());
                data.put("custid", customer.getCode());
                data.put("lastid", lastMessageId);
                data.put("message", URLEncoder.encode(message == null ? "" : message, "utf-8"));
                data.put("direction", "1");
                if (activeChat)
                    data.put("from_chat", 1);

                String postData = AppUtils.jsonToParams(data, true);

                new HttpRequestTask(requestCode, this, getContext()).execute(
                        new String[]{String.format("%s/api/get_chat.php?1=1", AppUtils.getSetting("paptapUrl", getContext())), null, postData});
            } catch (Exception e) {

                ((MyApp) getActivity()).hideProgressDialog();
            }
        } else {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Replaces the adapter with one built from the stored messages; when
     * ChatManager.totalChatCount exceeds defaultChatLimit, an empty placeholder message is
     * inserted at index 0 ahead of them.
     */
    private void refreshMessages() {

        messages = ChatManager.loadChatMessages(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());

        Booking item = ChatManager.emptyMessage(customer.getCode());
        if (ChatManager.totalChatCount > ChatManager.defaultChatLimit)
            messages.add(0, item);

        messageAdapter = new ChatAdapter(getActivity(), messages, ((MyApp) getActivity()).appSettings.getBizId());
        messageList.setAdapter(messageAdapter);

        // The pre-draw listener jumps to the last message once the list has rows and then removes
        // itself; while the list is empty it stays registered, returning true so drawing
        // continues.
        messageList.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // Wait until the list has been setup with all of its item views
                        if (messageList.getCount() > 0) {
                            messageList.setSelection(messageAdapter.getCount() - 1);
                            messageList.getViewTreeObserver().removeOnPreDrawListener(this);
                        }

                        return true;
                    }
                });

        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list counts as at the top when its first visible child's top edge is at 0.
                if (view.getChildCount() > 0) {
                    if (view.getChildAt(0).getTop() == 0)
                        onScrolledToTop();
                    else
                        onScrolledAway();
                }
            }
        });
    }

    /**
     * Fills the activity header with the customer's phone and avatar, then hides the activity's
     * header bar.
     */
    public void updateCustomerHeader() {
        ImageLoader stringImageLoader = new ImageLoader(getActivity());

        ((MyApp) getActivity()).customerNameView.setText(customer.getPhone());

        // The picture URL joins the base URL, the customer's email and trimmed town; the setting
        // read under that URL key is what the avatar is tagged with and loads.
        String pic = String.format("%s/cust_pic/%s/%s", AppUtils.getSetting("paptapUrl", getContext()), customer.getEmail(), customer.getTown().trim());
        String storedPic = AppUtils.getSetting(pic, customer.getTown().trim());

        ((MyApp) getActivity()).customerAvatarView.setTag(storedPic);

        try {
            // The image loads at 30x30 with the avatar drawable as placeholder and
            // customers/<email> as its path argument; failures are only logged.
            stringImageLoader.loadImageWithPlaceholder(storedPic, getActivity(), ((MyApp) getActivity()).customerAvatarView, String.format("customers/%s", customer.getEmail()), 30, 30, R.drawable.avatar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ((MyApp) getActivity()).setHeaderVisible(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // removeCallbacks drops any pending pollRunnable, so the 5-second chain stays stopped
        // until onResume posts it again.
        refreshHandler.removeCallbacks(pollRunnable);
        getActivity().unbindService(chatConnection);

        AppUtils.saveSetting("chat_cust_id", "", getContext());

        chatVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshHandler.postDelayed(pollRunnable, 0);
        // BIND_AUTO_CREATE starts ChatService if needed; this bind is paired with the unbind in
        // onPause.
        getActivity().bindService(new Intent(getActivity(), ChatService.class), chatConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        // Restores the activity's search and header that this screen hid, and resets the title
        // only when customer.isVisible() is false.
        super.onDetach();

        if (!customer.isVisible())
            ((MyApp) getActivity()).setTitle(getResources().getString(R.string.chat));

        ((MyApp) getActivity()).showSearch();

        ((MyApp) getActivity()).setHeaderVisible(true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.bt_send) {

            AppUtils.hideKeyboard(getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE), v.getWindowToken());

            EditText text = (EditText) rootView.findViewById(R.id.textBox);
            String message = text.getText().toString();

            // Blank input is rejected before the text box is cleared, so nothing typed is lost.
            if (AppUtils.isNullOrEmpty(message))
                return;

            text.setText("");

            // If no list has been built yet, refreshMessages creates messages and the adapter
            // first, so the add below has a list to use.
            if (messageAdapter == null)
                refreshMessages();

            // The message is appended locally and scrolled into view before the server call, so it
            // shows at once; its direction "1" matches the value fetchChat sends.
            Booking newMessage = ChatManager.createMessage(message, customer.getCode(), "1", ((MyApp) getActivity()).appSettings.getUserId());
            messages.add(newMessage);

            messageAdapter.notifyDataSetChanged();

            messageList.setSelection(messageAdapter.getCount() - 1);

            fetchChat(message, chatSendRequestCode, true);
        }
    }

    @Override
    public void getJSON(int requestCode, String json) {

        // The branches are separate ifs keyed by request code; errorRequest only shows a
        // communication toast and hides the dialog.
        if (requestCode == errorRequest) {
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
            ((MyApp) getActivity()).hideProgressDialog();
        }

        if (requestCode == chatLoadRequestCode) {
            // An empty reply still rebuilds the list from stored messages, as does any parse error
            // below, so the screen shows whatever is stored.
            if (json.equals("")) {
                refreshMessages();
                ((MyApp) getActivity()).hideProgressDialog();
            } else {
                try {
                    JSONObject messageObject = new JSONObject(json);
                    JSONArray rows = messageObject.getJSONArray("rows");
                    // Only rows[0].chat_data is read; its messages are saved under the business
                    // id, and lastMessageId is then re-read so the next poll sees no change for
                    // these same rows.
                    JSONObject chatData = (JSONObject) rows.get(0);
                    JSONArray messages = chatData.getJSONArray("chat_data");

                    ChatManager.saveMessagesFromJson(((MyApp) getActivity()).appSettings.getBizId(), messages);

                    lastMessageId = ChatManager.getLastMessageId(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());

                    refreshMessages();
                    ((MyApp) getActivity()).hideProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshMessages();
                    ((MyApp) getActivity()).hideProgressDialog();
                }
            }
        }

        if (requestCode == chatSendRequestCode) {
            if (!json.equals("")) {
                try {
                    JSONObject messageObject = new JSONObject(json);
                    JSONArray rows = messageObject.getJSONArray("rows");
                    JSONObject chatData = (JSONObject) rows.get(0);
                    JSONArray messages = chatData.getJSONArray("chat_data");

                    ChatManager.saveMessagesFromJson(((MyApp) getActivity()).appSettings.getBizId(), messages);

                    // After a send, the reply is saved and lastMessageId re-read, but the list is
                    // not rebuilt here; the locally added message stays as shown until a later
                    // refresh.
                    lastMessageId = ChatManager.getLastMessageId(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());
                    ((MyApp) getActivity()).hideProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    ((MyApp) getActivity()).hideProgressDialog();
                }
            } else {
                ((MyApp) getActivity()).hideProgressDialog();
            }
        }
    }

    /**
     * Holds the fragment weakly so pending messages do not keep it reachable; a message that
     * arrives after it is collected is dropped.
     */
    private static class ChatHandler extends Handler {
        private final WeakReference<CustomerChatFragment> fragmentRef;

        public ChatHandler(CustomerChatFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            CustomerChatFragment fragment = fragmentRef.get();

            if (fragment != null) {
                switch (msg.what) {
                    case 1:
                        String newLastId = ChatManager.getLastMessageId(((MyApp) fragment.getActivity()).appSettings.getBizId(), fragment.customer.getCode());
                        // Message 1 rebuilds the list only when the stored last id changed, e.g.
                        // from "41" to "42", and then records the new id so the same change is not
                        // handled twice.
                        if (!newLastId.equals(fragment.lastMessageId)) {
                            fragment.refreshMessages();
                            fragment.lastMessageId = newLastId;
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

}
