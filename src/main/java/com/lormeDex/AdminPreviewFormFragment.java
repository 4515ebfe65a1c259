/*
 * Runs an admin screen that edits one home-screen structure, chosen by the id of the ItemInfo
 * passed in the arguments. onCreateView asks formHelper to load the dashboard data; the reply
 * reaches onResult as request 308, is parsed into previewData, and selectStructure then shows the
 * matching layout and fills its fields and spinners. Spinner listeners keep employeeId, serviceId
 * and the selected coupon in fields. saveForm validates those fields, builds the request body and
 * posts it, and getJSON handles the save reply and the employee-services reply (309). Choosing a
 * coupon goes from onClick through CouponManager to onResult (71) and then showCouponPopup.
 */
package com.lormeDex;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeto.CouponAdapter;
import com.meldeto.OptionAdapter;
import com.app.model.ConfigData;
import com.app.model.ContentBlock;
import com.app.model.DashboardData;
import com.app.model.ItemInfo;
import com.app.model.MediaItem;
import com.app.model.OptionInfo;
import com.app.model.StoreInfo;
import com.biz.BizHelper;
import com.biz.BizStatusChecker;
import com.biz.CouponManager;
import com.global.PaptapApplication;
import com.global.ScrollViewListener;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;
import devTools.AppUtils;

