/*
 * Shows a business's upcoming events as a list, with a floating button that opens the add-event
 * screen. onCreateView checks connectivity, then setupViews sets up the header and button and
 * calls startFetch. startFetch loads events on a background thread and reports the outcome to
 * EventsHandler as message code 0, 1 or 2. On the main thread the handler either shows an error
 * and goes back, builds the list straight away, or first writes each fetched event into tbl_events
 * and deletes this business's rows the fetch did not return, then builds the list. The events
 * field is written by the fetch thread and read by the handler after the message arrives.
 */
package com.jaltaTix;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.meldeto.EventAdapter;
import com.app.model.AppState;
import com.app.model.Voucher;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;
import devTools.ApiClient;
import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

public class EventsFragment extends BaseFragment {
    /**
     * Raw fetch result, replaced as a whole by startFetch; the handler reads each map's
     * "event_data" entry, expected to be a JSONObject holding the meet_* fields.
     */
    ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
    ImageLoader iconLoader;

    RecyclerView eventList;
    /**
     * Created with the fragment so startFetch can post to it; it keeps only a weak reference back
     * to the fragment.
     */
    private final EventsHandler handler = new EventsHandler(this);
    final int pageSize = 2;
    EventAdapter eventAdapter = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.frame_events,container, false);
        rootView = mainView;
        activity = (Activity) mainView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        iconLoader=new ImageLoader(activity);

        custId = AppGlobals.Device.deviceId;
        setBackdropTheme(false);

        eventList = (RecyclerView) rootView.findViewById(R.id.listBtnList);


        // With no connection the screen is left at once and nothing else is set up, so setupViews
        // and the fetch never run.
        if (checkConnectivity() == 0) {
            ((BizActivity) getActivity()).navigateBack(true);
        }else {
            readArguments();
            showBackMode();
            setupViews();
        }
        return mainView;
    }

    private void setupViews(){
        setHeaderText(getResources().getString(R.string.menu_label_231));
        //title
        TextView addEvent = (TextView) rootView.findViewById(R.id.textAddEvent);
        addEvent.setText(getResources().getString(R.string.menu_label_208));
        addEvent.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        //button
        ImageView image = (ImageView) getActivity().findViewById(R.id.floatingButtonIcon);
        // Loads the theme's calendar.svg from <themeUrl>/templates/<theme>/calendar.svg into the
        // floating button icon, tinted with the button color at 50 by 50.
        iconLoader.loadSvg(String.format("%s/templates/%s/calendar.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName()), "calendar.svg", image, "theme/"+AppState.Session.ColorScheme.getThemeName(), AppUtils.normalizeColor(AppState.Session.ColorScheme.getButtonColor()), 50, 50);
        LinearLayout space = (LinearLayout) getActivity().findViewById(R.id.floatingspace);
        if(space!=null){
            space.setVisibility(View.GONE);
        }
        if (AppState.Session.isFloatingButtonHidden()) {
            getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again at click time, since it may have changed after the
                // screen opened.
                if (!AppUtils.isNetworkAvailable(activity)){
                    AppUtils.showToast(activity,((ViewGroup) activity.findViewById(R.id.custom_toast_layout_id)), getResources().getString(R.string.menu_label_230),"error");
                }else{

                    //Open Add Event Fragment
                    ((BizActivity) getActivity()).retryCount=0;
                    // The bundle describes the add-event screen: layout "event", the calendar view
                    // type, and this screen's module and business ids so the new screen works on
                    // the same business.
                    Bundle arguments = new Bundle();
                    arguments.putString("Label", getResources().getString(R.string.menu_label_215));
                    arguments.putString("Layout","event");
                    arguments.putString("ms_view_type", "Calendar");
                    arguments.putString("modID", modId);
                    arguments.putString("biz_id", bizId);
                    arguments.putString("biz_num_mod", bizNumMod);
                    arguments.putString("biz_mod_mod_name", getResources().getString(R.string.menu_label_215));
                    ((BizActivity) getActivity()).openScreenIfChanged(arguments, true,false);
                }
            }
        });

        setupHeaderUser(false);

        // The fetch starts only after the views exist, because the handler's results touch
        // eventList and the progress dialog.
        startFetch();
    }

    private void startFetch() {
        // Runs the network call off the main thread; results reach the UI only through handler
        // messages. Code 2 means events were fetched, 1 means offline, and 0 means failure with
        // errorMessage already set.
        Thread fetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (AppUtils.isNetworkAvailable(activity)) {
                        events = ApiClient.getEvents(bizId,custId,activity);
                        handler.sendEmptyMessage(2);
                    }else {
                        // Offline is not treated as an error: the handler still builds the list
                        // from ScheduleApi.loadUpcomingMeetings() without storing anything.
                        handler.sendEmptyMessage(1);
                    }

                } catch (Exception e) {
                    // errorMessage is set before the message is sent, so the handler's toast can
                    // read it.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        });
        fetchThread.start();
    }

    private void setupEventList(){
        // Builds a fresh adapter on each call, taking its data from
        // ScheduleApi.loadUpcomingMeetings() rather than from the events field.
        eventAdapter = new EventAdapter(activity,ScheduleApi.loadUpcomingMeetings(), R.layout.event_selector,new EventAdapter.EventClickListener() {
            @Override
            public void onClick(Voucher voucher) {

            }
        },new EventAdapter.EventLongClickListener() {
            @Override
            public void onLongClick(Voucher voucher) {

            }
        });
        eventList.setLayoutManager(new LinearLayoutManager(getContext()));
        eventList.setAdapter(eventAdapter);
        ((BizActivity) getActivity()).dismissProgress();
    }

    @Override
    public void onDestroy() {
        // Drops pending fetch results so the handler does not dismiss progress, show a toast or
        // navigate for a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
        // The floating button belongs to the activity, so it is shown on each resume and hidden
        // again in onPause.
        getActivity().findViewById(R.id.floatingButton).setVisibility(View.VISIBLE);
        // A retryCount of 1 on the activity makes the list rebuild once on return; resetting it to
        // 0 stops later resumes from rebuilding again.
        if (((BizActivity) getActivity()).retryCount == 1) {
            setupEventList();
            ((BizActivity) getActivity()).retryCount = 0;
        }
    }

    @Override
    public void onPause() {
        getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
        if (webView != null) {
            webView.onPause();
        }

        if (secondWebView != null) {
            secondWebView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reverses the showBackMode call made in onCreateView.
        showListMode();
    }

    /**
     * Renders a value as an SQL literal. Null or JSONObject.NULL becomes NULL, numbers and strings
     * that parse as a long go in bare, and anything else is quoted and escaped. For example, 42
     * and "42" both give 42, "1.5" gives '1.5', and "O'Brien" gives 'O''Brien'.
     */
    private static String sqlValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        String s = value.toString();
        try {
            Long.parseLong(s);
            return s;
        } catch (NumberFormatException e) {
            return DatabaseUtils.sqlEscapeString(s);
        }
    }

    /**
     * Static and holding the fragment only weakly, so a pending message does not keep a closed
     * fragment alive. Messages that arrive after the fragment is gone or detached from its
     * activity are ignored.
     */
    private static class EventsHandler extends Handler {
        private final WeakReference<EventsFragment> ownerRef;

        public EventsHandler(EventsFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            EventsFragment owner = ownerRef.get();
            if (owner == null || owner.getActivity() == null) {
                return;
            }

            // Message codes come from startFetch; on an error the screen shows a toast and goes
            // back.
            if (msg.what == 0) {
                ((BizActivity) owner.getActivity()).dismissProgress();
                AppUtils.showToast(owner.activity,((ViewGroup) owner.activity.findViewById(R.id.custom_toast_layout_id)), owner.errorMessage,"error");
                ((BizActivity) owner.getActivity()).navigateBack(true);
            }

            if (msg.what == 1) {
               owner.setupEventList();
            }
            if (msg.what == 2){

                try {

                    List<String> ids= new ArrayList<>();
                    // Only the first entry is checked: a null event_data there means nothing is
                    // stored and progress is simply dismissed. An empty events list throws here
                    // and ends in the catch, which goes back.
                    if(owner.events.get(0).get("event_data")==null){
                        ((BizActivity) owner.getActivity()).dismissProgress();
                    }else{
                        for (int i = 0; i < owner.events.size(); i++) {

                            // Every entry must carry a JSONObject; a missing one throws and aborts
                            // the loop, leaving rows already written in place.
                            JSONObject jo= (JSONObject) owner.events.get(i).get("event_data");

                            Iterator<String> keys = jo.keys();
                            HashMap<String, Object> in =new HashMap<String, Object>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                in.put(key,jo.get(key));

                            }

                            // Collected as SQL literals for the delete step below.
                            ids.add(sqlValue(in.get("meet_id")));
                            owner.errorMessage = in.get("meet_id").toString();
                            // Text columns sit inside literal quotes in the template, so their
                            // values only have single quotes doubled. Ids go through sqlValue and
                            // timestamps through sqlEscapeString, which add their own quoting. A
                            // missing name, type name, customer name or picture throws on toString
                            // and sends control to the catch.
                            String query = String.format("insert or replace into tbl_events (meet_id,meet_secondary_id, meet_biz_id, meet_emp_id , meet_emp_name , " +
                                    "meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name,meet_emp_pic) " +
                                    "values (%s,%s,%s,%s,'%s',%s,'%s',%s,%s,'%s','%s')",
                                    sqlValue(in.get("meet_id")),sqlValue(in.get("meet_secondary_id")),sqlValue(owner.bizId),sqlValue(in.get("meet_emp_id")),in.get("meet_emp_name").toString().replace("'","''"),
                                    sqlValue(in.get("meet_type_id")),in.get("meet_type_name").toString().replace("'","''"),DatabaseUtils.sqlEscapeString(String.valueOf(in.get("meet_start_timestamp"))),DatabaseUtils.sqlEscapeString(String.valueOf(in.get("meet_end_timestamp"))),in.get("meet_cust_name").toString().replace("'","''"),in.get("meet_emp_pic").toString().replace("'","''"),
                                    in.get("meet_device_meeting_id")!=null ? in.get("meet_device_meeting_id").toString() : "",in.get("meet_payment_source")!=null ? in.get("meet_payment_source").toString() : "",in.get("meet_payment_source_id")!=null ? in.get("meet_payment_source_id").toString() : "");
                            owner.databaseHelper.executeSql(query);


                        }
                        if(ids.size()>0) {
                            String ie=AppUtils.join(ids,",");
                            // Removes this business's stored events that the fetch did not return.
                            // For ids 5 and 7 and bizId "12" the statement reads: delete from
                            // tbl_events where meet_id not in (5,7) and meet_biz_id=12.
                            String deleteE = String.format("delete from tbl_events where meet_id not in (%s) and meet_biz_id=%s", ie,sqlValue(owner.bizId));
                            owner.databaseHelper.executeSql(deleteE);
                        }
                        // The list is built only after all inserts and the delete have run.
                        owner.setupEventList();
                    }

                } catch (Exception e) {
                    ((BizActivity) owner.getActivity()).dismissProgress();
                    e.printStackTrace();
                    ((BizActivity) owner.getActivity()).navigateBack(true);
                }
            }
            super.handleMessage(msg);
        }
    }
}
