/*
 * Shows a server-defined form as native input views and posts the answers back. startFetch asks
 * FormViewBuilder to load the fields for rowId and formDataId, and the builder calls back into
 * onResult, where action 1 carries the form JSON that populateForm turns into header, description
 * and one view per field inside scrollLayout. The activity's shared save button calls onClick,
 * which validates and collects the views' values and sends them with HttpRequestTask id 2. getJSON
 * handles the reply for id 2. onPause and onResume switch the save bar and menu between this
 * fragment and the rest of the activity.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ProfileData;
import com.app.model.RowModel;
import com.app.model.Section2;
import com.biz.FormViewBuilder;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.KeyboardInsetHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener of the activity-level save button and as the builder's result
 * listener, so form data loaded by FormViewBuilder comes back through onResult.
 */
public class CustomFormFragment extends BaseFragment implements View.OnClickListener, FormViewBuilder.FormResultListener {

    String rowId;
    /**
     * "0" stays the default unless the arguments carry form_data_id; any other value enables every
     * field in populateForm and keeps the save bar hidden in onResume.
     */
    String formDataId = "0";
    /**
     * Replaced by the parsed list in populateForm and handed to collectFormData on save, so both
     * see the same field order and rules.
     */
    ArrayList<RowModel > fields = new ArrayList<RowModel>();
    ArrayList<ProfileData> options = new ArrayList<ProfileData>();
    ArrayList<ProfileData> selectedOptions = new ArrayList<ProfileData>();

    boolean saveEnabled = true;
    String backgroundColor = "FFFFFF";
    ViewGroup container;
    Section2 formState = new Section2();
    HashMap<String, String> answers = new HashMap<String, String>();
    ProfileData currentItem2 = new ProfileData();