public class AdminPreviewFormFragment extends BaseFragment implements
        View.OnClickListener,
        BizStatusChecker.FormResultListener,
        CouponManager.ResultListener,
        ScrollViewListener,
        HttpRequestTask.JsonCallback {

    /**
     * Comes from the "struct_data" argument. Its id picks the layout in selectStructure and the
     * extra checks in saveForm, and its note is stored in the settings after a successful save.
     * onCreateView reads it without a null check, so callers must supply it.
     */
    private ItemInfo structData;
    /**
     * Stays null until the request 308 reply is parsed in onResult. populateForm, populateBubbles
     * and saveForm read it, so they depend on that reply having arrived.
     */
    private DashboardData previewData;
    private BizStatusChecker formHelper;
    /**
     * Filled from the request 71 reply just before showCouponPopup reads it.
     */
    ArrayList<ContentBlock> coupons;
    /**
     * Used only by the employee spinner. Its first onItemSelected call, which comes from the
     * initial selection, is swallowed so that filling the form does not send a services request.
     * Every later pick does send one.
     */
    private boolean ignoreFirstSelection = true;
    LinearLayout popupLayout;
    RecyclerView couponList;

    /**
     * Starts from the "emp_id" parameter of the XL item and changes when the user picks an
     * employee. saveForm treats both "" and "0" as not chosen.
     */
    String employeeId = "";
    /**
     * Starts from the "meet_type" parameter and is set by the service spinner. It is cleared when
     * the employee changes, because the service list is rebuilt for the new employee.
     */
    String serviceId = "";
    /**
     * The engagement whose size is "XL". Its module's padding holds the chosen coupon id, where
     * "0" means no coupon, and saveForm sends that value as coupon_id.
     */
    ConfigData selectedStructure;
    /**
     * Backs the service spinner. The field is replaced when a 309 reply arrives, and the service
     * listener reads the field, so it always indexes the current list.
     */
    ArrayList<MediaItem> services;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, structData stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // structure data
            structData = (ItemInfo)bundle.getSerializable("struct_data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_preview_form_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp)getActivity()).configureToolbar(false, true);
        ((MyApp)getActivity()).setTitle(structData.getLabel());
        ((MyApp)getActivity()).enterAdminMode();

        setupToolbar();
        ((ScrollViewExt)rootView.findViewById(R.id.mainScroll)).setScrollViewListener(this);

        // Passing this as the listener routes formHelper's results to onResult.
        formHelper = new BizStatusChecker(getActivity(), ((MyApp)getActivity()).appSettings, this);

        // Nothing is filled here. The form is built only after onResult receives request 308.
        formHelper.loadFormData(); // load the form data

        return rootView;
    }

    /**
     * Maps the structure id to a layout tag and a home-layout name for showStructure. Ids that
     * match no case show nothing.
     */
    private void selectStructure() {
        switch (structData.getId()){
            case 99: // Bubbles navigation
                // The bubbles layout also needs the buttons container, because the XL bubble is
                // edited through the buttons form fields.
                showStructure("bublesStructure", "setButtonsHomeLayout", true, previewData);
                // the XL bubble's fields are the Buttons form's, shown above the other bubbles
                rootView.findViewWithTag("buttonsStructure").setVisibility(View.VISIBLE);
                // fill fields
                populateBubbles();
                break;
            case 102 : // Booking informations
                showStructure("bookingStructure", "setBookingHomeLayout", true, previewData);
                break;
            // Ids 101, 0 and 91 share the simple layout and need no extra filling.
            case 101 :
            case 0 :
            case 91 :
                showStructure("simpleStructure", "setSimpleHomeLayout", true, previewData);
                break;
            case 98 : // Buttons navigation
                showStructure("buttonsStructure", "setButtonsHomeLayout", true, previewData);
                // Finds the XL engagement before populateForm, which reads selectedStructure.
                selectedStructure = formHelper.findBySize(previewData.getEngagements(), "XL");
                populateForm();
                break;

        }
    }

    /**
     * Fills the buttons form from selectedStructure and sets up the box, employee and service
     * spinners. previewData must already be parsed.
     */
    private void populateForm(){
        // Runs before the null check, so the save button is active even when there is no XL item.
        setupSaveButton();

        // populate data
        if (selectedStructure != null) {
            ((TextView)rootView.findViewById(R.id.buttonMainTitle)).setText(selectedStructure.getLink());
            ((TextView)rootView.findViewById(R.id.textDescription)).setText(selectedStructure.getDescription());
            ((TextView)rootView.findViewById(R.id.buttonSuccessTitle)).setText(selectedStructure.getCode());
            ((TextView)rootView.findViewById(R.id.textSuccessDescription)).setText(selectedStructure.getType());
        }
        // With no XL item, the text fields and spinners stay empty.
        if (selectedStructure == null) {
            return;
        }
        // populate spinner
        Spinner spinnerBox = ((Spinner)rootView.findViewById(R.id.spinnerBox));

        // Works out which box entry starts selected. "1" (schedule) is added when the item is
        // visible, and "2" (coupon) when it is enabled. If both are present and the tag is "26",
        // init goes -1 → 0 → 1 and the coupon entry is chosen. Every other combination ends at 0,
        // for example enabled only: -1 → 0.
        int init = -1;
        ArrayList<MediaItem> boxes = new ArrayList<>();
        if (selectedStructure.isVisible()) {
            MediaItem scheduleElem = new MediaItem();
            scheduleElem.setMediaUrl("1");
            scheduleElem.setThumbnailUrl(getResources().getString(R.string.button_schedule_meeting));
            boxes.add(scheduleElem);

            init = 0;
            // Tag "17" marks a schedule box, so the service and employee area is shown.
            if (selectedStructure.getTag().equals("17")){
                rootView.findViewById(R.id.serviceWrapper).setVisibility(View.VISIBLE);
            }
        }
        if (selectedStructure.isEnabled()){
            MediaItem couponElem = new MediaItem();
            couponElem.setMediaUrl("2");
            couponElem.setThumbnailUrl(getResources().getString(R.string.button_promote_coupon));
            boxes.add(couponElem);

            init++;
            if (selectedStructure.getTag().equals("26")){
                rootView.findViewById(R.id.couponWrapper).setVisibility(View.VISIBLE);
            } else {
                init = 0;
            }
        } else {
            init = 0;
        }

        // select employee
        final ArrayList<MediaItem> employees = new ArrayList<>();
        services = new ArrayList<>();
        final Spinner employeeSpinner = (Spinner) rootView.findViewById(R.id.spinnerEmployee);
        // A spinner that is focusable in touch mode would only take focus on the first tap.
        // Clicking on release while unfocused opens it straight away. Returning false lets the
        // normal touch handling go on. The other spinners and the save button use the same
        // pattern.
        employeeSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // perform click on release when not focused
                if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if(!v.hasFocus())
                        v.performClick();
                }
                return false;
            }
        });
        employeeSpinner.setFocusableInTouchMode(true);
        // The tint comes from the "appManagerColor" setting. Color.parseColor throws
        // IllegalArgumentException if the text is not a colour.
        employeeSpinner.getBackground().setColorFilter(Color.parseColor(
                AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        Drawable drawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        employeeSpinner.setPopupBackgroundDrawable(drawable);

        // select service
        Spinner serviceSpinner = (Spinner) rootView.findViewById(R.id.spinnerService);
        serviceSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // perform click on release when not focused
                if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if(!v.hasFocus())
                        v.performClick();
                }
                return false;
            }
        });
        serviceSpinner.setFocusableInTouchMode(true);
        serviceSpinner.getBackground().setColorFilter(Color.parseColor(
                AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableService = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        drawableService.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        serviceSpinner.setPopupBackgroundDrawable(drawableService);

        // Reads the current employee and service from the item's parameter list. A later matching
        // entry overwrites an earlier one. An entry missing a key throws JSONException, which is
        // logged, and the loop moves on.
        for (int i = 0; i < selectedStructure.getJsonItems().size(); i++) {
            JSONObject item = (JSONObject) selectedStructure.getJsonItems().get(i);
            try {
                if(item.getString("paramName").equals("emp_id")){
                    employeeId = item.getString("paramValue");
                }
                if(item.getString("paramName").equals("meet_type")){
                    serviceId = item.getString("paramValue");
                }

            } catch (JSONException e){
                e.printStackTrace();
            }

        }

        // get employees
        MediaItem employ = new MediaItem();
        employ.setMediaUrl("");
        employ.setThumbnailUrl("");
        employ.setMediaType("");
        employees.add(employ);
        for (int i = 0; i < previewData.getBusinesses().size(); i++) {
            StoreInfo employee = previewData.getBusinesses().get(i);
            MediaItem employMedia = new MediaItem();
            // The media url holds the value compared with employeeId, here the store's capacity
            // field. The label shown is its title.
            employMedia.setMediaUrl(employee.getCapacity());
            employMedia.setThumbnailUrl(employee.getTitle());
            employMedia.setMediaType(employee.getAddress());
            employees.add(employMedia);
        }

        // Keeps index 0 (blank) when employeeId is empty or matches no entry. Otherwise it uses
        // the first match.
        int select = 0;
        if (!employeeId.isEmpty()){
            for (int i = 0; i < employees.size(); i++){
                if (employees.get(i).getMediaUrl().equals(employeeId)){
                    select = i;
                    break;
                }
            }
        }
        final OptionAdapter employeeAdapter = new OptionAdapter(getActivity(), employees, select, true);
        employeeSpinner.setAdapter(employeeAdapter);
        // Setting the selection triggers the initial onItemSelected, which ignoreFirstSelection
        // absorbs.
        employeeSpinner.setSelection(select);
        employeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // employee
                employeeAdapter.selectedPosition = position;
                // After the first call, a pick clears serviceId and requests that employee's
                // services as request 309. getJSON then rebuilds the service spinner. Picking the
                // blank entry sends an empty employeeid.
                if (!ignoreFirstSelection) {
                    serviceId = "";
                    employeeId = employees.get(position).getMediaUrl();
                    if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
                        ((MyApp)getActivity()).showProgressDialog("");
                        HttpRequestTask servicesTask = new HttpRequestTask(309, AdminPreviewFormFragment.this, getContext());
                        servicesTask.execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",
                                AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getEmployeeServices",
                                ((MyApp)getActivity()).appSettings.getBizId(), employeeId), null);


                    } else {
                        // Offline, employeeId has already changed but the old service list stays
                        // in place.
                        AppUtils.showToast(getActivity(),
                                (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                                getActivity().getResources().getString(R.string.no_internet), "error");
                    }
                } else {
                    ignoreFirstSelection = false;
                }            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // get services
        MediaItem serv = new MediaItem();
        serv.setMediaUrl("");
        serv.setThumbnailUrl("");
        serv.setMediaType("");
        services.add(serv);
        for(OptionInfo optionInfo : previewData.getBenchmarks()){
            MediaItem service = new MediaItem();
            service.setMediaUrl(String.valueOf(optionInfo.getPosition()));
            service.setThumbnailUrl(optionInfo.getTitle());
            services.add(service);
        }

        // Selects the first service whose id equals serviceId, or the blank entry if none does.
        int selectService = 0;
        if (!serviceId.isEmpty()){
            for (int i = 0; i < services.size(); i++){
                if (services.get(i).getMediaUrl().equals(serviceId)){
                    selectService = i;
                    break;
                }
            }
        }
        final OptionAdapter serviceAdapter = new OptionAdapter(getActivity(), services, selectService);
        serviceSpinner.setAdapter(serviceAdapter);
        serviceSpinner.setSelection(selectService);
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                serviceAdapter.selectedPosition = position;
                // service
                serviceId = services.get(position).getMediaUrl();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // populate other data
        if (!selectedStructure.getModule().getPadding().equals("0")){
            ((TextView)rootView.findViewById(R.id.select_coupon)).setText(getResources().getString(R.string.menu_label_265));
            ((TextView)rootView.findViewById(R.id.couponText)).setText(selectedStructure.getModule().getPlaceholder());
            // Image-loading exceptions are ignored, so a bad image source leaves only the text.
            try {
                Picasso.with(getContext())
                        .load(selectedStructure.getModule().getDataSource())
                        .into((ImageView)rootView.findViewById(R.id.couponImage));
            }catch (Exception ignore){}

        } else {
            rootView.findViewById(R.id.couponData).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.select_coupon).setOnClickListener(this);

        // set box options
        spinnerBox.getBackground().setColorFilter(Color.parseColor(
                AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableBox = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        drawableBox.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        spinnerBox.setPopupBackgroundDrawable(drawableBox);

        // Selects init, worked out above. An empty boxes list gives a spinner with no items, which
        // saveForm reports as a null selection.
        final OptionAdapter adapter = new OptionAdapter(getActivity(),
                boxes, init);
        spinnerBox.setAdapter(adapter);
        spinnerBox.setSelection(init);
        // This also fires for the initial selection, so the coupon and service areas end up
        // matching the selected box, overriding the tag-based visibility set earlier.
        spinnerBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter.selectedPosition = position;
                MediaItem item = (MediaItem)spinnerBox.getItemAtPosition(position);
                if(item.getMediaUrl().equals("2")) {
                    rootView.findViewById(R.id.couponWrapper).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.serviceWrapper).setVisibility(View.GONE);

                }
                if(item.getMediaUrl().equals("1")) {
                    rootView.findViewById(R.id.couponWrapper).setVisibility(View.GONE);
                    rootView.findViewById(R.id.serviceWrapper).setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Shows the coupons loaded by request 71. When coupons exist the popup cannot be dismissed,
     * so it closes only after a coupon is chosen.
     */
    private void showCouponPopup(){
        ((MyApp)getActivity()).showPopup(getResources().getString(R.string.select_coupon));
        ((TextView)((MyApp)getActivity()).popupView.findViewById(R.id.popupLabel))
                .setTextColor(ContextCompat.getColor(getContext(), R.color.adminBlueDark));
        ((MyApp)getActivity()).popupDismissible = coupons.size() == 0;
        // Because inflate is called with attachToRoot true, it returns popupData itself, so
        // popupLayout is the container and not the inflated list.
        LinearLayout popupData = (LinearLayout)getActivity().findViewById(R.id.popupData);
        popupLayout = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.admin_popup_list,  popupData, true);
        couponList = (RecyclerView)popupLayout.findViewById(R.id.listBtnList);
        couponList.setLayoutManager(new LinearLayoutManager(getContext()));

        // fill coupon list
        if (coupons.size() == 0){
            getActivity().findViewById(R.id.noDataResult).setVisibility(View.VISIBLE);
            ((TextView)getActivity().findViewById(R.id.noDataResult)).
                    setText(getResources().getString(R.string.menu_label_111));
        } else {
            getActivity().findViewById(R.id.noDataResult).setVisibility(View.GONE);
        }
        // Picking a coupon fills the coupon preview, stores the coupon id in the module's padding
        // and closes the popup. That id becomes coupon_id on save and clears the "-5" check.
        CouponAdapter adapter = new CouponAdapter(getActivity(), coupons, R.layout.admin_coupon_element,
                new CouponAdapter.CouponClickListener() {
                    @Override
                    public void onCouponAction(ContentBlock couponInfo, int position, String selectedCouponId) {
                        rootView.findViewById(R.id.couponData).setVisibility(View.VISIBLE);
                        ((TextView)rootView.findViewById(R.id.select_coupon)).setText(
                                getResources().getString(R.string.menu_label_265));
                        ((TextView)rootView.findViewById(R.id.couponText)).setText(couponInfo.getPlaceholder());
                        try {
                            Picasso.with(getContext())
                                    .load(couponInfo.getRowId())
                                    .into((ImageView)rootView.findViewById(R.id.couponImage));
                        }catch (Exception ignore){}
                        selectedStructure.getModule().setPadding(couponInfo.getPadding());
                        ((MyApp) getActivity()).closePopup();
                    }

                });
        couponList.setAdapter(adapter);
    }

    /**
     * Fills the XL bubble through the buttons form, then gives every other engagement a spinner
     * found by tags built from its size (for example "button_spinner_L"). The layout must hold
     * icon, marker and spinner views for each non-XL size in the data.
     */
    private void populateBubbles(){
        // get XL item
        selectedStructure = formHelper.findBySize(previewData.getEngagements(), "XL");

        populateForm();

        // remaining bubble items
        for (ConfigData engItem : previewData.getEngagements()){
            if (engItem.getTime().equals("XL"))
                continue;

            // bubble items
            ArrayList<MediaItem> bubbleOptions = new ArrayList<>();
            ImageView icon = (ImageView)rootView.findViewWithTag(
                    String.format("button_icon_%s", engItem.getTime()));
            TextView req = (TextView)rootView.findViewWithTag(
                    String.format("button_req_%s", engItem.getTime()));
            final Spinner spinner = (Spinner)rootView.findViewWithTag(
                    String.format("button_spinner_%s", engItem.getTime()));
            try {
                // Loads the size's icon from the app's assets. Load errors are ignored.
                Picasso.with(getActivity())
                        .load(String.format("file:///android_asset/graphics/button_icon_%s.png",
                                engItem.getTime()))
                        .into(icon);

            } catch (Exception ignore){}

            // The S and XS bubbles hide their marker. saveForm checks only L and M for an empty
            // choice.
            if (engItem.getTime().equals("S") || engItem.getTime().equals("XS")){
                req.setVisibility(View.GONE);
            }

            // fill list
            // empty element
            MediaItem emptyButton = new MediaItem();
            emptyButton.setMediaUrl("0");
            emptyButton.setThumbnailUrl("");
            emptyButton.setMediaType("");
            bubbleOptions.add(emptyButton);

            // L and S bubbles list the modules
            if (engItem.getTime().equals("L") || engItem.getTime().equals("S")){
                for (MediaItem module : previewData.getModules()) {
                    if (!BizHelper.hasModulePermission(module.getMediaUrl())) {
                        MediaItem item = new MediaItem();
                        item.setMediaUrl(module.getMediaUrl());
                        item.setThumbnailUrl(module.getThumbnailUrl());
                        bubbleOptions.add(item);
                    }
                }
            } else { // fill with functions
                for (MediaItem function : previewData.getFunctions()){
                    MediaItem item = new MediaItem();
                    item.setMediaUrl(function.getMediaUrl());
                    item.setThumbnailUrl(function.getThumbnailUrl());
                    bubbleOptions.add(item);
                }
            }

            // set spinner properties
            spinner.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // perform click on release when not focused
                    if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        if(!v.hasFocus())
                            v.performClick();
                    }
                    return false;
                }
            });
            spinner.setFocusableInTouchMode(true);
            spinner.getBackground().setColorFilter(Color.parseColor(
                    AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.SRC_ATOP);
            Drawable drawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
            drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            spinner.setPopupBackgroundDrawable(drawable);

            // find selected element
            int select = 0;
            for (int i = 0; i < bubbleOptions.size(); i++){
                if (bubbleOptions.get(i).getMediaUrl().equals(engItem.getTag())){
                    select = i;
                    break;
                }
            }
            final OptionAdapter adapter = new OptionAdapter(getActivity(), bubbleOptions, select);
            spinner.setAdapter(adapter);
            spinner.setSelection(select);

        }

    }

    private void setupSaveButton(){
        // formReady belongs to the base class and is set as soon as the form is filled.
        formReady = true;
        LinearLayout btnSave = (LinearLayout)rootView.findViewById(R.id.btn_save_form);
        btnSave.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
        btnSave.setOnClickListener(this);
        // takes focus on its first touch, as the listener below expects (its layout is shared with forms that have no such listener)
        btnSave.setFocusableInTouchMode(true);

        btnSave.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // perform click on release when not focused
                if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if(!v.hasFocus())
                        v.performClick();
                }
                return false;
            }
        });
    }

    /**
     * onClick made the save button unclickable before calling here, so every exit path either
     * makes it clickable again or leaves that to the reply in getJSON.
     */
    private void saveForm(){
        if (AppUtils.isNetworkAvailable(getContext())) {
            ((MyApp)getActivity()).showProgressDialog("");
            AppUtils.hideKeyboard(getActivity().getSystemService("input_method"), rootView.getWindowToken());
            // validateForm returns a negative code on failure. Any other value is used as the
            // start of the request body.
            String result = BizStatusChecker.validateForm(rootView, formType);
            // Structures 98 and 99 add their own checks. Each failing check overwrites result, so
            // the last failure wins. For example, an empty title sets "-1", but then a schedule
            // box with no service sets "-7", and only the service message is shown.
            switch (structData.getId()) {
                case 99 :
                case 98 :
                    if (((TextView)rootView.findViewById(R.id.buttonMainTitle)).getText().toString().isEmpty()) {
                        ((LinearLayout)rootView.findViewById(R.id.buttonMainTitle).getParent()).
                                setBackgroundResource(R.drawable.rounded_red_background);
                        result = "-1";
                    } else {
                        ((LinearLayout)rootView.findViewById(R.id.buttonMainTitle).getParent()).
                                setBackgroundResource(R.drawable.rounded_gray_background);
                    }

                    if (((TextView)rootView.findViewById(R.id.buttonSuccessTitle)).getText().toString().isEmpty()) {
                        ((LinearLayout)rootView.findViewById(R.id.buttonSuccessTitle).getParent())
                                .setBackgroundResource(R.drawable.rounded_red_background);
                        result = "-1";
                    } else {
                        ((LinearLayout)rootView.findViewById(R.id.buttonSuccessTitle).getParent())
                                .setBackgroundResource(R.drawable.rounded_gray_background);
                    }

                    // check box option
                    MediaItem lbl = (MediaItem) ((Spinner)rootView.findViewById(R.id.spinnerBox))
                            .getItemAtPosition(((Spinner)rootView.findViewById(R.id.spinnerBox))
                                    .getSelectedItemPosition());
                    // The box spinner has no items when the XL item is neither visible nor
                    // enabled. break skips the remaining checks.
                    if (lbl == null) {
                        result = "-1";
                        break;
                    }
                    // Coupon boxes need a coupon id other than "0", which is set on load or by the
                    // popup.
                    if (lbl.getMediaUrl().equals("2")){
                        if (selectedStructure.getModule().getPadding().equals("0")){
                            // select coupon
                            result = "-5";
                        }
                    }
                    lbl = (MediaItem) ((Spinner)rootView.findViewById(R.id.spinnerBox))
                            .getItemAtPosition(((Spinner)rootView.findViewById(R.id.spinnerBox))
                                    .getSelectedItemPosition());
                    // Schedule boxes need both a service and an employee. Both "0" and "" count as
                    // missing.
                    if (lbl.getMediaUrl().equals("1")){
                        if (serviceId.equals("0") || serviceId.equals(""))
                                {
                            // select service
                            result = "-7";
                        }
                    }
                    lbl = (MediaItem) ((Spinner)rootView.findViewById(R.id.spinnerBox))
                            .getItemAtPosition(((Spinner)rootView.findViewById(R.id.spinnerBox))
                                    .getSelectedItemPosition());
                    if (lbl.getMediaUrl().equals("1")){
                        if (employeeId.equals("0") || employeeId.equals("")){
                            // select employee
                            result = "-6";
                        }
                    }

                    // Bubbles also need real choices for the L and M spinners. This runs last, so
                    // it overrides any earlier code.
                    if (structData.getId() == 99) {
                        Spinner spinnerL = (Spinner)rootView.findViewWithTag("button_spinner_L");
                        Spinner spinnerM = (Spinner)rootView.findViewWithTag("button_spinner_M");
                        MediaItem itemL = (MediaItem) spinnerL.getItemAtPosition(spinnerL.getSelectedItemPosition());
                        MediaItem itemM = (MediaItem) spinnerM.getItemAtPosition(spinnerM.getSelectedItemPosition());
                        if (itemL.getMediaUrl().equals("0") || itemM.getMediaUrl().equals("0")){
                            result = "-1";
                        }
                    }
                    break;

            }
            // Any error code makes the button clickable again, closes the progress dialog and
            // shows the matching message. Codes "-2" to "-4" can only come from validateForm.
            if (result.equals("-1") || result.equals("-2") ||
                    result.equals("-3") || result.equals("-4")
                    || result.equals("-5") || result.equals("-6")
                    || result.equals("-7")) {
                rootView.findViewById(R.id.btn_save_form).setClickable(true);
                ((MyApp)getActivity()).hideProgressDialog();
                if (result.equals("-1")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.fill_required_fields), "error", false);
                }
                if (result.equals("-2")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.wrong_mail_format), "error", false);
                }
                if (result.equals("-3")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_254), "error", false);
                }
                if (result.equals("-4")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.wrong_url), "error", false);
                }
                if (result.equals("-5")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.choose_coupon), "error", false);
                }
                if (result.equals("-6")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.select_employee), "error", false);
                }
                if (result.equals("-7")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.select_service), "error", false);
                }
            } else {
                // For 98 and 99 the body gets an "elements" JSON array. The first element is the
                // XL form, with the box id ("1" schedule or "2" coupon), coupon, employee and
                // service.
                JSONArray bubbles = new JSONArray();
                // save structures
                switch (structData.getId()){
                    case 99 : // bubble
                    case 98: // buttons navigation
                        // put form elements
                        try {
                            JSONObject itemForm = new JSONObject();
                            itemForm.put("title", ((TextView) rootView.findViewById(R.id.buttonMainTitle)).getText().toString());
                            itemForm.put("text", ((TextView) rootView.findViewById(R.id.textDescription)).getText().toString());
                            itemForm.put("regular_text", ((TextView) rootView.findViewById(R.id.buttonSuccessTitle)).getText().toString());
                            itemForm.put("regular_title", ((TextView) rootView.findViewById(R.id.textSuccessDescription)).getText().toString());
                            itemForm.put("eng_entity_id", ((MediaItem) ((Spinner)rootView.findViewById(R.id.spinnerBox))
                                    .getItemAtPosition(((Spinner)rootView.findViewById(R.id.spinnerBox))
                                            .getSelectedItemPosition())).getMediaUrl());
                            itemForm.put("coupon_id", selectedStructure.getModule().getPadding());
                            itemForm.put("eng_entity", selectedStructure.getRegion());
                            itemForm.put("eng_bubble_size", selectedStructure.getTime());
                            itemForm.put("employee_id", employeeId);
                            itemForm.put("service_id", serviceId);
                            bubbles.put(itemForm);

                            // Each non-XL bubble adds an element whose title is the chosen
                            // option's label and whose id is the option id. Coupon, employee and
                            // service are set to 0.
                            if (structData.getId() == 99){
                                for (ConfigData engItem : previewData.getEngagements()) {
                                    if (engItem.getTime().equals("XL"))
                                        continue;
                                    final Spinner spinner = (Spinner) rootView.findViewWithTag(String.format("button_spinner_%s",
                                            engItem.getTime()));
                                    JSONObject item = new JSONObject();
                                    item.put("title", ((MediaItem) spinner.getItemAtPosition(
                                            spinner.getSelectedItemPosition())).getThumbnailUrl());
                                    item.put("text", "");
                                    item.put("regular_text", "");
                                    item.put("regular_title", "");
                                    item.put("eng_entity_id", ((MediaItem) spinner.getItemAtPosition(
                                            spinner.getSelectedItemPosition())).getMediaUrl());
                                    item.put("coupon_id", 0);
                                    item.put("eng_entity", engItem.getRegion());
                                    item.put("eng_bubble_size", engItem.getTime());
                                    item.put("employee_id", 0);
                                    item.put("service_id", 0);
                                    bubbles.put(item);
                                }
                            }

                            // The array is sent as a JSON string under "elements" and added after
                            // result, joined with '&'.
                            JSONObject jsonForm = new JSONObject();
                            jsonForm.put("elements", bubbles.toString());
                            result = String.format("%s&%s", result, AppUtils.jsonToParams(jsonForm, true, false));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                }

                // The reply arrives in getJSON with saveRequestId, and that callback re-enables the
                // button.
                HttpRequestTask saveTask = new HttpRequestTask(saveRequestId, this, getContext());
                // Sends the URL, the business id and the built body. saveRequestId and saveAction
                // come from the base class.
                saveTask.execute(String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                        AppUtils.getSetting("paptapUrl", getContext()), saveAction, ((MyApp)getActivity()).appSettings.getBizId()),
                        ((MyApp)getActivity()).appSettings.getBizId(), result);


            }
        } else {
            // Offline, the button is made clickable again, because no reply will come to do it.
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
            AppUtils.showToast(getActivity(),
                    (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void onDetach() {
        // Undoes the toolbar and admin-mode changes made in onCreateView.
        super.onDetach();
        ((MyApp)getActivity()).restoreToolbar();
        ((MyApp)getActivity()).exitAdminMode();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Disabling the button stops a second submit until the reply or an error makes it
        // clickable again.
        if(v.getId() == R.id.btn_save_form) {
            v.setClickable(false);
            saveForm();
        }
        // The coupon list arrives in onResult as request 71, which opens the popup.
        if(v.getId() == R.id.select_coupon) {
            ((MyApp)getActivity()).showProgressDialog("");
            CouponManager couponManager = new CouponManager(getActivity(), this);
            couponManager.loadCoupons(true);
        }
    }

    @Override
    public void getJSON (int result, String json) {
        // Every reply, including 309, closes the progress dialog and makes the save button
        // clickable again.
        if (getActivity() != null) {
            ((MyApp) getActivity()).hideProgressDialog();
        }
        LinearLayout saveBtn = (LinearLayout)rootView.findViewById(R.id.btn_save_form);
        if(saveBtn!=null) {
            saveBtn.setClickable(true);
        }

        // communication error
        if (result == errorRequest) {
            AppUtils.showToast(getActivity(),
                    (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");

        }

        // A successful save stores structData's note as the app structure and tells the activity
        // that the settings changed.
        if (result == saveRequestId) {
            if (getActivity() != null) {
                ((MyApp)getActivity()).appSettings.setStructure(structData.getNote());
                ((MyApp)getActivity()).onSettingsSaved();
                AppUtils.showSnackbar(rootView,
                        getResources().getString(R.string.forms_saved),
                        R.color.white, Color.BLUE);
            }
        }

        // Rebuilds the service list for the chosen employee from bmt_id and bmt_name, with a blank
        // first entry, and selects that entry. serviceId was already cleared when the employee
        // changed. A malformed reply is logged and the old list stays.
        if (result == 309){
            ((MyApp) getActivity()).hideProgressDialog();
            try {
                JSONArray res = new JSONArray(json);
                services = new ArrayList<>();
                MediaItem employ = new MediaItem();
                employ.setMediaUrl("");
                employ.setThumbnailUrl("");
                employ.setMediaType("");
                services.add(employ);
                for (int i = 0; i < res.length(); i++){
                    JSONObject out = res.getJSONObject(i);
                    MediaItem item = new MediaItem();
                    item.setMediaUrl(out.getString("bmt_id"));
                    item.setThumbnailUrl(out.getString("bmt_name"));
                    services.add(item);
                }
                Spinner serviceSpinner = (Spinner) rootView.findViewById(R.id.spinnerService);
                serviceSpinner.setAdapter(new OptionAdapter(getActivity(), services, 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldx, oldy));
        // Only a scroll position of exactly 0 counts as the top. Any other position calls
        // onScrolledAway.
        if (y == 0){
            onScrolledToTop();
        } else {
            onScrolledAway();
        }
    }

    @Override
    public void onResult(int requestId, Object out) {
        ((MyApp)getActivity()).hideProgressDialog();
        // communication error
        if (requestId == errorRequest) {
            AppUtils.showToast(getActivity(),
                    (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.comunication_error), "error");
        }
        // get admin preview info
        if (requestId == 308) {
            try {
                JSONObject jsonDashboard = new JSONObject(out.toString());
                previewData = formHelper.parseDashboard(jsonDashboard);
                previewData.setGroupId(structData.getId());
                selectStructure();
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
        // get coupons
        if (requestId == 71){
            try {
                coupons = CouponManager.parseCoupons(new JSONArray(out.toString()));
                showCouponPopup();
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
