/*
 * Asks the user to confirm spending points on an item, sends the claim to the server, and on a
 * success code deducts the cost from the stored balance. claimWithListener reads the cost and
 * balance into fields and shows a confirm dialog. The dialog's positive button starts an
 * HttpRequestTask with request code 604, and its reply arrives in getJSON, which uses those same
 * fields. The activity passed in must be a BizActivity, because both the click handler and getJSON
 * cast it.
 */
package com.biz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.DeliveryInfo;
import com.jaltaTix.BizActivity;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of one claim at a time. A second call before the reply arrives
 * overwrites activity, pointsCost, pointsBalance and listener, and getJSON then uses whatever the
 * latest call stored.
 */
public class PointsClaimer implements HttpRequestTask.JsonCallback {
    private Activity activity;
    private int pointsCost;
    private int pointsBalance;
    private ClaimListener listener;

    public interface ClaimListener {
        void onResult(int code, Object item);
    }

    public void claim(final Activity activity, final DeliveryInfo interfaceItem) {
        claimWithListener(activity, interfaceItem, null);
    }

    public void claimWithListener(final Activity activity, final DeliveryInfo interfaceItem, final ClaimListener callback) {
        // Set reference
        this.activity = activity;

        // Set up listener
        this.listener = callback;

        // Get debit amount
        pointsCost = interfaceItem.getEstimatedDays();

        // Get balance
        pointsBalance = Integer.parseInt(AppUtils.getSetting("points_balance"));

        // If the stored balance is not a number, parseInt throws before any dialog appears. The
        // claim goes ahead only if some points remain afterward: balance 50 and cost 50 give 0,
        // which takes this branch, while balance 51 allows the claim.
        if (pointsBalance - pointsCost <= 0) {
            // Find toast layout
            ViewGroup toastLayout = (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id);

            // Show alert
            AppUtils.showToast(this.activity, toastLayout, this.activity.getString(R.string.not_enough_points), "error", false);
        } else {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View cookTimeLayout = inflater.inflate(R.layout.points_shop_get_alert, null, false);

            TextView itemText = (TextView) cookTimeLayout.findViewById(R.id.itemText);
            itemText.setText(interfaceItem.getTrackingNumber());

            if (interfaceItem.getRecipientName().isEmpty()) {
                cookTimeLayout.findViewById(R.id.descriptionWrapper).setVisibility(View.GONE);
            } else {
                TextView descriptionText = (TextView) cookTimeLayout.findViewById(R.id.descriptionText);
                descriptionText.setText(interfaceItem.getRecipientName());
            }

            TextView costText = (TextView) cookTimeLayout.findViewById(R.id.costText);
            costText.setText(String.format("%s %s", interfaceItem.getEstimatedDays(), activity.getResources().getString(R.string.points)));

            // Both buttons get null listeners. The negative button keeps the dialog's default
            // dismiss on click, while the positive button's listener is replaced below.
            AlertDialog alertDialog = new AlertDialog.Builder(this.activity)
                    .setPositiveButton(this.activity.getResources().getString(R.string.menu_label_40), null)
                    .setNegativeButton(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_60), null)
                    .create();

            alertDialog.setView(cookTimeLayout, 0, 0, 0, 0);
            alertDialog.show();

            // getButton returns the button only once the dialog is shown, so the listener is set
            // after show(). With the listener set on the button itself, the dialog no longer
            // closes on its own, and the dismiss() at the end of onClick closes it.
            Button dButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            dButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (AppUtils.isNetworkAvailable(activity)) {
                        // A new progress dialog is shown only when the activity already holds one
                        // that is not showing; when the field is null, none is shown.
                        if (((BizActivity) activity).progressDialog != null && !((BizActivity) activity).progressDialog.isShowing()) {
                            ((BizActivity) activity).progressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.menu_label_26), true, false);
                        }

                        // Call API
                        HttpRequestTask webService = new HttpRequestTask(604, PointsClaimer.this, activity);
                        // The URL carries the biz id and the item's getPackageCount value as query
                        // parameters. Code 604 is the value getJSON checks to handle this reply.
                        webService.execute(new String[]{String.format("%s/api/user_api.php?action=claimFromPointsShop&bizid=%s&id=%s", AppUtils.getSetting("paptapUrl", activity), AppState.Session.appSettings.getBizId(), interfaceItem.getPackageCount()), AppState.Session.appSettings.getBizId()});
                    } else {
                        // Find toast layout
                        ViewGroup toastLayout = (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id);
                        String message = activity.getResources().getString(R.string.no_internet);

                        AppUtils.showToast(activity, toastLayout, message, "error");
                    }

                    // Runs on both branches, so the dialog closes whether the request was sent or
                    // the no-internet toast was shown.
                    alertDialog.dismiss();
                }
            });
        }
    }

    /**
     * The progress dialog is dismissed before the request code is checked. On code "1" the fields
     * saved at claim time give the new balance: balance 120 and cost 30 store "90". The listener
     * is then called before the toast. Unparseable JSON or a missing "code" key only logs the
     * stack trace and leaves the balance unchanged.
     */
    @Override
    public void getJSON(int requestCode, String jSON) {
        ((BizActivity) activity).dismissProgress();

        if (requestCode == 604) {
            try {
                JSONObject response = new JSONObject(jSON);

                if (response.getString("code").equals("1")) {
                    // Deduct points from balance
                    pointsBalance -= pointsCost;

                    // Store new balance
                    AppUtils.saveSetting("points_balance", String.valueOf(pointsBalance));

                    // Send response to listener
                    if (this.listener != null) {
                        this.listener.onResult(requestCode, jSON);
                    }

                    // Find toast layout
                    ViewGroup toastLayout = (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id);
                    String message = activity.getString(R.string.benefit_yours);

                    // Show alert
                    AppUtils.showToast(activity, toastLayout, message, "error", false);
                } else {
                    // Find toast layout
                    ViewGroup toastLayout = (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id);
                    String message = activity.getString(R.string.something_went_wrong);

                    AppUtils.showToast(activity, toastLayout, message, "error", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
