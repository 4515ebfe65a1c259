package com.biz;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldeto.ThemedSpinnerAdapter;
import com.app.model.AppState;
import com.app.model.MediaItem;
import com.app.model.RowModel;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the form's field views and tags each input "field_<id>" and each label "label_<id>".
 * collectFormData finds the views by these tags, so the tag formats must stay in step. It is also
 * the listener for the date picker and for the fields-list request.
 */
public class FormViewBuilder implements DatePickerDialog.OnDateSetListener, HttpRequestTask.JsonCallback{

    private Activity activity;
    private FormResultListener callback;
    private TextView selectedDateView = null;
    private final String datePickerTag = "datepicker";


    public FormViewBuilder(){}
    public FormViewBuilder(Activity activity, FormResultListener callback) {
        this.callback = callback;
        this.activity = activity;
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // getting the form fields list from api
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public void loadFieldsList(String formid, String formDataId) {
        // When offline, only a toast is shown and the callback is never called, so the caller gets
        // no result at all.
        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            // HttpRequestTask: 1 - request code // 2 - JsonCallback callback // 3 - context
            HttpRequestTask httpRequestGetFormFieldsList = new HttpRequestTask(1, this, PaptapApplication.getAppContext());
            // url for getting the fields list from api
            String url = String.format("%s/api/user_forms.php?action=%s&bizid=%s&formid=%s&formDataId=%s", AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), "getFieldsList", AppState.Session.appSettings.getBizId(), formid, formDataId);
            // Passing parameters to HttpRequestTask instance through execute
            httpRequestGetFormFieldsList.execute(url, null);
        } else {
            // no internet notification
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // parsing the fields list array
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public static ArrayList<RowModel> parseFields(JSONArray formFieldsArray) {

        // A malformed entry is dropped as a whole. An empty or fully malformed array gives an
        // empty list, not an error.
        ArrayList<RowModel> rowsList = new ArrayList<>();

        for (int i = 0; i < formFieldsArray.length(); i++) {
            // we put it within try / catch structure in case that some of the fields are not available
            try {
                // create a JSONObject instance
                JSONObject jsonObject = (JSONObject) formFieldsArray.get(i);
                // instance of RowModel class
                RowModel rowModel = new RowModel();
                // the id of the field set in database
                rowModel.setId(jsonObject.getString("fld_id"));
                // the type of the field
                rowModel.setType(jsonObject.getString("fld_type"));
                // the label
                rowModel.setLabel(jsonObject.getString("fld_label"));
                // the value
                if (jsonObject.has("fld_value")) {
                    // When "fld_value" is absent, the RowModel keeps its own default value. The
                    // create methods call getValue().isEmpty() on fixed rows, so they depend on
                    // that default.
                    rowModel.setValue(jsonObject.getString("fld_value"));
                }
                // required or not
                rowModel.setRequired((jsonObject.getString("fld_required").equals("1")));

                // the data for combobox
                ArrayList<MediaItem> combo_data_Array = new ArrayList<>();
                // Without "combo_data" the row still gets a list, just an empty one.
                // createComboField can then rely on getComboValues() being present.
                if (jsonObject.has("combo_data")) {
                    JSONArray combo_data = jsonObject.getJSONArray("combo_data");


                    for (int j = 0; j < combo_data.length(); j++) {
                        // create a JSONObject instance
                        JSONObject comboObject = (JSONObject) combo_data.get(j);
                        // instance of MediaItem model
                        MediaItem combo_value = new MediaItem();
                        // set the value id
                        combo_value.setValueId(comboObject.getString("value_id"));
                        // set the value label
                        combo_value.setValueLabel(comboObject.getString("value_label"));
                        // pushing the combo value instance to array
                        combo_data_Array.add(combo_value);
                    }


                }
                // setting the array as content of the "combo_data" property at RowModel class
                rowModel.setComboValues(combo_data_Array);

                // add current RowModel instance to the rowsList array
                rowsList.add(rowModel);

            } catch (Exception e) {
                // Any missing required key, such as "fld_required", lands here and the row is
                // skipped. Rows parsed before it are kept.
                e.printStackTrace();
            }
        }
        return rowsList;
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // crating the text field
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public View createTextField(RowModel row) {
        // instance of FieldViews class
        FieldViews fieldViews = new FieldViews();
        // the xml that holds the box field layout
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_textfieldname, null);

        // the actual text area
        fieldViews.textBox = (EditText) view.findViewById(R.id.textBox);
        // the label
        fieldViews.label = (TextView) view.findViewById(R.id.textLabel);
        // the required (*) mark
        fieldViews.requiredMark = (TextView) view.findViewById(R.id.textReq);

        // the field is fixed and can not be changed
        if (row.isFixed()) {
            // set the fixed field value to the text area
            fieldViews.textBox.setText(row.getValue());
            // disabling the box
            fieldViews.textBox.setEnabled(false);
        }

        // the field is required
        if (row.isRequired() && !row.isFixed()) {
            // The asterisk appears only on editable fields, because a fixed field cannot be
            // changed by the user anyway.
            fieldViews.requiredMark.setText("*");
            fieldViews.requiredMark.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        }

        // set the label
        fieldViews.label.setText(row.getLabel());
        // font color
        fieldViews.label.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        // the tag of the label
        fieldViews.label.setTag(String.format("label_%s", row.getId()));

        // text color the box
        fieldViews.textBox.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // set the border color
        fieldViews.textBox.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);
        // setting a unique tag to the edit text box
        // building a tag { field_ + unique id } for reaching the current field
        fieldViews.textBox.setTag(String.format("field_%s", row.getId()));

        // The view is inflated with no parent, so the caller must attach it to the form container.
        return view;
    }



