/*
 * Shows and saves one customer's profile form, built row by row from the session's list of field
 * descriptions. onCreateView picks the customer id, then populateViews reads that customer's
 * stored row, chooses insert or update mode by whether a row came back, and calls addField for
 * each description. Each row keeps a CustomerFieldHolder as its view tag. saveForm walks those
 * rows in order to validate them, writes SQL fragments through CustomerApi, then sends the values
 * on a background thread whose outcome returns through CustomerHandler. A chosen photo arrives
 * through onActivityResult and handleImageResult and waits in photo until the next save.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.ThemedSpinnerAdapter;
import com.app.model.AppState.Session;
import com.app.model.ContactAddress;
import com.biz.CustomerApi;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.RefreshableFragment;
import com.paptap.pt390037.R;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.ApiClient;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Several listener interfaces are implemented, but only onDateSet, onClick and onCustomResult do
 * work; onTimeSet and onResult have empty bodies.
 */
public class CustomerFormFragment extends BaseFragment implements View.OnClickListener, CustomerApi.Callback, DatePickerDialog.OnDateSetListener, RefreshableFragment, TimePickerDialog.OnTimeSetListener {

    /**
     * Created in onCreateView on the main thread, so the save thread's messages are handled back
     * on that thread.
     */
    private CustomerHandler handler;
    /**
     * validIcon, validText, verifyButton and phoneField are assigned only while building a
     * cust_phone1 text row, and updateVerification reads the first three.
     */
    private ImageView validIcon;
    private TextView validText;
    private TextView verifyButton;
    private EditText phoneField;

    /**
     * One holder per form row. A view field stays null when that row's layout has no view with the
     * matching id, so each field type relies on only a few of them.
     */
    public static class CustomerFieldHolder {

        public EditText textBox; TextView label, requiredMark, dateBox, privacyButton;
        ImageView imageView, pencilIcon;
        Spinner spinner; RadioGroup radioGroup;
        String categoryId, fieldType, required, columnName;
    }

    /**
     * Starts as "insert". populateViews switches it to "update" when a stored row exists, and
     * nothing in this class sets it back.
     */
    String saveMode = "insert";
    LinearLayout fieldContainer;
    /**
     * Bitmap chosen in handleImageResult. saveForm writes it to disk and sends it along with the
     * form.
     */
    public Bitmap photo = null;
    /**
     * The date box that was tapped last. setDateText writes the picked date here, so the result
     * lands in the box that opened the picker.
     */
    public TextView dateView = null;
    /**
     * The customer row from CustomerApi.getCustomerRow. addField reads column values from it in
     * update mode.
     */
    Cursor cursor;
    public final String datePickerTag = "datepicker";

    /**
     * Column name to entered value, rebuilt by every saveForm and read by the background send.
     */
    HashMap<String, String> formValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated first because every later step looks up views in rootView.
        rootView = inflater.inflate(R.layout.customers, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        imageLoader = new ImageLoader(activity);
        // The handler and imageLoader are made before populateViews, which relies on imageLoader
        // for images and icons.
        handler = new CustomerHandler(this);
        readArguments();

        Bundle args = getArguments();
        // A "cust_id" argument picks the customer. Without it, populateViews falls back to
        // AppGlobals.Device.deviceId.
        if (args.getString("cust_id") != null) {
            custId = args.getString("cust_id");
        }
        // The backdrop is first turned off here, and populateViews then sets it again from the
        // session.
        setBackdropTheme(false);
        closeTopBar();
        populateViews();
        return rootView;
    }