    float offsetX = 0;
    float offsetY = 0;
    int columns = 1;
    int pageIndex = 0;
    boolean visible = true;
    LinearLayout scrollLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.frame_form, container, false);
        this.container = container;
        rootView = view;
        activity = (Activity) view.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        setBackdropTheme(false);
        Bundle arguments = getArguments();
        // The fragment must be created with arguments holding row_id; getArguments() returning
        // null would fail here.
        rowId = arguments.getString("row_id");
        if(arguments.containsKey("form_data_id"))
            formDataId = arguments.getString("form_data_id");

        ((LinearLayout)getActivity().findViewById(R.id.saveMainLayout)).setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getFooterColor()));
        scrollLayout = (LinearLayout) rootView.findViewById(R.id.main_scroll);

        // Resizing the window for the soft keyboard, together with the inset helper on
        // scrollLayout, keeps lower fields reachable while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        KeyboardInsetHelper keyboardInsetHelper = new KeyboardInsetHelper(getActivity(), scrollLayout);
        keyboardInsetHelper.register();

        // The save button belongs to the activity layout rather than this fragment, so its
        // colours, label and listener are set again each time the view is created.
        TextView btnSave = (TextView)getActivity().findViewById(R.id.btnSaveMainLayout);
        GradientDrawable gdSave = (GradientDrawable)btnSave.getBackground();
        gdSave.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        btnSave.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getButtonTextColor())));
        btnSave.setText(getResources().getString(R.string.menu_label_226));
        btnSave.setOnClickListener(this);
        // scrollLayout and the button are ready before the fetch starts, so populateForm has a
        // container to fill.
        readArguments();
        startFetch();

        return view;
    }

    @Override
    public void onClick(View view) {
        if(view.getId()== R.id.btnSaveMainLayout){
            // The button stays unclickable while a save is pending, which stops duplicate
            // submissions; each error path below and the id 2 reply in getJSON make it clickable
            // again.
            view.setClickable(false);
            if(!FormViewBuilder.hasFilledFields(scrollLayout)){
                view.setClickable(true);
                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getString(R.string.answer_one_question),"error");
            }
            else{
                if(AppUtils.isNetworkAvailable(getContext())){
                    ((BizActivity)getActivity()).showProgress("");
                    AppUtils.hideKeyboard(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE), view.getWindowToken());

                    FormViewBuilder builder = new FormViewBuilder(getActivity(), this);
                    // The result is either an error code or the collected payload, which becomes
                    // the third argument of the request below.
                    String error = builder.collectFormData(scrollLayout, fields);
                    // "-1": required fields are missing, "-2": no question was answered
                    if(error.equals("-1") || error.equals("-2")){
                        view.setClickable(true);
                        ((BizActivity)getActivity()).dismissProgress();
                        if(error.equals("-1"))AppUtils.showToast(getActivity(),(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.fill_required_fields),"error", false);
                        if(error.equals("-2"))AppUtils.showToast(getActivity(),(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.answer_one_question),"error", false);
                    }
                    else {

                        HttpRequestTask httpRequestTask;
                        httpRequestTask = new HttpRequestTask(2, this, getContext());
                        // With rowId "7" and biz id "12", the query part reads
                        // ?action=saveCustomForm&formid=7&bizid=12 after the paptapUrl setting.
                        httpRequestTask.execute(
                                String.format("%s/api/user_forms.php?action=%s&formid=%s&bizid=%s",
                                        AppUtils.getSetting("paptapUrl", getContext()),
                                        "saveCustomForm", rowId,
                                        AppState.Session.appSettings.getBizId()),
                                AppState.Session.appSettings.getBizId(),
                                error);
                    }

                }
                else{
                    view.setClickable(true);
                    AppUtils.showToast(getActivity(),(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.no_internet),"error");
                }
            }
        }
    }

    /**
     * The fields are loaded through the builder; the reply reaches onResult with action 1.
     */
    private void startFetch() {
        setBackdropTheme(AppState.Session.isBackdropEnabled());
        FormViewBuilder builder = new FormViewBuilder(getActivity(), this);
        builder.loadFieldsList(rowId, formDataId);
    }

    private void populateForm(JSONObject jObj){

        TextView header = (TextView)rootView.findViewById(R.id.headerText);
        // setBreakStrategy exists only from API level 23, so older devices keep the default line
        // breaking.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            header.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
        header.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        TextView description = (TextView)rootView.findViewById(R.id.descriptionText);
        description.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // fields is parsed before the header is read, so a missing header or description still
        // leaves the field list built; a missing fields array leaves the earlier list (empty at
        // first), so no inputs are added.
        try {
            JSONArray fieldsArray = jObj.getJSONArray("fields");
            fields = FormViewBuilder.parseFields(fieldsArray);
            header.setText(jObj.getString("header"));
            description.setText(jObj.getString("description"));
            if (jObj.getString("header").isEmpty())
                header.setVisibility(View.GONE);
            if (jObj.getString("description").isEmpty())
                description.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FormViewBuilder builder = new FormViewBuilder(getActivity(), this);

        for(RowModel row:fields){
            // For any stored form id other than "0", every row is enabled before its view is
            // created.
            if(!formDataId.equals("0"))row.setEnabled(true);
            // Types other than the five listed add no view, but they stay in fields for
            // collectFormData.
            switch (row.getType()) {
                case "TEXT":
                    scrollLayout.addView(builder.createTextField(row));
                    break;
                case "PARAGRAPH":
                    scrollLayout.addView(builder.createBigTextField(row));
                    break;
                case "DATE":
                    scrollLayout.addView(builder.createDateField(row, this));
                    break;
                case "CHECKBOX":
                    scrollLayout.addView(builder.createCheckBoxField(row));
                    break;
                case "COMBO":
                    scrollLayout.addView(builder.createComboField(row));
                    break;
                default:
                    break;
            }
        }

        ((BizActivity)getActivity()).dismissProgress();
    }

    @Override
    public void onResult(int actionType, Object obj) {
        // Only action 1 is handled; the object's string form must be valid JSON or the form stays
        // empty and the progress indicator is not dismissed.
        if(actionType==1){
            try {
                populateForm(new JSONObject(obj.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getJSON(int apiId, String jsonString) {
        super.getJSON(apiId, jsonString);
        ((BizActivity)getActivity()).dismissProgress();
        // Id 2 is the save request sent from onClick; after re-enabling the button and thanking
        // the user, the fragment navigates back.
        if(apiId==2){
            getActivity().findViewById(R.id.btnSaveMainLayout).setClickable(true);
            ((BizActivity)getActivity()).dismissProgress();
            AppUtils.showToast(getActivity(),(ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getActivity().getString(R.string.thank_you_filling_form),"error", false);
            ((BizActivity)getActivity()).navigateBack(true);
        }
    }

    @Override
    public void onPause() {
        // The save bar is shared by the activity, so it is hidden when leaving; with layoutType
        // "1" the menu it replaced is shown again.
        getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.GONE);
        if (((BizActivity) getActivity()).layoutType.equals("1"))
            showMenu();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only a form with id "0" gets the save bar back, and the menu is hidden in its place when
        // layoutType is "1".
        if(formDataId.equals("0")) {
            getActivity().findViewById(R.id.saveMainLayout).setVisibility(View.VISIBLE);
            if (((BizActivity) getActivity()).layoutType.equals("1"))
                hideMenu();
        }
        super.onResume();
    }
}
