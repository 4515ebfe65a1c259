/*
 * Runs a booking screen where the user picks an employee, a meeting type, or both, then opens the
 * next booking screen with those choices. Each list is shown as wrapped rows of tappable cells.
 * Picking a cell animates a copy of it into a summary slot, saves the other list into a pending
 * field and fetches that other list again from ScheduleApi with the chosen id. Removing a choice
 * puts the pending list back and rebuilds its rows. Preselected ids from the arguments or the
 * session are matched while rows are built and then clicked in code; when both match, the screen
 * moves on to booking by itself.
 */
package com.jaltaTix;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.KeyValue;
import com.app.model.StoreInfo;
import com.biz.LoyaltyPopups;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.HttpRequestTask;
import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import ui.objects.RoundedImageView;

public class AddAppointmentFragment extends BaseFragment implements ScheduleApi.Callback, TimePickerDialog.OnTimeSetListener, HttpRequestTask.JsonCallback {
    private String selectedDate="";
    private String pendingState;
    private RelativeLayout mainLayout;
    private LinearLayout scheduleWithLayout;
    private LinearLayout serviceTypeLayout;
    private boolean loading=false, initialized=false;
    private ArrayList<HashMap<String,String>> rawItems =new ArrayList<>();
    /**
     * List behind the employee rows. getJSON replaces it when an employee response arrives, and
     * bookAppointment or clearMeetingSelection puts the saved pendingEmployees back into it.
     */
    private ArrayList<StoreInfo> employees = new ArrayList<>();
    private ArrayList<KeyValue> meetings = new ArrayList<>();
    /**
     * Copy of employees taken just before a fetch filtered by the chosen meeting. It is null when
     * no such fetch has started, and it is set back to null once clearMeetingSelection has used
     * it.
     */
    private ArrayList<StoreInfo> pendingEmployees;
    private ArrayList<KeyValue> pendingMeetings;
    /**
     * Both listeners are built in onCreateView and must exist before showEmployees or
     * showMeetingTypes attach them to cells.
     */
    private View.OnClickListener employeeClickListener, meetingClickListener;
    private LinearLayout withLayout, serviceTypeRow;
    private Button searchButton;
    private RelativeLayout employeeContainer, serviceContainer;
    /**
     * The value "-1" means nothing is preselected. Each id is set back to "-1" once its cell has
     * been clicked in code, so a later rebuild of the rows does not click it again.
     */
    private String preSelectedEmployeeId, preSelectedMeetingId;
    /**
     * The current choices. bookAppointment needs at least one of them and clears both before
     * leaving the screen.
     */
    private StoreInfo selectedEmployee;
    private KeyValue selectedMeeting;
    /**
     * The row cell whose id matched a preselected id. It is reset to null only after the preset
     * meeting animation finishes, which is when the screen goes straight on to booking.
     */
    private View selectedEmployeeView;
    private View selectedMeetingView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments Bundle must be present, because getString is called on it directly. A
        // missing key becomes "-1", meaning no preselection.
        super.onCreate(savedInstanceState);
        activity = getActivity();
        Bundle bundle = getArguments();
        preSelectedEmployeeId = ((bundle.getString("preSelectedEmployeeId")==null) ? "-1" : bundle.getString("preSelectedEmployeeId"));
        preSelectedMeetingId = ((bundle.getString("preSelectedMeetingTypeId")==null) ? "-1" : bundle.getString("preSelectedMeetingTypeId"));
        readArguments();
        // When modId is "0", the module is forced to "17". The date and both preselected ids then
        // come from AppState.Session and replace the argument values read above. layoutInitialized
        // then turns on the logo shade and the offline message in onCreateView.
        if (modId.equals("0")) {
            modId="17";
            selectedDate= AppState.Session.getSelectedDate();
            preSelectedEmployeeId= AppState.Session.getPreSelectedEmployeeId();
            preSelectedMeetingId=AppState.Session.getPreSelectedMeetingTypeId();
            layoutInitialized=true;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.addappointment, container, false);
        this.rootView = rootView;
        this.inflater = inflater;
        this.container = container;
        databaseHelper = new DatabaseHelper(activity);
        imageLoader = new ImageLoader(activity);
        custId = AppGlobals.Device.deviceId;
        setBackdropTheme(false);
        headerWrapperLayout=(RelativeLayout)rootView.findViewById(R.id.container_main);
        mainLayout=(RelativeLayout)rootView.findViewById(R.id.mainRelativeLayout);
        // layoutInitialized is set in onCreate for the modId "0" case. Only then is the logo shade
        // shown and the business image loaded.
        if(layoutInitialized) {
            ((LinearLayout) (rootView.findViewById(R.id.imageMainLogoShade))).setVisibility(View.VISIBLE);
            loadBizImage();
        }
        // With layoutInitialized set and no network, only the no-internet text is added. No rows
        // are built, and the click listeners stay unset.
        if(layoutInitialized && !AppUtils.isNetworkAvailable(activity)){
            ((RelativeLayout)rootView.findViewById(R.id.infoWrapper)).setVisibility(View.GONE);
            headerWrapperLayout.addView(LoyaltyPopups.createTextLayout(activity,activity.getResources().getString(R.string.no_internet)));
        }else {
            getActivity().findViewById(R.id.floatingButton).setVisibility(View.GONE);
            serviceTypeRow=(LinearLayout)rootView.findViewById(R.id.serviceTypeLinearLayout);
            withLayout=(LinearLayout)rootView.findViewById(R.id.withLinearLayout);
            employeeContainer=(RelativeLayout)rootView.findViewById(R.id.employeeContainer);
            serviceContainer=(RelativeLayout)rootView.findViewById(R.id.serviceContainer);
            scheduleWithLayout = (LinearLayout) rootView.findViewById(R.id.scheduleWithMainLayout);
            serviceTypeLayout = (LinearLayout) rootView.findViewById(R.id.serviceTypeMainLayout);
            searchButton=(Button)rootView.findViewById(R.id.searchButton);
            // The casts to BizActivity here and below require the host activity to be a
            // BizActivity. Layout type "1" gives the search button 17dp side margins and a 50dp
            // bottom margin.
            if(((BizActivity)activity).layoutType.equals("1")){
                int leftRightMargins=AppUtils.dpToPx(17);
                int bottomMargin=AppUtils.dpToPx(50);
                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)searchButton.getLayoutParams();
                layoutParams.setMargins(leftRightMargins, 0, leftRightMargins,bottomMargin);
            }
            TextView newAppointmentText=(TextView)rootView.findViewById(R.id.newAppointmentText);
            TextView withText=(TextView)rootView.findViewById(R.id.withText);
            TextView meetingTypeText=(TextView)rootView.findViewById(R.id.meetingTypeText);
            TextView serviceTypeText=(TextView)rootView.findViewById(R.id.serviceTypeText);
            TextView scheduleWithText=(TextView)rootView.findViewById(R.id.scheduleWithText);
            // Each colour string from the session scheme goes through Color.parseColor, which
            // throws IllegalArgumentException if the string cannot be parsed.
            employeeContainer.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
            serviceContainer.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
            scheduleWithLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
            serviceTypeLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
            searchButton.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
            ((GradientDrawable)searchButton.getBackground()).setColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
            searchButton.setOnClickListener(this::onSearchClick);
            // A date passed in takes priority. The session date is used only when selectedDate is
            // null or empty.
            if(AppUtils.isNullOrEmpty(selectedDate)){
                selectedDate= AppState.Session.getSelectedDate();
            }
            setHeaderText(selectedDate);
            newAppointmentText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            withText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            meetingTypeText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            serviceTypeText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            scheduleWithText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            // The listeners are created before any rows are built, because showEmployees and
            // showMeetingTypes attach them to every cell.
            employeeClickListener = createEmployeeClickListener();
            meetingClickListener = createMeetingClickListener();
            if(android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                    android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                // Calendar read and write permissions are requested together under request code
                // 501 whenever either one is missing.
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 501);
            }
            // Both lists are empty on first creation, so the employees are fetched and the meeting
            // types follow in showEmployees. When the view is recreated with data already held, the
            // rows are rebuilt without any network call.
            if (employees.size() == 0 && meetings.size()==0) {
                // Offline on first load: a toast is shown and any progress indicator is dismissed.
                // An exception from the cast or the dismiss call is swallowed.
                if (AppUtils.isNetworkAvailable(activity)) {
                    ScheduleApi.fetchEmployees("", this);
                }
                else{
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                    try{
                        ((BizActivity)getActivity()).dismissProgress();
                    }catch (Exception ignored){}
                }
            } else {
                // In this branch meetings is not empty, so showEmployees only dismisses progress
                // and starts no fetch. showMeetingTypes then clicks any preselection that is still
                // pending.
                showEmployees();
                showMeetingTypes();
            }


        }
        return rootView;
    }

    private void onSearchClick(View v){
        bookAppointment();
    }
    /**
     * Progress is dismissed first in all three cases. The checks run in a fixed order: network,
     * then at least one choice, then navigation.
     */
    private void bookAppointment() {
        try{
            ((BizActivity)getActivity()).dismissProgress();
        }catch (Exception ignored){}
        if(!AppUtils.isNetworkAvailable(getActivity())){
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }else if(selectedEmployee==null && selectedMeeting==null){
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_328), "error");
        }else{
            pendingState = "0";
            Bundle bundle = new Bundle();
            bundle.putString("Label", "");
            bundle.putString("Layout", "class");
            bundle.putString("ms_view_type", "Class_Set_Meeting");
            bundle.putString("modID", modId);
            bundle.putString("biz_id", bizId);
            bundle.putString("biz_num_mod", bizNumMod);
            bundle.putString("biz_mod_mod_name", "");
            // The employee id travels in StoreInfo's capacity field and the picture URL in its
            // address field. These are the same fields that showEmployees matches against the
            // preselected id and loads with Picasso. A missing choice is sent as an empty string.
            bundle.putString("emp_id", selectedEmployee != null ? selectedEmployee.getCapacity() : "");
            bundle.putString("meet_id", selectedMeeting != null ? selectedMeeting.getValue() : "");
            bundle.putString("emp_name", selectedEmployee != null ? selectedEmployee.getTitle() : "");
            bundle.putString("meet_name", selectedMeeting != null ? selectedMeeting.getKey() : "");
            bundle.putString("emp_pic", selectedEmployee != null ? selectedEmployee.getAddress() : "");
            bundle.putString("selected_dates", "");
            // Before leaving, any unfiltered list saved by a selection is put back. When the user
            // returns, onCreateView finds non-empty lists and rebuilds the full rows without a
            // network call.
            if (pendingEmployees != null) {
                employees = pendingEmployees;
            }
            if (pendingMeetings != null) {
                meetings = pendingMeetings;
            }
            // Both choices are cleared so that the screen starts with nothing selected when it is
            // shown again.
            selectedMeeting = null;
            selectedEmployee = null;
            ((BizActivity) getActivity()).openScreenWithAnimation(bundle, R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onPause() {
        // The web views come from the base class and may be null. Each one that exists is paused
        // before super.onPause.
        if (webView != null) {
            webView.onPause();
        }
        if (secondWebView!=null) {
            secondWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResult(int resultCode, Object valueObject) {
        // Only result code 610 is acted on. Any other code is ignored.
        if (resultCode == 610) {
            //Closes the keyboard if it is open.
            FragmentActivity fragmentManager=getActivity();
            InputMethodManager inputManager = (InputMethodManager) fragmentManager.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void getJSON(int id, String json) {
        // employees response
        if(id==618){
            try {
                // If the JSON cannot be parsed, the old list is kept and its rows are still
                // rebuilt. On first load the chain is: employees response, then showEmployees,
                // then the meeting-type fetch, then this branch, then showMeetingTypes.
                employees=ScheduleApi.parseEmployees(new JSONObject(json));
            }catch (JSONException ignored){}
            showEmployees();
        }
        // meeting types response
        if(id==619){
            try {
                meetings = ScheduleApi.parseMeetTypes(new JSONObject(json));
            }catch (JSONException ignored){}
            showMeetingTypes();
        }
    }

    public void showMeetingTypes(){
        // The old rows are removed first, so repeated calls replace the cells instead of adding
        // more.
        serviceTypeLayout.removeAllViews();
        // Cells flow left to right into rows no wider than the screen minus 18dp. Example: with a
        // screen 1080 pixels wide and dpToPx(18) giving 54, the limit is 1026. Cells of 400, 400
        // and 300 pixels put the first two in row one (800), since 1100 > 1026. The third starts a
        // new row with rowWidth 300.
        int width=AppGlobals.screenWidth-AppUtils.dpToPx(18);
        int rowWidth=0;
        LinearLayout currentRow=new LinearLayout(getActivity());
        currentRow.setOrientation(LinearLayout.HORIZONTAL);
        currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        serviceTypeLayout.addView(currentRow);
        KeyValue keyValue;
        for (int i = 0, meetingsSize = meetings.size(); i < meetingsSize; i++) {
            keyValue=meetings.get(i);
            View view= inflater.inflate(R.layout.booking_appointment_cell, currentRow, false);
            view.findViewById(R.id.personRoundImageView).setVisibility(View.GONE);
            TextView nameTextView= (TextView) view.findViewById(R.id.nameTextView);
            nameTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            View drawableContainer=view.findViewById(R.id.drawableContainer);
            GradientDrawable bgShapeLeftCorners = (GradientDrawable)drawableContainer.getBackground();
            bgShapeLeftCorners.setColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
            bgShapeLeftCorners.setStroke(1, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
            nameTextView.setText(keyValue.getKey());
            view.setTag(keyValue);
            // measure(0, 0) measures the cell with no size limit in either direction. This gives
            // its natural width before it is placed. If the very first cell is wider than the
            // limit, the first row stays empty and the cell opens a second row.
            view.measure(0, 0);
            rowWidth+= view.getMeasuredWidth();
            if(rowWidth<=width){
                currentRow.addView(view);
            }
            else{
                currentRow = new LinearLayout(activity);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                serviceTypeLayout.addView(currentRow);
                currentRow.addView(view);
                rowWidth=view.getMeasuredWidth();
            }
            view.setOnClickListener(meetingClickListener);
            // The meeting type's value holds its id. The last cell whose value matches is kept for
            // the click in code below.
            if (preSelectedMeetingId.equals(keyValue.getValue())) {
                selectedMeetingView = view;
            }
        }
        try{
            ((BizActivity)getActivity()).dismissProgress();
        }catch (Exception ignored){}
        // A preselected employee is clicked first; its animation then clicks the preset meeting in
        // finishEmployeeSelection. Setting the employee id to "-1" keeps a later rebuild from
        // clicking the employee again. That rebuild happens when the employee-filtered meeting
        // list arrives.
        if (!preSelectedEmployeeId.equals("-1") && selectedEmployeeView != null) {
            employeeClickListener.onClick(selectedEmployeeView);
            preSelectedEmployeeId="-1";
        }
        else {
            // The meeting is clicked here only when no employee was preselected or chosen. The
            // employee path clicks the preset meeting itself.
            if (preSelectedEmployeeId.equals("-1") && !preSelectedMeetingId.equals("-1") && selectedEmployee == null && selectedMeetingView != null) {
                meetingClickListener.onClick(selectedMeetingView);
                preSelectedMeetingId="-1";
            }
        }
    }

    /**
     * Same flow layout as showMeetingTypes, but for employees, with a 17dp margin and a photo in
     * each cell.
     */
    public void showEmployees() {
        // The margin differs from showMeetingTypes: 17dp instead of 18dp. The first row's padding
        // and margins are also zeroed explicitly.
        scheduleWithLayout.removeAllViews();
        int width=AppGlobals.screenWidth-AppUtils.dpToPx(17);
        int rowWidth=0;
        LinearLayout currentRow=new LinearLayout(getActivity());
        currentRow.setPadding(0,0,0,0);
        currentRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        currentRow.setLayoutParams(layoutParams);
        scheduleWithLayout.addView(currentRow);
        StoreInfo storeInfo;
        for (int i = 0, employeesSize = employees.size(); i < employeesSize; i++) {
            storeInfo = employees.get(i);
            View view= inflater.inflate(R.layout.booking_appointment_cell, currentRow, false);
            final RoundedImageView defaultPicHolder =(RoundedImageView) view.findViewById(R.id.personRoundImageView);
            TextView nameTextView= (TextView) view.findViewById(R.id.nameTextView);
            nameTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            int size= AppUtils.dpToPx(18);
            // Each photo is loaded from the employee's address field and scaled to an 18dp square.
            Picasso.with(activity).load(storeInfo.getAddress()).resize(size,size).into(defaultPicHolder);
            View drawableContainer=view.findViewById(R.id.drawableContainer);
            GradientDrawable bgShapeLeftCorners = (GradientDrawable)drawableContainer.getBackground();
            bgShapeLeftCorners.setColor(Color.parseColor(AppState.Session.ColorScheme.getSecondaryColor()));
            bgShapeLeftCorners.setStroke(1, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
            nameTextView.setText(storeInfo.getTitle());
            view.setTag(storeInfo);
            view.measure(0, 0);
            rowWidth+= view.getMeasuredWidth();
            if(rowWidth<=width){
                currentRow.addView(view);
            }
            else{
                currentRow = new LinearLayout(activity);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                scheduleWithLayout.addView(currentRow);
                currentRow.addView(view);
                rowWidth=view.getMeasuredWidth();
            }
            view.setOnClickListener(employeeClickListener);
            if (preSelectedEmployeeId.equals(storeInfo.getCapacity())) {
                selectedEmployeeView = view;
            }
        }

        // Meeting types are fetched only while none are held. This finishes the first-load chain.
        // When the list is rebuilt after a meeting-filtered fetch, meetings is non-empty and only
        // the progress indicator is dismissed.
        if (meetings.size() == 0) {
            ScheduleApi.fetchMeetTypes("", this);
        } else {
            try{
                ((BizActivity)getActivity()).dismissProgress();
            }catch (Exception ignored){}
        }
    }

/* methods related to employees */

    public View.OnClickListener createEmployeeClickListener() {
        // The same listener serves every employee cell. The StoreInfo comes from the tapped view's
        // tag.
        return this::onEmployeeSelected;
    }

    private void onEmployeeSelected(final View v) {
        ((RelativeLayout.LayoutParams)withLayout.getLayoutParams()).setMargins(0,37,0,20);
        // Alpha 0 means the button was faded out when the last choice was cleared, so it is shown
        // again here.
        if(searchButton.getAlpha()==0){
            searchButton.setVisibility(View.VISIBLE);
            searchButton.animate().alpha(1).setDuration(200);
        }
        selectedEmployee = (StoreInfo) v.getTag();
        if (AppUtils.isNetworkAvailable(activity)) {
            // The progress indicator is shown only when no preselected employee cell was matched,
            // so a preset opening shows none here.
            if(selectedEmployeeView==null){
                ((BizActivity)getActivity()).showProgress("");
            }
            // The filtered meeting fetch runs on a separate thread. Its response replaces meetings
            // through getJSON.
            new Thread(()->this.fetchMeetingsForEmployee()).start();
        } else {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
        View cellView;
        // A new copy of the cell is inflated; mainLayout only supplies layout params and does not
        // attach it. The copy gets the background colour, while row cells use the secondary
        // colour.
        cellView= inflater.inflate(R.layout.booking_appointment_cell, mainLayout, false);

        RoundedImageView imageView= (RoundedImageView) cellView.findViewById(R.id.personRoundImageView);
        int i=AppUtils.dpToPx(18);
        Picasso.with(activity).load(selectedEmployee.getAddress()).resize(i,i).into(imageView);
        TextView nameTextView= (TextView) cellView.findViewById(R.id.nameTextView);
        nameTextView.setText(selectedEmployee.getTitle());
        nameTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        View drawableContainer=cellView.findViewById(R.id.drawableContainer);
        GradientDrawable bgShapeLeftCorners = (GradientDrawable)drawableContainer.getBackground();
        bgShapeLeftCorners.setColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        bgShapeLeftCorners.setStroke(1, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        final View changeView=cellView.findViewById(R.id.changeView);
        // changeView is the round control on the copy that undoes the choice. It is wired to
        // clearEmployeeSelection below.
        changeView.setVisibility(View.VISIBLE);
        //Close Image Swaping
        AppUtils.tintImage((ImageView) cellView.findViewById(R.id.closeImageView), Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        //Close Image Swaping
        GradientDrawable bgShapeRound = (GradientDrawable)changeView.getBackground();
        bgShapeRound.setColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        bgShapeRound.setStroke(1, AppUtils.colorFromString(AppState.Session.ColorScheme.getAccentColor()));
        //ChangeView code ends here
        withLayout.bringToFront();
        withLayout.getParent().requestLayout();
        cellView.bringToFront();
        final LinearLayout employeeLocation=(LinearLayout)rootView.findViewById(R.id.employeeLocation);
        // When a meeting is already chosen, the bottom margin becomes -21 pixels, so the two
        // summary rows sit closer together.
        if(selectedMeeting!=null){
            ((RelativeLayout.LayoutParams)withLayout.getLayoutParams()).setMargins(0,37,0,-21);
        }
        // Sequence: withLayout grows to 45dp, the copy is added to employeeLocation, and the copy
        // slides from the tapped cell's position to the summary slot.
        Animation.AnimationListener onWithAnimationComplete = new Animation.AnimationListener() {
            final View cellView2 = cellView;
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                employeeLocation.addView(cellView2);
                int[] to=new int[2];
                v.getLocationOnScreen(to);
                int[] ff =new int[2];
                employeeLocation.getLocationInWindow(ff);
                int[] tt=new int[2];
                cellView2.getLocationOnScreen(tt);
                // The offsets are relative to where the copy was placed. Example: tapped cell at x
                // 300 with width 200, and copy at x 40 with width 150. The start offset is 300 -
                // 40 - 200 + 150 = 210 pixels. It ends at employeeLocation's x minus 40.
                Animation translateAnimation = new TranslateAnimation(to[0]-tt[0]-v.getWidth()+cellView2.getWidth(), (ff[0]-tt[0]), (to[1]-tt[1]), (ff[1]-tt[1]));
                translateAnimation.setDuration(500);
                employeeLocation.bringToFront();
                cellView2.startAnimation(translateAnimation);
                Animation.AnimationListener listener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // runOnUiThread only calls the Thread object's run on the UI thread. No
                        // new thread is started.
                        activity.runOnUiThread(new Thread(this::finishEmployeeSelection));
                    }

                    private void finishEmployeeSelection() {
                        AppUtils.animateLayout(employeeContainer, createFadeInAnimationListener());
                        //An immediate service type selection,if service type ID is available.
                        if(!preSelectedMeetingId.equals("-1") && selectedMeetingView != null){
                            ((RelativeLayout.LayoutParams)withLayout.getLayoutParams()).setMargins(0,37,0,20);
                            // The preset meeting cell is clicked only after the employee slide
                            // ends, so the two animations do not overlap.
                            meetingClickListener.onClick(selectedMeetingView);
                            preSelectedMeetingId="-1";
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };
                translateAnimation.setAnimationListener(listener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // The whole employee sequence above starts from this height animation. The listener runs
        // once it completes.
        AppUtils.animateHeight(withLayout, AppUtils.dpToPx(45),onWithAnimationComplete);
        changeView.setOnClickListener((view)-> clearEmployeeSelection(employeeLocation, cellView, view));
    }

    /**
     * Runs on a background thread. The unfiltered meeting list is copied before the fetch so that
     * clearEmployeeSelection can restore it.
     */
    private void fetchMeetingsForEmployee() {

        pendingMeetings = new ArrayList<>(meetings);
        ScheduleApi.fetchMeetTypes(selectedEmployee.getCapacity(), this);
    }

    /**
     * The choice is cleared and the copy removed at once. The meeting list is restored only after
     * withLayout's animation ends.
     */
    private void clearEmployeeSelection(final LinearLayout employeeLocation, final View cellView, View changeView) {
        Animation.AnimationListener onWithAnimationComplete = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.runOnUiThread(new Thread(this::restoreEmployeeContainer));
                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)serviceTypeRow.getLayoutParams();
                // Raw-pixel margins that match the ones onMeetingSelected sets on the same row.
                layoutParams.setMargins(0,34,0,20);
                // pendingMeetings is null if no fetch was started, for example when offline.
                // meetings is then kept as it is.
                if (pendingMeetings != null) {
                    meetings = pendingMeetings;
                }
                // Nulling the copy means a later clear with no fetch in between keeps meetings
                // unchanged.
                pendingMeetings = null;
                showMeetingTypes();
                // The search button fades out only when no meeting is chosen either.
                if(selectedMeeting==null){
                    searchButton.animate().alpha(0).setDuration(200);
                }
            }

            private void restoreEmployeeContainer() {
                AppUtils.restoreLayout(employeeContainer);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        };
        selectedEmployee = null;
        employeeLocation.removeView(cellView);
        AppUtils.animateLayout(withLayout,onWithAnimationComplete);
    }


/* methods related to meetings */

    public View.OnClickListener createMeetingClickListener() {
        // The KeyValue for each cell comes from the tapped view's tag. Its key is the label and
        // its value is the id.
        return this::onMeetingSelected;
    }

    private void onMeetingSelected(final View v) {
        final RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)serviceTypeRow.getLayoutParams();
        layoutParams.setMargins(0, 34, 0, 20);
        selectedMeeting = (KeyValue) v.getTag();
        View cellView;
        cellView= inflater.inflate(R.layout.booking_appointment_cell, mainLayout, false);
        View imageView=cellView.findViewById(R.id.personRoundImageView);
        // Meeting cells have no photo, so the image is hidden in the copy just as in the rows.
        imageView.setVisibility(View.GONE);
        TextView nameTextView= (TextView) cellView.findViewById(R.id.nameTextView);
        nameTextView.setText(selectedMeeting.getKey());
        nameTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        View drawableContainer=cellView.findViewById(R.id.drawableContainer);
        GradientDrawable bgShapeLeftCorners = (GradientDrawable)drawableContainer.getBackground();
        bgShapeLeftCorners.setColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        bgShapeLeftCorners.setStroke(1, AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        final View changeView=cellView.findViewById(R.id.changeView);
        changeView.setVisibility(View.VISIBLE);
        //Close Image Swaping
        AppUtils.tintImage((ImageView) cellView.findViewById(R.id.closeImageView), Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        //Close Image Swaping
        GradientDrawable bgShapeRound = (GradientDrawable)changeView.getBackground();
        bgShapeRound.setColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        bgShapeRound.setStroke(1, AppUtils.colorFromString(AppState.Session.ColorScheme.getAccentColor()));
        cellView.bringToFront();
        final LinearLayout serviceTypeLocation = (LinearLayout) rootView.findViewById(R.id.serviceTypeLocation);
        // When an employee is already chosen, the meeting row is pulled up by 10 pixels.
        if(selectedEmployee!=null){
            ((RelativeLayout.LayoutParams)serviceTypeRow.getLayoutParams()).setMargins(0,-10,0,20);
        }
        Animation.AnimationListener onWithAnimationComplete = new Animation.AnimationListener() {
            final View cellView2 = cellView;
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                serviceTypeLocation.addView(cellView2);
                int[] to=new int[2];
                v.getLocationOnScreen(to);
                int[] ff =new int[2];
                serviceTypeLocation.getLocationInWindow(ff);
                int[] tt=new int[2];
                cellView2.getLocationOnScreen(tt);
                // Same offset formula as the employee slide. Unlike the employee case,
                // serviceTypeLocation is not brought to the front.
                Animation translateAnimation = new TranslateAnimation(to[0]-tt[0]-v.getWidth()+cellView2.getWidth(), (ff[0]-tt[0]), (to[1]-tt[1]), (ff[1]-tt[1]));
                translateAnimation.setDuration(500);
                cellView2.startAnimation(translateAnimation);
                Animation.AnimationListener listener = new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        AppUtils.animateLayout(serviceContainer, createFadeInAnimationListener());
                        // Both selections were preset, so continue straight to booking
                        if(selectedEmployeeView!=null && selectedMeetingView!=null){
                            // Both markers are cleared before the delayed call, so the jump to
                            // booking happens once. The 550 ms delay is counted from the end of
                            // the slide.
                            selectedEmployeeView =null;
                            selectedMeetingView =null;
                            new Handler().postDelayed(()-> openBooking(), 550);
                        }
                    }

                    private void openBooking() {
                        bookAppointment();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };
                translateAnimation.setAnimationListener(listener);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        AppUtils.animateHeight(serviceTypeRow, AppUtils.dpToPx(45),onWithAnimationComplete);
        changeView.setOnClickListener((view)-> clearMeetingSelection(serviceTypeLocation, cellView, view));
        // Unlike the employee path, the progress indicator is shown on every meeting choice. The
        // employee-filtered fetch runs on a separate thread.
        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity)getActivity()).showProgress("");
            new Thread(this::fetchEmployeesForMeeting).start();
        } else {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Undoes a meeting choice by restoring the saved employee list. If pendingEmployees was never
     * filled, employees is kept as it is.
     */
    private void clearMeetingSelection(final LinearLayout serviceTypeLocation, final View cellView, View changeView) {
        selectedMeeting = null;
        serviceTypeLocation.removeView(cellView);
        Animation.AnimationListener onWithAnimationComplete = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The meeting row is hidden with GONE, which the employee clear does not do to
                // withLayout.
                serviceTypeRow.setVisibility(View.GONE);
                activity.runOnUiThread(new Thread(this::restoreServiceContainer));
                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)withLayout.getLayoutParams();
                layoutParams.setMargins(0,37,0,20);
                if (pendingEmployees != null) {
                    employees = pendingEmployees;
                }
                // As in clearEmployeeSelection, nulling the copy means a later clear with no fetch
                // in between keeps the current list.
                pendingEmployees = null;
                showEmployees();
                if(selectedEmployee==null){
                    searchButton.animate().alpha(0).setDuration(200);
                }
            }

            private void restoreServiceContainer() {
                AppUtils.restoreLayout(serviceContainer);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        };
        AppUtils.animateLayout(serviceTypeRow,onWithAnimationComplete);
    }

    /**
     * Runs on a background thread. The unfiltered employees are copied before the fetch so that a
     * clear or a booking can restore them. The response comes back through getJSON and
     * showEmployees.
     */
    private void fetchEmployeesForMeeting() {

        pendingEmployees = new ArrayList<>(employees);
        ScheduleApi.fetchEmployees(selectedMeeting.getValue(), this);
    }
    /// Common functions
    public Animation.AnimationListener createFadeInAnimationListener(){
        // The search button fades in only if it is fully hidden. A button that is already visible
        // is left as it is.
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(searchButton.getAlpha()==0) {
                    searchButton.setVisibility(View.VISIBLE);
                    searchButton.animate().alpha(1).setDuration(350);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        };
    }


    /**
     * A chosen time is not used; the callback does nothing.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

    }
}