    /**
     * Runs from onCreateView and again from onCustomResult after the rows are cleared. Each run
     * re-reads the customer row and rebuilds every field.
     */
    public void populateViews() {
        setBackdropTheme(Session.isBackdropEnabled());
        if (custId == null) {
            custId = AppGlobals.Device.deviceId;
        }
        TextView vButton = (TextView) rootView.findViewById(R.id.btn_ok);
        ((GradientDrawable) vButton.getBackground()).setColor(Color.parseColor(Session.ColorScheme.getButtonColor()));
        vButton.setTextColor(Color.parseColor(AppUtils.normalizeColor(Session.ColorScheme.getButtonTextColor())));

        LinearLayout layout = rootView.findViewById(R.id.saveLayout);
        layout.setBackgroundColor(Color.parseColor(Session.ColorScheme.getFooterColor()));

        databaseHelper = new DatabaseHelper(getActivity());
        // A row count above zero means this customer is already stored, which selects update mode
        // and the matching button label.
        cursor = CustomerApi.getCustomerRow(Session.appSettings.getBizId(), custId);

        if (cursor.getCount() > 0) {
            saveMode = "update";
            vButton.setText(getResources().getString(R.string.menu_label_177));
        } else {
            vButton.setText(getResources().getString(R.string.menu_label_10));
        }
        vButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });
        fieldContainer = rootView.findViewById(R.id.listBtnFields);
        // Rows are added in session order, and saveForm validates in that same order. The first
        // failing row in this order is the one that gets focus.
        ArrayList<ContactAddress> customerFields = Session.getCustomerFields();
        int size = customerFields.size();
        for (int index = 0; index < size; index++) {
            addField(customerFields.get(index));
        }
        ((BizActivity) getActivity()).dismissProgress();
    }

    /**
     * This builds one row for a field description. The holder is stored as the row's tag, and
     * saveForm reads every row back through that tag.
     */
    private void addField(final ContactAddress field) {
        // If getFax throws, the type stays empty. The type picks the layout by name, so type
        // "date" loads layout customer_date.
        String fieldType = "";
        try {
            fieldType =  field.getFax().trim();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        int layoutId = getActivity().getResources().getIdentifier(String.format("customer_%s", fieldType), "layout", getActivity().getPackageName());
        View fieldLayout = inflater.inflate(layoutId, null);
        CustomerFieldHolder holder = new CustomerFieldHolder();

        // Each lookup returns null when this type's layout has no such id. Later branches touch
        // only the views their type uses.
        holder.textBox = fieldLayout.findViewById(R.id.textBox);
        holder.label = fieldLayout.findViewById(R.id.textLabel);
        holder.requiredMark = fieldLayout.findViewById(R.id.textReq);
        holder.dateBox = fieldLayout.findViewById(R.id.dateBox);
        holder.spinner = fieldLayout.findViewById(R.id.spinnerBox);
        holder.radioGroup = fieldLayout.findViewById(R.id.radioGroupBox);
        holder.imageView = fieldLayout.findViewById(R.id.imgBox);
        holder.pencilIcon = fieldLayout.findViewById(R.id.pencil);

        try {
            holder.privacyButton = fieldLayout.findViewById(R.id.privacyPolicyBtn);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // categoryId, fieldType and required come from getBcity, getFax and getZip. saveForm and
        // the spinner listener compare them as strings such as "1", "5", "7" and "13".
        try {
            holder.categoryId =  field.getBcity().trim();
            holder.fieldType =  field.getFax().trim();
            holder.required =  field.getZip().trim();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        databaseHelper = new DatabaseHelper(getActivity());
        // A required value of "1" adds an accent-coloured asterisk. The country listener later
        // clears or restores it for the state row.
        if (holder.requiredMark != null) {
            if (field.getZip().equals("1")) {
                holder.requiredMark.setText("*");
                holder.requiredMark.setTextColor(Color.parseColor(Session.ColorScheme.getAccentColor()));
            }
        }
        // columnName is set only inside this block, so a row without a label has no column to read
        // from or save to.
        if (holder.label != null) {
            holder.label.setText(field.getState());
            holder.columnName = field.getStreet();
            holder.label.setTextColor(AppUtils.colorFromString(Session.ColorScheme.getTextColor()));
        }
        // A field only gets behaviour for the types tested below. Any other type is inflated and
        // tagged but never read back in saveForm.
        if (holder.fieldType.equals("image")) {

            // In update mode the stored file name builds the URL themeUrl/bizId/name, with
            // "appbuilder-thumbs" replaced by "appbuilder" both there and in the cache name.
            if (saveMode.equals("update")) {
                if (!AppUtils.isNullOrEmpty(cursor.getString(cursor.getColumnIndex(holder.columnName)))) {
                    try {
                        imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(String.format("%s/%s/%s", AppUtils.getSetting("themeUrl", getActivity()), Session.appSettings.getBizId(), cursor.getString(cursor.getColumnIndex(holder.columnName)).replace("appbuilder-thumbs", "appbuilder")), cursor.getString(cursor.getColumnIndex(holder.columnName)).replace("appbuilder-thumbs", "appbuilder")), getActivity(), holder.imageView, String.format("customers/%s", Session.appSettings.getBizId()), 200, 200, R.drawable.avatar);

                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e("error", e.getMessage());
                        }
                    }
                }
            }
            ((BizActivity) getActivity()).pendingImageView = holder.imageView;
            ((BizActivity) getActivity()).subtitleView = holder.label;

            RelativeLayout floatingWrapper = fieldLayout.findViewById(R.id.floatingWrapper);

            RelativeLayout imageLayout = fieldLayout.findViewById(R.id.imgCustLayout);
            imageLayout.setBackgroundColor(Color.parseColor(Session.ColorScheme.getAccentColor()));

            if (holder.label != null) {
                // The greeting uses the stored first name when a row exists, and "Guest"
                // otherwise.
                String fText = String.format("%s %s", getResources().getString(R.string.menu_label_232), cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex("cust_first_name")) : "Guest");

                holder.label.setText(fText);
                holder.label.setTextColor(Color.parseColor(AppUtils.normalizeColor(Session.ColorScheme.getButtonTextColor())));
            }
            String theTheme = Session.ColorScheme.getThemeName();

            LinearLayout pencilBox = fieldLayout.findViewById(R.id.pencilColor);
            if (pencilBox != null) {
                ((GradientDrawable) pencilBox.getBackground()).setColor(Color.parseColor(Session.ColorScheme.getAccentColor()));
            }
            // The pencil icon is an SVG from the theme's template folder, tinted with the button
            // text colour and cached under theme/<name>.
            imageLoader.loadSvg(String.format("%s/templates/%s/pencil.svg", AppUtils.getSetting("themeUrl", activity), theTheme), "pencil.svg", holder.pencilIcon, String.format("theme/%s", theTheme), AppUtils.normalizeColor(Session.ColorScheme.getButtonTextColor()), 55, 70);

            RelativeLayout imgWrapper = fieldLayout.findViewById(R.id.imgWrapper);
            if (imgWrapper != null) {
                // Tapping the wrapper or the pencil opens the same picker.
                imgWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openImagePicker();
                    }
                });
            }
            holder.pencilIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImagePicker();
                }
            });
        }
        if (holder.fieldType.equals("textfieldname") || holder.fieldType.equals("textfieldemail") || holder.fieldType.equals("textfieldphone")) {

            // Only update mode fills the box from the stored column, and new customers start
            // empty.
            if (saveMode.equals("update")) {
                holder.textBox.setText(cursor.getString(cursor.getColumnIndex(holder.columnName)));
            }
            holder.textBox.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            holder.textBox.getBackground().setColorFilter(Color.parseColor(Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);

            // The phone row is locked and always shows the validPhoneNumber setting, which
            // replaces any stored value filled in just above.
            if (holder.columnName.equals("cust_phone1")) {
                phoneField = holder.textBox;
                holder.textBox.setEnabled(false);
                holder.textBox.setTextColor(AppUtils.colorFromString(Session.ColorScheme.getTextColor()));
                holder.textBox.setText(AppUtils.getSetting("validPhoneNumber", getActivity()));

                holder.privacyButton.setTextColor(Color.parseColor(Session.ColorScheme.getAccentColor()));
                holder.privacyButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                holder.privacyButton.setOnClickListener(this);

                validText = fieldLayout.findViewById(R.id.validText);
                fieldLayout.findViewById(R.id.validatePhoneWrapper).setVisibility(View.VISIBLE);

                verifyButton = fieldLayout.findViewById(R.id.verifyPhoneButton);
                verifyButton.setTextColor(Color.parseColor(Session.ColorScheme.getButtonTextColor()));
                validIcon = fieldLayout.findViewById(R.id.validIcon);

                ((GradientDrawable) verifyButton.getBackground()).setColor(Color.parseColor(Session.ColorScheme.getAccentColor()));

                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BizActivity) getActivity()).showCredentialsScreen(true, true, false);
                    }
                });
                // The phone counts as verified only when the setting is not empty, a stored row
                // exists, its phone is not null and it equals the setting exactly. For example,
                // stored "555" with setting "555" is verified, and any mismatch or missing value
                // is not.
                if (!AppUtils.getSetting("validPhoneNumber", getActivity()).equals("") && cursor.getCount() > 0 && cursor.getString(cursor.getColumnIndex(holder.columnName)) != null) {
                    if (cursor.getString(cursor.getColumnIndex(holder.columnName)).equals(AppUtils.getSetting("validPhoneNumber", getActivity()))) {
                        updateVerification(true);
                    } else {
                        updateVerification(false);
                    }
                } else {
                    updateVerification(false);
                }
            }
        }
        if (holder.fieldType.equals("date")) {

            if (saveMode.equals("update")) {
                holder.dateBox.setText(cursor.getString(cursor.getColumnIndex(holder.columnName)));
            }
            holder.dateBox.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
            holder.dateBox.getBackground().setColorFilter(Color.parseColor(Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_IN);

            // On release of an unfocused box this forces a click, so even a tap that only moves
            // focus opens the picker. Returning false keeps the normal touch handling.
            holder.dateBox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP && !v.hasFocus()) {
                        v.performClick();
                    }
                    return false;
                }
            });

            holder.dateBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dateView = (TextView) v;
                    // Text without a "/" means no date was entered yet, so today's date from
                    // AppUtils.formatDate seeds the picker instead.
                    String theDate = dateView.getText().toString().contains("/") ? dateView.getText().toString() : AppUtils.formatDate(System.currentTimeMillis() / 1000L);
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);

                    if (!AppUtils.isNullOrEmpty(theDate)) {
                        String[] dateArr = theDate.split("/");
                        // "1" means month/day/year, otherwise day/month/year
                        if (Session.appSettings.dateFormat.equals("1")) {
                            // Months are zero-based in Calendar and the picker. For example,
                            // "03/05/1990" with format "1" gives year 1990, month 2 and day 5.
                            year = Integer.parseInt(dateArr[2]);
                            month = Integer.parseInt(dateArr[0]) - 1;
                            day = Integer.parseInt(dateArr[1]);
                        } else {
                            year = Integer.parseInt(dateArr[2]);
                            month = Integer.parseInt(dateArr[1]) - 1;
                            day = Integer.parseInt(dateArr[0]);
                        }
                    }
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(CustomerFormFragment.this, year, month, day, true);
                    datePickerDialog.setCloseOnSingleTapDay(true);
                    // Years the picker offers run from 1930 to 2028.
                    datePickerDialog.setYearRange(1930, 2028);
                    datePickerDialog.show(getActivity().getSupportFragmentManager(), datePickerTag);
                }
            });
        }
        if (holder.fieldType.equals("radiobox")) {

            // Only category "1" radio groups get their two buttons, children 0 and 1, relabelled
            // and tinted.
            if (field.getBcity().equals("1")) {
                RadioButton yesButton = (RadioButton) holder.radioGroup.getChildAt(0);
                yesButton.setText(getResources().getString(R.string.menu_label_104));
                yesButton.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    yesButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Session.ColorScheme.getAccentColor())));
                }
                RadioButton noButton = (RadioButton) holder.radioGroup.getChildAt(1);
                noButton.setText(getResources().getString(R.string.menu_label_105));
                noButton.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    noButton.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Session.ColorScheme.getAccentColor())));
                }
            }
            if (saveMode.equals("update")) {
                String checkedPos = cursor.getString(cursor.getColumnIndex(holder.columnName));
                if (!AppUtils.isNullOrEmpty(checkedPos)) {
                    // A radio value is stored as the child index of the checked button, which is
                    // the same index saveForm writes.
                    int index = Integer.parseInt(checkedPos);
                    RadioButton button = (RadioButton) holder.radioGroup.getChildAt(index);
                    button.setChecked(true);
                }
            }
        }
        if (holder.fieldType.equals("combobox")) {

            // Ids stay 0 for a new customer, and 0 selects the blank row in both spinners.
            int cId = 0;
            int sId = 0;
            if (saveMode.equals("update")) {
                cId = cursor.getInt(cursor.getColumnIndex("cust_country"));
                sId = cursor.getInt(cursor.getColumnIndex("cust_state"));
            }
            // Category "7" rows hold the country list and category "5" rows hold the state list.
            // saveForm and the country listener use the same two codes.
            if (field.getBcity().equals("7")) {
                loadCountrySpinner(sId, cId, holder.spinner);
            }
            if (field.getBcity().equals("5")) {
                if (holder.requiredMark != null) {
                    // The state asterisk stays only when the stored country id is 1, matching the
                    // rule saveForm applies.
                    if (cId != 1) {
                        holder.requiredMark.setText("");
                    }
                }
                loadStateSpinner(sId, String.valueOf(cId), holder.spinner);
            }
        }
        // The tag must be set before the row is added, because saveForm and the country listener
        // cast every child's tag to CustomerFieldHolder.
        fieldLayout.setTag(holder);
        fieldContainer.addView(fieldLayout);
    }

    /**
     * Needs the phone views from addField, so it may only run after a cust_phone1 row has been
     * built. It switches label, colours, button text and icon together between the verified and
     * unverified looks.
     */
    private void updateVerification(boolean verified) {

        if (verified) {
            validText.setText(getResources().getString(R.string.menu_label_419));
            validText.setTextColor(Color.parseColor("#4cc600"));
            verifyButton.setText(getResources().getString(R.string.menu_label_265));
            imageLoader.loadSvg(String.format("%s/templates/%s/done.svg", AppUtils.getSetting("themeUrl", activity), Session.ColorScheme.getThemeName()), "done.svg", validIcon, String.format("theme/%s", Session.ColorScheme.getThemeName()), "#4cc600", 36, 36);
        } else {
            validText.setText(getResources().getString(R.string.menu_label_418));
            validText.setTextColor(Color.parseColor("#ffe100"));
            verifyButton.setText(getResources().getString(R.string.menu_label_410));
            imageLoader.loadSvg(String.format("%s/templates/%s/error.svg", AppUtils.getSetting("themeUrl", activity), Session.ColorScheme.getThemeName()), "error.svg", validIcon, String.format("theme/%s", Session.ColorScheme.getThemeName()), "#ffe100", 36, 36);
        }
    }

    // Request code 3: content chooser (pre-KitKat), 7: document picker
    private void openImagePicker() {

        // The document picker (code 7) is used from API 19, and handleImageResult then keeps read
        // access to the chosen URI.
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select File"), 3);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, 7);
        }
    }

    private void loadCountrySpinner(final int theStateId, final int theCountryId, final Spinner theSpinner) {

        databaseHelper = new DatabaseHelper(getActivity());
        // A blank row with _id 0 exists only if a country with id 1 is present. Because its name
        // is the empty string, ordering by name puts it first. This gives the spinner an empty
        // choice that saveForm reads as "0".
        Cursor rCursor = databaseHelper.rawQuery("SELECT 0 AS _id,'' AS _value FROM Country where country_id = 1  union SELECT country_id AS _id,country_name AS _value FROM Country order by country_name");

        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> item;

        // Each cursor row becomes a map with "_id" and "_value", and the adapter shows only
        // "_value".
        if (rCursor != null && rCursor.moveToFirst()) {
            do {
                item = new HashMap<String, String>();
                item.put("_id", rCursor.getString(0));
                item.put("_value", rCursor.getString(1));
                list.add(item);
            } while (rCursor.moveToNext());
        }
        theSpinner.setAdapter(new ThemedSpinnerAdapter(getActivity(), list, R.layout.custom_spinner_item_text, new String[]{"_value"}, new int[]{R.id.text1}, false));
        theSpinner.getBackground().setColorFilter(Color.parseColor(Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        // The stored country id is mapped to its list position by AppUtils.findPosition on the
        // same cursor, so the list order and the cursor order must match.
        theSpinner.setSelection(AppUtils.findPosition(rCursor, String.valueOf(theCountryId)));

        // Hides the keyboard when the spinner is touched. Returning false lets the spinner still
        // open.
        theSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });
        theSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int arg2, long arg3) {

                if (arg1 != null) {
                    Spinner spinner = null;
                    boolean hasSpinner = false;
                    // The selected row view's tag holds the _id, which is set by
                    // ThemedSpinnerAdapter. saveForm reads the id the same way.
                    String theId = arg1.getTag().toString();
                    // Finds the state row by category "5" and takes its spinner as child 1 of the
                    // row's LinearLayout, so the state layout must keep the spinner in that
                    // position.
                    for (int index = 0; index < fieldContainer.getChildCount(); index++) {

                        View cView = fieldContainer.getChildAt(index);
                        CustomerFieldHolder holder = (CustomerFieldHolder) cView.getTag();
                        if (holder.categoryId.equals("5")) {
                            spinner = (Spinner) ((LinearLayout) cView).getChildAt(1);
                            hasSpinner = true;
                            // Any country other than 1 clears the state asterisk. Country 1
                            // restores it only when the state row is required.
                            if (!theId.equals("1")) {
                                holder.requiredMark.setText("");
                            } else {
                                if (holder.required.equals("1")) {
                                    holder.requiredMark.setText("*");
                                }
                            }
                        }
                    }
                    // A new country other than 1 resets the state to the blank row. Selecting
                    // country 1 brings back the state id passed to loadCountrySpinner.
                    if (hasSpinner) {
                        if (!theId.equals("1")) {
                            loadStateSpinner(0, theId, spinner);
                        } else {
                            loadStateSpinner(theStateId, theId, spinner);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * theId is the chosen country id as text. Only country "1" gets the full state list with a
     * blank first entry, and the spinner is enabled for it.
     */
    private void loadStateSpinner(final int stateId, final String theId, final Spinner thisSpinner) {

        databaseHelper = new DatabaseHelper(getActivity());
        String qry = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name";
        if (!theId.equals("1")) {
            // Any other country gets only the blank row, with id 0, and the spinner is disabled.
            // For example, country "3" leaves a single empty choice that saveForm reads as "0".
            qry = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1";
            thisSpinner.setEnabled(false);
        } else {
            thisSpinner.setEnabled(true);
        }

        Cursor rCursor = databaseHelper.rawQuery(qry);

        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> item;

        if (rCursor != null && rCursor.moveToFirst()) {
            do {
                item = new HashMap<String, String>();
                item.put("_id", rCursor.getString(0));
                item.put("_value", rCursor.getString(1));
                list.add(item);
            } while (rCursor.moveToNext());
        }
        thisSpinner.setAdapter(new ThemedSpinnerAdapter(getActivity(), list, R.layout.custom_spinner_item_text, new String[]{"_value"}, new int[]{R.id.text1}, false));
        thisSpinner.getBackground().setColorFilter(Color.parseColor(Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
        // The selection is matched by state id. An id not found in the list depends on what
        // AppUtils.findPosition returns.
        thisSpinner.setSelection(AppUtils.findPosition(rCursor, String.valueOf(stateId)));

        thisSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });
    }

    public void saveForm() {

        // Without a network nothing is validated or written, and only the error toast appears.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.no_internet), "error");
        } else {

            // fieldList holds "col=value" pieces for an update, and colList and valueList hold the
            // matching column and value pieces for an insert. All three stay in row order.
            ArrayList<String> fieldList = new ArrayList<>();
            ArrayList<String> colList = new ArrayList<>();
            ArrayList<String> valueList = new ArrayList<>();
            formValues = new HashMap<>();
            databaseHelper = new DatabaseHelper(getActivity());

            // Holds the chosen country id once the country row has been read. The state check
            // compares against it, so the country row has to come before the state row in field
            // order, or the check sees "0".
            String theCountryId = "0";
            for (int index = 0; index < fieldContainer.getChildCount(); index++) {
                View cView = fieldContainer.getChildAt(index);
                String newValue = "", fieldName = "", mText = "";
                CustomerFieldHolder holder = (CustomerFieldHolder) cView.getTag();

                // The label text fills the "#fname#" slot in the error messages.
                fieldName = holder.label.getText().toString().trim();

                if (holder.fieldType.equals("textfieldname") || holder.fieldType.equals("textfieldemail")
                        || holder.fieldType.equals("textfieldphone")) {

                    mText = holder.textBox.getText().toString().trim();
                    newValue = mText;

                    // mText becomes the message shown if this row fails a check. Phone rows use
                    // the phone validation message instead of the generic one.
                    mText = holder.fieldType.equals("textfieldphone") ? getResources().getString(R.string.validate_phone_number) : getResources().getString(R.string.menu_label_102).replace("#fname#", fieldName);

                    // Single quotes are doubled for the SQL literal, so O'Neil is written as
                    // 'O''Neil'.
                    fieldList.add(String.format("%s='%s'", holder.columnName, newValue.replace("'", "''")));
                    colList.add(holder.columnName);
                    valueList.add(String.format("'%s'", newValue.replace("'", "''")));

                    formValues.put(holder.columnName, newValue);
                }
                if (holder.fieldType.equals("radiobox")) {

                    // The checked button's child index is saved. No checked button gives -1, which
                    // becomes "" so the required check can catch it.
                    int index1 = holder.radioGroup.indexOfChild(holder.radioGroup.findViewById(holder.radioGroup.getCheckedRadioButtonId()));
                    newValue = Integer.toString(index1);
                    if (newValue.equals("-1")) {
                        newValue = "";
                    }
                    mText = getResources().getString(R.string.menu_label_103).replace("#fname#", fieldName);
                    fieldList.add(String.format("%s='%s'", holder.columnName, newValue));
                    colList.add(holder.columnName);
                    valueList.add(String.format("'%s'", newValue));
                    formValues.put(holder.columnName, newValue);
                }
                if (holder.fieldType.equals("date")) {
                    newValue = holder.dateBox.getText().toString().trim();
                    mText = getResources().getString(R.string.menu_label_102).replace("#fname#", fieldName);
                    fieldList.add(String.format("%s='%s'", holder.columnName, newValue));
                    colList.add(holder.columnName);
                    valueList.add(String.format("'%s'", newValue));
                    formValues.put(holder.columnName, newValue);
                }
                if (holder.fieldType.equals("combobox")) {
                    // The id comes from the selected row view's tag and is written unquoted. For
                    // example, the blank choice writes col=0.
                    newValue = holder.spinner.getSelectedView().getTag().toString();

                    fieldList.add(String.format("%s=%s", holder.columnName, newValue));
                    colList.add(holder.columnName);
                    valueList.add(String.format("%s", newValue));
                    formValues.put(holder.columnName, newValue);
                    // "0" is written to the lists first and only then turned into "" for the
                    // checks below, so a blank choice still saves 0.
                    newValue = newValue.equals("0") ? "" : newValue;

                    if (holder.categoryId.equals("7")) {
                        theCountryId = newValue;
                    }
                    // The state is only required when the selected country has id 1
                    if (holder.categoryId.equals("5") && !theCountryId.equals("1")) {
                        // A state under any country other than 1 becomes "0", which is not empty,
                        // so the required check lets it pass. Under country 1 a blank state stays
                        // "" and fails when required.
                        newValue = "0";
                    }
                    mText = getResources().getString(R.string.menu_label_103).replace("#fname#", fieldName);
                }
                // Category "13" values are checked by AppUtils.isValidEmail. An empty value skips
                // that check and is left to the required check.
                if (holder.categoryId.equals("13") && !AppUtils.isValidEmail(newValue)) {
                    // The return stops the whole save before anything is written. Focus moves to
                    // child 1 of the row, its input view.
                    if (!newValue.equals("")) {
                        mText = getResources().getString(R.string.menu_label_25);
                        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), mText, "error", false);
                        ((LinearLayout) cView).getChildAt(1).requestFocus();
                        return;
                    }
                }
                // Rows of any other type keep newValue "" here, so marking one of them required
                // would always block saving.
                if (holder.required.equals("1") && newValue.equals("")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), mText, "error", false);
                    ((LinearLayout) cView).getChildAt(1).requestFocus();
                    return;
                }
            }
            ((BizActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_27), true, false);
            // An update joins the "col=value" pieces. The subtitle is then refreshed with the name
            // read back after the write.
            if (saveMode.equals("update")) {
                String sFields = AppUtils.join(fieldList);
                CustomerApi.updateCustomer(Session.appSettings.getBizId(), custId, sFields);
                if (((BizActivity) getActivity()).subtitleView != null) {
                    String custName = CustomerApi.getCustomerName(Session.appSettings.getBizId(), custId);
                    String fText = String.format("%s %s", getResources().getString(R.string.menu_label_232), custName);
                    ((BizActivity) getActivity()).subtitleView.setText(fText);
                }
            } else {
                // An insert adds cust_send_email with the unquoted value 1 to the columns taken
                // from the form.
                colList.add("cust_send_email");
                valueList.add("1");

                String cols = AppUtils.join(colList);
                String values = AppUtils.join(valueList);
                CustomerApi.insertCustomer(Session.appSettings.getBizId(), custId, cols, values);
            }
            // The photo is saved as user_<custId>.png under customers/<bizId>. cust_pic is set
            // only after the insert or update above, so the row exists by then.
            if (photo != null) {
                try {
                    imageLoader.saveBitmap(photo, String.format("customers/%s", Session.appSettings.getBizId()), String.format("user_%s.png", custId));
                    CustomerApi.updateCustomer(Session.appSettings.getBizId(), custId, String.format("cust_pic='user_%s.png'", custId));
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("error", e.getMessage());
                    }
                }
            }
            // No remote send happens when the isAppetize setting is "1". Otherwise the thread
            // reads photo and formValues as they are when it runs.
            if (!AppUtils.getSetting("isAppetize", activity).equals("1")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            errorMessage = ApiClient.sendCustomer(photo, Session.appSettings.getBizId(), custId, formValues, getActivity());
                        } catch (IOException e) {
                            if (e.getMessage() != null) {
                                Log.e("error", e.getMessage());
                            }
                        }
                        // Only the exact reply "ok" counts as success and posts 16. Anything else
                        // posts 0 so the handler shows errorMessage.
                        if (errorMessage.equals("ok")) {
                            handler.sendEmptyMessage(16);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            }
            // This toast appears right away, before the background send has finished.
            Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_434), Toast.LENGTH_LONG).show();
        }
    }

    public void setDateText(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

        // This must produce the same order that the parser above reads back. For example, year
        // 1990, monthOfYear 2 and day 5 give "03/05/1990" when dateFormat is "1", and
        // "05/03/1990" otherwise. Locale.ENGLISH keeps the digits ASCII so Integer.parseInt can
        // read them later.
        String formAttr = Session.appSettings.dateFormat.equals("1") ? String.format(Locale.ENGLISH, "%02d", monthOfYear + 1) + "/" + String.format(Locale.ENGLISH, "%02d", dayOfMonth) + "/" + year : String.format(Locale.ENGLISH, "%02d", dayOfMonth) + "/" + String.format(Locale.ENGLISH, "%02d", monthOfYear + 1) + "/" + year;

        // dateView is set in the date box's click listener, so this depends on a box having been
        // tapped first.
        dateView.setText(formAttr);
    }

    @Override
    public void onCustomResult(int param, Object payload) {
        // Code 83 with a payload rebuilds every field from scratch. The views are removed first so
        // that populateViews does not add the rows twice.
        if (param == 83) {
            if (payload != null) {
                fieldContainer.removeAllViews();
                populateViews();
            }
        }
    }

    // Request code 3: content chooser, 4: camera capture, 7: document picker
    @SuppressLint("NewApi")
    public void handleImageResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        switch (requestCode) {
            case 3:
                // For the content chooser, the picked image URI is in the result data.
                if (resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                }
                break;

            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // For camera capture the result carries no URI, and the activity's pendingUri
                    // supplies it.
                    uri = ((BizActivity) getActivity()).pendingUri;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
                }
                break;

            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    uri = data.getData();
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    // Taking the persistable read grant keeps the document URI readable after this
                    // result is handled.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
                }
                break;
            default:
                break;
        }
        if (uri != null) {
            try {
                String picturePath;
                if (requestCode == 7) {
                    // The picture is loaded into the image view first, and photo is then taken
                    // from its drawable. This needs the drawable to be a BitmapDrawable.
                    imageLoader.loadFromUri(uri, getActivity(), ((BizActivity) getActivity()).pendingImageView, true, 200, 200);
                    photo = ((BitmapDrawable) ((BizActivity) getActivity()).pendingImageView.getDrawable()).getBitmap();
                    ((BizActivity) getActivity()).pendingImageView.setImageBitmap(photo);
                } else {
                    // Other sources are turned into a file path through the MediaStore DATA
                    // column. If the query returns no cursor, the path stays "".
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    picturePath = "";
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                        cursor.close();
                    }
                    imageLoader.loadFromPath(picturePath, ((BizActivity) getActivity()).pendingImageView, true, true, 200, 200, 0);
                    photo = ((BitmapDrawable) ((BizActivity) getActivity()).pendingImageView.getDrawable()).getBitmap();
                }
            } catch (Exception e) {
                // Any failure while loading only gets logged, and photo keeps its earlier value.
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Static, and holds the fragment through a WeakReference so a pending message does not keep it
     * alive. Messages that arrive after the fragment is gone are ignored.
     */
    private static class CustomerHandler extends Handler {

        private final WeakReference<CustomerFormFragment> form;

        public CustomerHandler(CustomerFormFragment form) {
            this.form = new WeakReference<CustomerFormFragment>(form);
        }

        @Override
        public void handleMessage(Message msg) {

            CustomerFormFragment fragment = form.get();
            if (fragment != null) {

                ((BizActivity) fragment.getActivity()).dismissProgress();
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.getActivity(), (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                }
                if (msg.what == 16) {
                    // Success sets result code 123 on the activity, and failure, code 0, shows the
                    // error message instead.
                    fragment.getActivity().setResult(123, null);
                }
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onDetach() {
        // Restores the open top bar and list mode, undoing closeTopBar from onCreateView.
        openTopBar(Math.round(getResources().getDimension(R.dimen.topbar_height_open)));
        showListMode();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts the activity's navigation back into back mode for this screen.
        showBackMode();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Picker results go through setDateText, which follows the app's date order.
        setDateText(view, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {}

    @Override
    public void onResult(int action, Object payload) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
            case 4:
            case 7:
                // Only the picker and camera codes reach handleImageResult. After it, the case
                // falls into default, which only breaks.
                handleImageResult(requestCode, resultCode, data);
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Bundle args = new Bundle();
        // Only the privacy policy button is registered with this listener. It opens the policy as
        // a WebBrowser screen with a slide-in animation.
        if (v.getId() == R.id.privacyPolicyBtn) {
            args.putBoolean("fromReg", true);
            args.putBoolean("privacyPolicy", true);
            args.putString("biz_id", bizId);
            args.putString("biz_mod_mod_name", getString(R.string.privacy_policy));
            args.putString("ms_view_type", "WebBrowser");
            args.putString("row_id", "");
            args.putInt("instance_id", -1);
            args.putString("fromMenu", "1");
            args.putString("md_parent", "");
            args.putString("modID", "");
            ((BizActivity) activity).openScreenWithAnimation(args, R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }
}
