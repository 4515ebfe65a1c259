/*
 * Runs two-step phone verification inside one AlertDialog. The first press of the positive button
 * sends the name and phone to validatePhoneNumber. A 600 reply opens the code step, and then the
 * button or an incoming SMS sends the code to validatePhoneCode. A 601 success stores the phone
 * and the customer_server_id in settings, inserts or updates the customer row and flags the
 * session. The SMS listener is held statically by SmsReceiver, so it is set only during the code
 * step and cleared whenever the dialog is dismissed.
 */
package com.jaltaTix;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.model.AppState;
import com.biz.CustomerApi;
import com.global.SmsReceiver;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;

import org.json.JSONObject;

/**
 * The credentials screen: the customer's name (on sign-up) and phone are sent, the code that the
 * server texts back is typed or taken from the SMS, and once the server accepts it the verified
 * phone and the customer are kept on the device; the screen shown then gets result 83.
 */
public class CredentialsDialog implements CustomerApi.Callback, SmsReceiver.SmsListener {

    private final BizActivity activity;
    private final boolean register;
    private final EditText nameBox, phoneBox, codeBox;
    private final AlertDialog dialog;

    public CredentialsDialog(BizActivity activity, boolean register) {
        this.activity = activity;
        this.register = register;
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        nameBox = box(fields, R.string.customer_name, InputType.TYPE_CLASS_TEXT);
        // The name box is shown only on sign-up. When it is hidden it is still read, so an empty
        // name goes to validatePhoneNumber.
        nameBox.setVisibility(register ? android.view.View.VISIBLE : android.view.View.GONE);
        phoneBox = box(fields, R.string.customer_phone, InputType.TYPE_CLASS_PHONE);
        codeBox = box(fields, R.string.menu_label_269, InputType.TYPE_CLASS_NUMBER);
        // The code box's visibility is the step flag: the click handler in show() checks it to
        // decide which request to send.
        codeBox.setVisibility(android.view.View.GONE);
        // The null listener is replaced in show() by a listener set directly on the button, so a
        // press sends a request instead of closing the dialog.
        dialog = new AlertDialog.Builder(activity).setView(fields)
                .setPositiveButton(R.string.menu_label_265, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        // Clearing on any dismissal, success or cancel, stops SmsReceiver from forwarding messages
        // to a closed dialog.
        dialog.setOnDismissListener(d -> SmsReceiver.clearListener());
    }

    /**
     * Each box fills the column's width and is stacked in call order, so they appear as name,
     * phone, code.
     */
    private EditText box(LinearLayout fields, int hint, int type) {
        EditText box = new EditText(activity);
        box.setHint(hint);
        box.setInputType(type);
        fields.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    public AlertDialog show() {
        // getButton gives the button only once the dialog is shown, which is why the listener is
        // attached after show().
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (codeBox.getVisibility() == android.view.View.VISIBLE) {
                new CustomerApi(this).validatePhoneCode(activity.bizId, codeBox.getText().toString().trim(), register);
            } else {
                new CustomerApi(this).validatePhoneNumber(activity.bizId, nameBox.getText().toString().trim(), phoneBox.getText().toString().trim(), 0, register ? 0 : 1);
            }
        });
        return dialog;
    }

    @Override
    public void onSmsReceived(String message) {
        // Every non-digit character is removed; for example, "Your code: 4821." becomes "4821".
        codeBox.setText(message.replaceAll("\\D", ""));
        // The code is submitted at once, without waiting for the user to press the button.
        new CustomerApi(this).validatePhoneCode(activity.bizId, codeBox.getText().toString(), register);
    }

    @Override
    public void onResult(int code, Object response) {
        JSONObject reply;
        try {
            // A response that fails to parse becomes an empty object. optString then returns ""
            // for every key, so the flow falls through to the error toast.
            reply = new JSONObject(String.valueOf(response));
        } catch (Exception e) {
            reply = new JSONObject();
        }
        // Both valid_phone and code must be "1"; any other 600 reply shows the
        // validate_phone_number toast.
        if (code == 600 && reply.optString("valid_phone").equals("1") && reply.optString("code").equals("1")) {
            // the code is on its way: its box opens and an SMS with it fills it
            codeBox.setVisibility(android.view.View.VISIBLE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.menu_label_10);
            SmsReceiver.setListener(this);
        } else if (code == 601 && reply.optString("result").equals("1")) {
            // The phone saved is the box's text at this moment, trimmed, read when the success
            // reply arrives.
            String phone = phoneBox.getText().toString().trim();
            String bizId = AppState.Session.appSettings.getBizId();
            AppUtils.saveSetting("validPhoneNumber", phone);
            AppUtils.saveSetting("customer_server_id", reply.optString("customer_server_id"));
            android.database.sqlite.SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase();
            // An existing row, matched by device id and business id, is updated; otherwise a new
            // row is inserted with the typed name.
            if (CustomerApi.isCustomerRegistered(bizId)) {
                db.execSQL("update tbl_Customers set cust_phone1 = ?, valid_phone = '1' where cust_id = ? and cust_biz_id = ?",
                        new Object[] { phone, AppGlobals.Device.deviceId, bizId });
            } else {
                db.execSQL("insert into tbl_Customers (cust_id, cust_biz_id, cust_first_name, cust_phone1, valid_phone) values (?, ?, ?, ?, '1')",
                        new Object[] { AppGlobals.Device.deviceId, bizId, nameBox.getText().toString().trim(), phone });
            }
            AppState.Session.setRegistered(true);
            AppState.Session.setLoggedIn(true);
            dialog.dismiss();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
            // Only a BaseFragment sitting in mainLayout receives result 83, with an empty Intent;
            // any other fragment gets nothing.
            if (shown instanceof BaseFragment) ((BaseFragment) shown).onCustomResult(83, new Intent());
        } else {
            // Failures on code 600 show validate_phone_number, and all other failures, including
            // any unexpected code, show customer_wrong_code.
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getString(code == 600 ? R.string.validate_phone_number : R.string.customer_wrong_code), "error");
        }
    }
}
