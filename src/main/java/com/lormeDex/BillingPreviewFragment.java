/*
 * Shows the current plan and billing history on an admin billing screen. onCreateView attaches the
 * scroll and button listeners and, when a network is available, sends one settings request tagged
 * with billingRequestId. getJSON receives the reply, parses it and hands it to
 * populatePlanDetails, which fills the plan texts and adds up to three bill rows through
 * addBillRows. A later view-more click appends the remaining rows from the stored billingHistory,
 * and the change-plan button opens the plans screen.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AccountInfo;
import com.app.model.TextRecord;
import com.biz.BizHelper;
import com.biz.BizStatusChecker;
import com.global.ScrollViewListener;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;

public class BillingPreviewFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener, HttpRequestTask.JsonCallback {
    /**
     * Tags the settings request so getJSON can tell its reply apart from other request ids such as
     * errorRequest.
     */
    static int billingRequestId = 1;
    /**
     * Filled by populatePlanDetails and read again in onClick to append the rows past the first
     * three; it stays null until a reply has been parsed.
     */
    ArrayList<TextRecord> billingHistory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // rootView is set before super.onCreateView runs; every view lookup here and in the other
        // methods goes through it.
        rootView = inflater.inflate(R.layout.admin_preview_billing_fragment, container, false);
        super.onCreateView(inflater, container, bundle);

        ((MyApp) getActivity()).configureToolbar(false,true);
        ((MyApp) getActivity()).setTitle(getResources().getString(R.string.settings_billing));

        ScrollViewExt scrollViewExt = (ScrollViewExt) rootView.findViewById(R.id.mainScroll);
        scrollViewExt.setScrollViewListener(this);

        rootView.findViewById(R.id.btn_change_plan).setOnClickListener(this);
        // With no connection no request is sent and a toast is shown, so the plan texts keep their
        // layout defaults.
        if (AppUtils.isNetworkAvailable(getContext())) {
            ((MyApp) getActivity()).showProgressDialog("");

            String requestUrl = AppUtils.getSetting("paptapUrl", getContext());
            // The business id from app settings selects whose settings the server returns; the
            // query is built into the URL, e.g.
            // <paptapUrl>/api/app_admin.php?action=getSettings&bizid=42.
            String params = "action=getSettings" + "&bizid=" + ((MyApp) getActivity()).appSettings.getBizId();
            // The progress dialog shown above is hidden in getJSON when the reply arrives.
            new HttpRequestTask(billingRequestId, this, getContext()).execute(String.format("%s/api/app_admin.php?%s", requestUrl, params), null);

        } else {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }

        // The change-plan button's visibility follows the planSettings permission check.
        BizHelper.applyPermissionVisibility(rootView.findViewById(R.id.btn_change_plan), "planSettings");
        return rootView;
    }

    /**
     * Fills the plan header and the first history rows from the settings reply. The plan part and
     * the history part sit in separate try blocks, so a missing or malformed plans array does not
     * stop the billing history from loading. A null json makes both blocks log the failure and
     * leave the views unchanged.
     */
    private void populatePlanDetails(JSONObject json) {
        TextView planName = (TextView) rootView.findViewById(R.id.planName);
        TextView planCurrency = (TextView) rootView.findViewById(R.id.planCurrency);
        TextView planAmount = (TextView) rootView.findViewById(R.id.planAmount);
        TextView planAcurrency = (TextView) rootView.findViewById(R.id.planAcurrency);

        TextView viewMore = (TextView) rootView.findViewById(R.id.view_more);
        viewMore.setOnClickListener(this);


        try {
            ArrayList<AccountInfo> plans = BizStatusChecker.parsePlans(json.getJSONArray("plans"),true);
            ArrayList<AccountInfo> customPlans = BizStatusChecker.parsePlans(json.getJSONArray("customPlan"),true);
            // A custom plan, when present, wins over the regular list, and only the first element
            // of either list is used; for example, one customPlan entry and two plans shows the
            // custom entry. With neither list filled, a Free plan at 0 per month is shown.
            if (customPlans.size() > 0) {
                planName.setText(customPlans.get(0).getAddress());
                planAmount.setText(customPlans.get(0).getCity());
                // isSubscribed picks the period label: true gives " / Year", false gives " /
                // Month".
                planAcurrency.setText(customPlans.get(0).isSubscribed() == true ? " / Year" : " / Month");
            } else if (plans.size() == 0) {
                planName.setText("Free");
                planAmount.setText("0");
                planAcurrency.setText(" / Month");
            } else {
                planName.setText(plans.get(0).getAddress());
                planAmount.setText(plans.get(0).getCity());
                planAcurrency.setText(plans.get(0).isSubscribed() ? " / Year" : " / Month");
            }

            // The currency label takes the app subtitle from app settings, whichever plan was
            // chosen above.
            planCurrency.setText(((MyApp) getActivity()).appSettings.getAppSubtitle());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            billingHistory = BizStatusChecker.parseBilling(json.getJSONArray("billing"));

            // An empty history adds no rows and leaves view_more as the layout set it.
            if (billingHistory.size() > 0) {
                int stopRange = billingHistory.size();
                // Only the first three bills are shown at first; with 5 bills, rows 0 to 2 are
                // added here and view_more is shown, so onClick can add rows 3 and 4.
                if (billingHistory.size() > 3) {
                    stopRange = 3;
                    viewMore.setVisibility(View.VISIBLE);

                }
                addBillRows(billingHistory, 0, stopRange);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one inflated bill row for each index in [begin, end) to historyWrapper, so callers
     * must keep end within items.size(). Rows are added, not replaced, which is why onClick starts
     * at 3 to continue after the first batch. Any exception stops the loop and keeps the rows
     * added so far.
     */
    private void addBillRows(ArrayList<TextRecord> items, int begin, int end) {
        try {
            LinearLayout billingWrapper = (LinearLayout) rootView.findViewById(R.id.historyWrapper);
            for (int x = begin; x < end; x++) {
                // Inflated without a parent; addView below attaches it to the wrapper.
                View currenview = inflater.inflate(R.layout.admin_preview_bill_element, null, false);
                TextView prefNumberValue = (TextView) currenview.findViewById(R.id.prefNumberValue);
                TextView billDateValue = (TextView) currenview.findViewById(R.id.billDateValue);
                TextView paymentMethodValue = (TextView) currenview.findViewById(R.id.paymentMethodValue);
                TextView billTotalValue = (TextView) currenview.findViewById(R.id.billTotalValue);
                ImageView paymentMethodIcon = (ImageView) currenview.findViewById(R.id.paymentMethodIcon);

                prefNumberValue.setText(items.get(x).getFirst());
                billDateValue.setText(items.get(x).getSecond());
                billTotalValue.setText(items.get(x).getFifth());
                paymentMethodValue.setText(items.get(x).getThird());
                // A fourth field equal to "0" marks the payment with the warning icon and red
                // method text; any other value keeps the layout's defaults.
                if (items.get(x).getFourth().equals("0")) {
                    paymentMethodIcon.setBackgroundResource(R.drawable.warning);
                    paymentMethodValue.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }
                billingWrapper.addView(currenview);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // The toolbar set up in onCreateView is restored when the fragment leaves its activity.
        super.onDetach();

        ((MyApp) getActivity()).restoreToolbar();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.view_more) {
            // Continues from index 3, after the rows populatePlanDetails already added, then hides
            // the link so the rest is added only once.
            addBillRows(billingHistory, 3, billingHistory.size());
            rootView.findViewById(R.id.view_more).setVisibility(View.GONE);
        }
        if (v.getId() == R.id.btn_change_plan) {
            ((MyApp) getActivity()).openFragment("PlansFragment", true);
        }
    }


    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
                                int oldX, int oldY) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldX, oldY));
        // Only a vertical offset of exactly 0 counts as the top; any other position calls
        // onScrolledAway.
        if (y == 0) {
            onScrolledToTop();
        } else {
            onScrolledAway();
        }
    }

    @Override
    public void getJSON(int requestId, String json) {

        // A reply that arrives after the fragment has left its activity is dropped, because the
        // calls below need the activity.
        if (getActivity() == null) {
            return;
        }

        ((MyApp) getActivity()).hideProgressDialog();

        // An error reply shows a communication toast; the plan views are filled only for
        // billingRequestId.
        if (requestId == errorRequest) {
            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }

        if (requestId == billingRequestId) {
            JSONObject jobj = null;
            try {
                // If the reply is not valid JSON, the exception is logged and jobj stays null;
                // populatePlanDetails then catches the resulting failure in each of its blocks.
                jobj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            populatePlanDetails(jobj);
        }


    }
}