    // -----------------------------------------------------------------------------------------------------------------------
    // crating the big text field
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public View createBigTextField(RowModel row) {
        // instance of FieldViews class
        FieldViews fieldViews = new FieldViews();
        // the xml that holds the box field layout
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_bigtext, null);
        // the actual text area
        fieldViews.textBox = (EditText) view.findViewById(R.id.textBox);
        // the label
        fieldViews.label = (TextView) view.findViewById(R.id.textLabel);
        // the required (*) mark
        fieldViews.requiredMark = (TextView) view.findViewById(R.id.textReq);

        // the field is fixed and can not be changed
        if (row.isFixed()) {
            // set the fixed field value to the text area
            fieldViews.textBox.setText(row.getValue());
            // disabling the box
            fieldViews.textBox.setEnabled(false);
        }

        // the field is required
        if (row.isRequired() && !row.isFixed()) {
            fieldViews.requiredMark.setText("*");
            fieldViews.requiredMark.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        }

        // setting the label
        fieldViews.label.setText(row.getLabel());
        // font color
        fieldViews.label.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        // the tag of the label
        fieldViews.label.setTag(String.format("label_%s", row.getId()));

        // text color the box
        fieldViews.textBox.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // set the border color
        fieldViews.textBox.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);
        // setting a unique tag to the edit text box
        // building a tag { field_ + unique id } for reaching the current field
        fieldViews.textBox.setTag(String.format("field_%s", row.getId()));

        return view;
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // creating the date field
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public View createDateField(RowModel row, final Fragment fragment) {
        // instance of FieldViews class
        FieldViews fieldViews = new FieldViews();
        // the xml that holds the box field layout
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_date, null);
        // the actual text area
        fieldViews.dateBox = (EditText) view.findViewById(R.id.dateBox);

        // the label
        fieldViews.label = (TextView) view.findViewById(R.id.textLabel);
        // the required (*) mark
        fieldViews.requiredMark = (TextView) view.findViewById(R.id.textReq);

        // the field is fixed and can not be changed
        if (row.isFixed()) {

            // an empty value or { 0000-00-00 } is not shown in the box
            if (!row.getValue().isEmpty() && !row.getValue().equals("0000-00-00")) {
                // setting the fixed date to the date box
                String date = String.format("%s 00:00:00", row.getValue());
                // The stored value is expected as a bare date. A time of midnight is appended so
                // that AppUtils.formatDate gets the full date-time form it parses.
                date = AppUtils.formatDate(date);
                fieldViews.dateBox.setText(date);
            }
            // disabling the box
            fieldViews.dateBox.setEnabled(false);
        }

        // the field is required
        if (row.isRequired() && !row.isFixed()) {
            // As with the other fields, the mark is shown only when the date is both required and
            // editable.
            fieldViews.requiredMark.setText("*");
            fieldViews.requiredMark.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        }

        // set the label
        fieldViews.label.setText(row.getLabel());
        // font color
        fieldViews.label.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        // the tag of the label
        fieldViews.label.setTag(String.format("label_%s", row.getId()));

        // this is very important - by setting this to null, the user can not enter ANY value into this box
        // can only pick a date
        fieldViews.dateBox.setKeyListener(null);

        // set the text color
        fieldViews.dateBox.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // set the border color
        fieldViews.dateBox.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);
        // setting a unique tag to the edit text box
        // building a tag { field_ + unique id } for reaching the current field
        fieldViews.dateBox.setTag(String.format("field_%s", row.getId()));

        // these two methids are for - when clicking on this area, autofocus is activated and the date picker is shown
        fieldViews.dateBox.setOnTouchListener(new View.OnTouchListener() {
            // When the box is tapped but not yet focused, ACTION_UP fires a click so the picker
            // opens on the first tap. Returning false lets the EditText still handle the touch and
            // take focus.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.performClick();
                    }
                }
                return false;
            }
        });
        fieldViews.dateBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // assigning the view that show the date to the global property selectedDateView
                selectedDateView = (TextView) view;

                String tmpDate;
                // if the box already holds a date
                if (selectedDateView.getText().toString().contains("/")) {
                    tmpDate = selectedDateView.getText().toString();
                } else {
                    // The timestamp is given in seconds, which is why the milliseconds are divided
                    // by 1000.
                    tmpDate = AppUtils.formatDate(System.currentTimeMillis() / 1000);
                }

                // creating a calendar object
                Calendar tmpCal = Calendar.getInstance();
                // today's date by default
                int year = tmpCal.get(Calendar.YEAR);
                int monthOfYear = tmpCal.get(Calendar.MONTH);
                int dayOfMonth = tmpCal.get(Calendar.DAY_OF_MONTH);

                // The parsed parts replace the calendar defaults. The month is 0-based for the
                // picker, so a month part of "12" becomes 11.
                if (!AppUtils.isNullOrEmpty(tmpDate)) {
                    // splitting the date string into its parts
                    String[] dateArray = tmpDate.split("/");

                    // "1" = the date format mm/dd/yyyy
                    // otherwise = the date format dd/mm/yyyy
                    if (AppState.Session.appSettings.dateFormat.equals("1")) {
                        // With format "1" the text reads month/day/year, so part 2 is the year,
                        // part 0 the month and part 1 the day.
                        year = Integer.parseInt(dateArray[2]);
                        monthOfYear = Integer.parseInt(dateArray[0]) - 1;
                        dayOfMonth = Integer.parseInt(dateArray[1]);
                    } else {
                        // In the other format the day and month parts swap places, and the year
                        // stays at index 2.
                        year = Integer.parseInt(dateArray[2]);
                        monthOfYear = Integer.parseInt(dateArray[1]) - 1;
                        dayOfMonth = Integer.parseInt(dateArray[0]);
                    }

                }


                // This instance is the listener, so onDateSet writes the picked date into
                // selectedDateView, which was set just above.
                DatePickerDialog tmpDialog = DatePickerDialog.newInstance(FormViewBuilder.this, year, monthOfYear, dayOfMonth, true);
                tmpDialog.setCloseOnSingleTapDay(true);
                tmpDialog.setYearRange(1930, 2028);
                // The picker is shown through the fragment's activity, so the fragment must be
                // attached when the box is tapped.
                tmpDialog.show(fragment.getActivity().getSupportFragmentManager(), datePickerTag);
            }
        });


        return view;
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // creating the check box
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public View createCheckBoxField(RowModel row) {
        // instance of FieldViews class
        FieldViews fieldViews = new FieldViews();
        // the xml that holds the box field layout
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_checkbox, null);
        // the check box
        fieldViews.checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        // the field is fixed and can not be changed
        if (row.isFixed()) {
            // an empty value leaves the check box as it is
            if (!row.getValue().isEmpty()) {
                // setting the state of the check box
                fieldViews.checkBox.setChecked(row.getValue().equals("1"));
            }

            // disabling the check box
            fieldViews.checkBox.setEnabled(false);
        }

        // text color
        // this is the label, not the check box (button)
        fieldViews.checkBox.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // set the label
        fieldViews.checkBox.setText(row.getLabel());

        // setting the button's tint color, for LOLLIPOP and above
        if (Build.VERSION.SDK_INT >= 21) {
            // setButtonTintList exists only from API 21. Older devices keep the default button
            // color.
            ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
            fieldViews.checkBox.setButtonTintList(colorStateList);
        }

        fieldViews.checkBox.setTag(String.format("field_%s", row.getId()));

        return view;
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // creating the combo box field
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public View createComboField(RowModel row) {

        // instance of FieldViews class
        FieldViews fieldViews = new FieldViews();
        // the xml that holds the box field layout
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_combobox, null);
        // the spinner
        fieldViews.comboBox = (Spinner) view.findViewById(R.id.spinnerBox);
        // the label
        fieldViews.label = (TextView) view.findViewById(R.id.textLabel);
        // the required (*) mark
        fieldViews.requiredMark = (TextView) view.findViewById(R.id.textReq);

        // the field is required
        if (row.isRequired() && !row.isFixed()) {
            fieldViews.requiredMark.setText("*");
            fieldViews.requiredMark.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
        }

        // set the label
        fieldViews.label.setText(row.getLabel());
        // font color
        fieldViews.label.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        // the tag of the label
        fieldViews.label.setTag(String.format("label_%s", row.getId()));


        // fill the adapter array with values
        ArrayList<HashMap<String, String>> comboAdapterList = new ArrayList<>();

        // If no combo value matches the fixed value, position 0 is selected.
        int fixedValuePosition = 0;

        // An empty combo list still produces an adapter, just one with no items.
        if (row.getComboValues().size() > 0) {
            int index = 0;
            ArrayList<MediaItem> comboValues = row.getComboValues();
            for (MediaItem mediaItem : comboValues) {
                HashMap<String, String> tmpHash = new HashMap<>();
                tmpHash.put("_id", mediaItem.getValueId());
                tmpHash.put("_value", mediaItem.getValueLabel());
                comboAdapterList.add(tmpHash);

                // the position of the item whose _id equals the fixed value
                if (row.isFixed() && !row.getValue().isEmpty() && row.getValue().equals(mediaItem.getValueId())) {
                    fixedValuePosition = index;
                }
                index++;
            }
        }


        // The "_id" and "_value" keys are shared with collectFormData, which reads "_id" back from
        // the selected item.
        ThemedSpinnerAdapter tsAdapter = new ThemedSpinnerAdapter(activity, comboAdapterList, R.layout.custom_spinner_item_text, new String[]{"_value"}, new int[]{R.id.text1}, false);
        fieldViews.comboBox.setAdapter(tsAdapter);

        // setting the border
        fieldViews.comboBox.getBackground().setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        // adding the tag
        fieldViews.comboBox.setTag(String.format("field_%s", row.getId()));

        //hides the softkeyboard if is open
        fieldViews.comboBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
                // hide the keyboard
                Object imm = activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                // Returning false lets the spinner still open after the keyboard is hidden.
                AppUtils.hideKeyboard( imm, v.getWindowToken() );
                return false;
            }
        });


        // for this or any other field
        if (row.isFixed()) {
            // an empty value leaves the default selection
            if (!row.getValue().isEmpty()) {
                // The selection is applied only to fixed rows with a value. Editable combos start
                // at position 0.
                fieldViews.comboBox.setSelection(fixedValuePosition);
            }
            // disabling the box
            fieldViews.comboBox.setEnabled(false);
        }


        return view;
    }


    // -----------------------------------------------------------------------------------------------------------------------
    // validation the form data
    // -----------------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------------
    public String collectFormData(View view, ArrayList<RowModel> tmpFieldsArray) {
        //  the validation variables
        boolean isValid = true;
        // This stays true until some field holds a value. It separates the "-1" result (invalid)
        // from the "-2" result (all empty).
        boolean isEmpty = true;


        // the object that will hold the rest
        JSONObject formObject = new JSONObject();
        // An exception ends the loop early. The result then reflects only the rows processed
        // before it.
        try {
            // iterating the tmpFieldsArray array using RowModel classproperties
            for (RowModel row: tmpFieldsArray ) {
                // the field of the given field
                View field = view.findViewWithTag( String.format( "field_%s", row.getId() ) );
                // the label of the given field
                TextView label = (TextView) view.findViewWithTag( String.format( "label_%s" , row.getId() ) );

                // A row whose view is not inside the given view is skipped and left out of
                // formObject.
                if ( field != null ) {
                    // there is the room for improvement - use AppState.Session.ColorScheme.getAccentColor() instead of color.red
                    switch ( row.getType() ) {
                        case "TEXT":
                        case "PARAGRAPH":
                            // the field is requiered and empty - prevent the moving forward
                            if (row.isRequired() && AppUtils.isNullOrEmpty(((EditText) field).getText().toString().trim())) {
                                isValid = false;
                                // makes the text red if the field is not valid
                                label.setTextColor( ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.red ) );
                                // making the border red
                                ((EditText) field).getBackground().setColorFilter( ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.red ), PorterDuff.Mode.SRC_IN );

                            } else {
                                // making the label text color the user set color again
                                label.setTextColor( AppUtils.colorFromString( AppState.Session.ColorScheme.getTextColor() ) );
                                // making the border to the user set color again
                                ( (EditText) field ).getBackground().setColorFilter( Color.parseColor( AppState.Session.ColorScheme.getAccentColor() ), PorterDuff.Mode.SRC_IN );
                            }

                            // the check for a at least one item filled
                            if ( !( (EditText) field).getText().toString().isEmpty() ) {
                                isEmpty = false;
                            }
                            row.setValue( ( (EditText) field).getText().toString() );
                            // Every value is URI-encoded before it goes into formObject, and the
                            // same applies in the other cases below.
                            formObject.put( row.getId(), Uri.encode( row.getValue() ) );

                            break;
                        case "DATE":
                            // the field is requiered and empty - prevent the moving forward
                            if (row.isRequired() && AppUtils.isNullOrEmpty(((TextView) field).getText().toString().trim())) {
                                isValid = false;
                                // makes the text red if the field is not valid
                                label.setTextColor( ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.red ) );
                                // making the border red
                                ((TextView) field).getBackground().setColorFilter( ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.red ), PorterDuff.Mode.SRC_IN );

                            } else {
                                // making the label text color the user set color again
                                label.setTextColor( AppUtils.colorFromString( AppState.Session.ColorScheme.getTextColor() ) );
                                // making the border to the user set color again
                                ( (TextView) field ).getBackground().setColorFilter( Color.parseColor( AppState.Session.ColorScheme.getAccentColor() ), PorterDuff.Mode.SRC_IN );
                            }
                            // the date on "yyyy-MM-dd" format
                            String dateValue = "";
                            // checking if there is any value in case that the field is not required and can be empty

                            String tmpString = ( (TextView) field ).getText().toString();
                            if ( !tmpString.isEmpty() ) {
                                // the check for at least one item filled
                                isEmpty = false;

                                // Any text after a space is dropped, and the date part is
                                // reordered to year-month-day. For example, format "1" text
                                // "mm/dd/yyyy" becomes "yyyy-mm-dd", with the digits kept as
                                // shown.
                                String tmpStringData [] = tmpString.split( " " );
                                String tmpStringData2 [] = tmpStringData[0].split( "/" );

                                if ( AppState.Session.appSettings.dateFormat.equals( "1" ) ) {
                                    // formating the date in the format "yyyy-MM-dd" i.e "1980-11-11"
                                    dateValue = String.format( "%s-%s-%s", tmpStringData2[2], tmpStringData2[0], tmpStringData2[1] );
                                } else {
                                    // formating the date in the format "yyyy-MM-dd" i.e "1980-11-11"
                                    dateValue = String.format( "%s-%s-%s", tmpStringData2[2], tmpStringData2[1], tmpStringData2[0] );
                                }

                            }

                            // setting the value of the box to the current RowModel property
                            row.setValue( dateValue );
                            // adding the object value as key - value pair to the formObject instance
                            formObject.put( row.getId(), Uri.encode( row.getValue() ) );

                            break;
                        case "COMBO":
                            // the field is requiered and empty - prevent the moving forward
                            if (row.isRequired() && ( ( HashMap<String, String> ) ( ( Spinner ) field ).getItemAtPosition( ( (Spinner) field ).getSelectedItemPosition() ) ).get( "_id" ).equals( "0" )) {
                                isValid = false;
                                // makes the text red if the field is not valid
                                label.setTextColor( ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.red ) );
                                // making the border red
                                ((Spinner) field).getBackground().setColorFilter( ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.red), PorterDuff.Mode.SRC_IN );

                            } else {
                                // making the label text color the user set color again
                                label.setTextColor( AppUtils.colorFromString( AppState.Session.ColorScheme.getTextColor() ) );
                                // making the border to the user set color again
                                ((Spinner) field).getBackground().setColorFilter( Color.parseColor( AppState.Session.ColorScheme.getAccentColor() ), PorterDuff.Mode.SRC_IN );
                            }
                            // the check for a at least one item filled
                            if ( !( ( HashMap<String, String> ) ( ( Spinner ) field ).getItemAtPosition( ( (Spinner) field ).getSelectedItemPosition() ) ).get( "_id" ).toString().equals( "0" ) ) {
                                isEmpty = false;
                            }
                            row.setValue( ( ( HashMap<String, String> ) ( ( Spinner ) field ).getItemAtPosition( ( (Spinner) field ).getSelectedItemPosition() ) ).get( "_id" ).toString() );
                            formObject.put( row.getId(), Uri.encode( row.getValue() ) );


                            break;
                        case "CHECKBOX":
                            // A checkbox always counts as filled, even when unchecked. A form with
                            // any checkbox row that has a view is never "-2".
                            isEmpty = false;

                            // The checkbox value is sent as "1" for checked and "0" for unchecked.
                            row.setValue( ( (CheckBox) field ).isChecked() ? "1" : "0" );
                            formObject.put( row.getId(), Uri.encode( row.getValue() ) );

                            break;
                    }
                }
            }
        } catch ( Exception e ) {
            // stop collecting on the first error
            isValid = false;
        }

        // preparing to send data to the server
        // check if is valid
        if ( isValid && !isEmpty ) {
            // An invalid field takes precedence over an empty form, so "-1" is returned even when
            // everything is empty.
            String encodedForm = AppUtils.jsonToParams( formObject, true );
            return encodedForm;
        } else if ( !isValid ) {
            return "-1";
        } else{
            return "-2";
        }
    }



    /**
     * Updates the TextView's text to a text representing the given date
     */
    private void updateDateLabel(int year, int month, int day) {
        // "1" = mm/dd/yyyy, otherwise dd/mm/yyyy
        if (AppState.Session.appSettings.dateFormat.equals("1")) {
            // The month is 0-based from the picker, so it is raised by one. Locale.ENGLISH keeps
            // the digits ASCII for the later split on "/". Month 0 and day 5 give "01/05/"
            // followed by the year.
            selectedDateView.setText( String.format( Locale.ENGLISH, "%02d", month + 1 ) + "/" + String.format( Locale.ENGLISH, "%02d", day ) + "/" + year );
        }
        else {
            selectedDateView.setText( String.format( Locale.ENGLISH, "%02d", day ) + "/" + String.format( Locale.ENGLISH, "%02d", month + 1 ) + "/" + year );
        }
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
        // The picked date is written into whichever box was tapped last.
        updateDateLabel( year, month, day );
    }


    // the interface to call to when the json answer is ready to go
    // and to handle the data in main class
    @Override
    public void getJSON(int respCode, String jsonStr){
        // The response code and body are forwarded unchanged. Request code 1 is the fields list.
        callback.onResult( respCode, jsonStr );
    }





    // to pass the selected field values to the main activity
    public static class FieldViews{
        /**
         * These are package-private except the two EditTexts.
         */
        TextView label;
        public EditText textBox;
        public EditText dateBox;
        CheckBox checkBox;
        Spinner comboBox;
        TextView requiredMark;
    }


    // receives the results of the requests
    public interface FormResultListener {
        void onResult( int resultCode, Object result );
    }


    // to verify if any field is filled
    public static boolean hasFilledFields(ViewGroup linearLayout) {
        // The search starts with nothing found.
        return hasFilledFields( linearLayout, false );
    }

    // internal function to recursively to detect filled fields
    public static boolean hasFilledFields(ViewGroup linearLayout, boolean isFilled) {

        // The loop stops at the first filled view, so isFilled is true only if a filled view was
        // found.
        for ( int i = 0; i < linearLayout.getChildCount(); i++ ) {

            // the view of the current item
            View view = linearLayout.getChildAt( i );


            if ( view instanceof EditText ) {
                isFilled = !( (EditText) view ).getText().toString().isEmpty();
            } else if ( view instanceof CheckBox ) {
                isFilled = ( (CheckBox) view ).isChecked();
            } else if ( view instanceof Spinner ) {
                // This reads the text of the first child of the spinner's first child. It expects
                // the selected item layout to be a LinearLayout holding a TextView.
                isFilled = ( (Spinner) view ).getChildCount() > 0 && !( ( TextView ) ( ( LinearLayout ) ( ( Spinner ) view ).getChildAt( 0 ) ).getChildAt( 0 ) ).getText().toString().isEmpty();
            } else if ( view instanceof ViewGroup ) {
                // Nested groups are searched recursively, and the child's result becomes this
                // level's state.
                isFilled = hasFilledFields( ( ViewGroup ) view, isFilled );
            }

            // if beyond any of the previous we actually get value, we stop loop
            if ( isFilled ) {
                break;
            }
        }


        return isFilled;
    }




}
