/*
 * Edits or creates a coupon in an admin form and checks the input before passing the save click on
 * to the base class. onCreate reads the coupon and the newCoupon flag from the arguments.
 * onCreateView clears the host's dataChanged flag and builds the form through loadForm. onClick
 * runs the date, link, price and plan checks in that order and stops at the first failure. The
 * server reply comes back through getJSON, where code "1" sets dataChanged, the flag the coupon
 * list checks to decide whether to reload, and leaves the screen.
 */
package com.lormeDex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.paptap.pt390037.R;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.ContentBlock;
import com.global.ScrollViewListener;
import devTools.AppUtils;
import ui.objects.ScrollViewExt;

public class CouponEditFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener {

    ContentBlock coupon;
    Bundle args;
    /**
     * True only when the opener passed newCoupon; turns on the check that rejects a start date in
     * the past.
     */
    private boolean isNewCoupon = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        args = getArguments();
        // The arguments must hold a serialized "coupon_data" entry. newCoupon defaults to false
        // when absent, which is the edit case.
        coupon = (ContentBlock) args.getSerializable("coupon_data");
        isNewCoupon = args.getBoolean("newCoupon", false);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.admin_preview_form_fragment, container,false);
        super.onCreateView(inflater, container, savedInstanceState);

        ( (MyApp)getActivity()).configureToolbar(false,true);
        ( (MyApp)getActivity()).setTitle(args.getString("title"));
        setupToolbar();
        MenuItem addItem=((MyApp)getActivity()).addMenuItem;
        addItem.setVisible(false);



        ( (ScrollViewExt) rootView.findViewById(R.id.mainScroll) ).setScrollViewListener(this);

        ((MyApp)getActivity()).dataChanged=false;

        // Cleared just above, so that only a successful save in getJSON marks the data as changed
        // for the list screen.
        loadForm("editCoupon", "editCoupon", true, coupon);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ( (MyApp)getActivity()).restoreToolbar();

    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save_form) {
            // Fields are found by the tags given to them when the form was built; the casts expect
            // those views to exist with these types.
            TextView start = (TextView) rootView.findViewWithTag("1_valid_field");
            TextView end = (TextView) rootView.findViewWithTag("2_valid_field");
            TextView term = (TextView) rootView.findViewWithTag("md_info1");

            // Both dates are parsed to milliseconds, and the end must be strictly later. Equal
            // start and end values give endMilles == startMilles and show the end-date error.
            Long startMilles = AppUtils.parseDateMillis(start.getText().toString());
            Long endMilles = AppUtils.parseDateMillis(end.getText().toString());

            if(endMilles <= startMilles) {
                AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.end_date_error), "error", false);
                return;
            }
            // Only new coupons are barred from starting before the current time; an existing
            // coupon may keep a start date in the past.
            if(isNewCoupon && startMilles < AppUtils.getCurrentMillis()) {
                AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.start_date_error), "error", false);
                return;
            }

            // An empty terms link is allowed. A non-empty one must match the platform's WEB_URL
            // pattern, and on a mismatch its row is outlined in red.
            if(!term.getText().toString().equals("")){
                if(!Patterns.WEB_URL.matcher(term.getText().toString()).matches()) {
                    ((LinearLayout) term.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.wrong_terms_link), "error", false);
                    return;
                }
            }

            SwitchCompat couponActive = (SwitchCompat) rootView.findViewWithTag("sell_coupon");

            RadioButton free_coupon = (RadioButton) rootView.findViewWithTag("1_coupon_type");
            Spinner spinner = (Spinner) rootView.findViewById(R.id.discountType);

            // The price check applies only when the sell switch is on, the first coupon-type
            // option is selected and the discount spinner is at position 1.
            if (couponActive.isChecked() && free_coupon.isChecked() && spinner.getSelectedItemPosition() == 1) {
                float coupon_price;
                float coupon_discount;
                try {
                    // Both fields must parse as floats; a blank or non-numeric value shows the
                    // same sell-price error as a discount that is too high.
                    coupon_price = Float.parseFloat(((EditText) rootView.findViewWithTag("coupon_price")).getText().toString());
                    coupon_discount = Float.parseFloat(((EditText) rootView.findViewById(R.id.textBuy)).getText().toString());
                } catch (NumberFormatException e) {
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.sell_price_error), "error", false);
                    return;
                }

                // The discount must be strictly below the price: with price 10, a discount of 10
                // is rejected and 9.5 passes.
                if (coupon_discount >= coupon_price) {
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.sell_price_error), "error", false);
                    return;
                }
            }

            // The base click handling runs only after every check above passes and canSellCoupon
            // allows it.
            if(canSellCoupon()) {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    /**
     * Refuses a save when the sell switch is on, the plan id is not "4" and the "ResellerID"
     * setting is "0". In that case it switches selling off, shows the shop-closed dialog and
     * returns false. Confirming the dialog goes back and opens PlansFragment; cancelling only
     * closes it, and the switch stays off.
     */
    private boolean canSellCoupon() {
        final SwitchCompat couponActive = (SwitchCompat) rootView.findViewWithTag("sell_coupon");
        if((couponActive.isChecked() && !((MyApp)getActivity()).appSettings.getPlanId().equals("4")
                && AppUtils.getSetting("ResellerID", getActivity()).equals("0"))) {
            couponActive.setChecked(false);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.mobile_shop_closed))
                    .setMessage(getActivity().getResources().getString(R.string.cant_sell_coupons))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        // Going back first leaves this editor, so PlansFragment is opened from the
                        // previous screen.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ( (MyApp)getActivity()).onBackPressed();
                            ((MyApp) getActivity()).openFragment("PlansFragment", true);
                        }

                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            return false;
        }
        return true;
    }

    @Override
    public void onScrollChanged( ScrollViewExt scrollView, int x, int y, int oldX, int oldY )
    {
        Log.i( "Scroll view: ", String.format("%s, %s, %s, %s",x,y, oldX, oldY));
        if( y == 0)
        {
            onScrolledToTop();
        } else
        {
            onScrolledAway();
        }
    }

    @Override
    public void getJSON(int id, String response) {
        // The base class handles the reply first. saveAction is a base-class field, and only
        // "editCoupon" is handled here.
        super.getJSON(id, response);

        try {
            JSONObject result=new JSONObject(response);
            switch(saveAction){
                case "editCoupon":
                    // Code "1" means success: dataChanged tells the list screen to reload, the
                    // editor is closed, and the snackbar is shown on this fragment's root view.
                    if(result.getString("code").equals("1") ){
                        ((MyApp)getActivity()).dataChanged=true;

                        ( (MyApp)getActivity()).onBackPressed();
                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
                    }else if(result.getString("code").equals("-1")) {
                        // For code "-1" the message is looked up as a string resource name and
                        // shown as raw text when no resource matches; any other code shows
                        // nothing.
                        int stringRes = getActivity().getResources().getIdentifier(
                                result.getString("message"),
                                "string",
                                getActivity().getPackageName()
                        );
                        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                stringRes != 0 ? getResources().getString(stringRes) : result.getString("message"),"error", false);
                    }

                    break;

            }


        } catch (JSONException e) {
            // A reply that is not valid JSON, or has no "code" entry, is only logged.
            e.printStackTrace();
        }
    }
}
