/*
 * Shows a points shop: on first view it fetches the shop's items over HTTP and lists them
 * vertically, and it lets the user claim an item when they have a phone on record and enough
 * points. startFetch sends request 603, whose reply arrives in getJSON; getJSON parses it into
 * items and calls populateViews. A later view creation reuses items without fetching again. The
 * sticky header inflated in onResume shows the balance from the stored points_balance setting and
 * loads pointsBalance, which the click handler compares against the item cost. A claim callback
 * with code 604 rewrites the balance label.
 */
package com.jaltaTix;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.PointsShopAdapter;
import com.app.model.AppState;
import com.app.model.DeliveryInfo;
import com.biz.CustomerApi;
import com.biz.PointsClaimer;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PointsShopFragment extends BaseFragment implements PointsClaimer.ClaimListener, HttpRequestTask.JsonCallback {

    PointsShopAdapter pointsAdapter;
    ArrayList<DeliveryInfo> items = new ArrayList<>();
    String modName = "";
    /**
     * Loaded from the points_balance setting in refreshStickyHeader, so it stays 0 until the first
     * onResume.
     */
    int pointsBalance;
    /**
     * Cost of the last clicked item, taken from its getEstimatedDays value.
     */
    int selectedPointsCost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        databaseHelper = new DatabaseHelper(activity);
        imageLoader = new ImageLoader(activity);
        readArguments();
        modName = getArguments().getString("biz_mod_mod_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_shop_products, container, false);
        this.inflater = inflater;

        setHeaderText(modName);
        setBackdropTheme(false);
        // items outlives view recreation, such as returning from the back stack, so a non-empty
        // list is rendered directly instead of being fetched again.
        if (items.size() == 0) {
            startFetch();
        } else {
            populateViews();
        }

        return rootView;
    }

    public void startFetch() {
        if (AppUtils.isNetworkAvailable(getContext())) {
            // A new progress dialog is shown only when the activity already holds one that is not
            // showing; with a null dialog nothing is shown.
            if (((BizActivity) getActivity()).progressDialog != null) {
                if (!((BizActivity) getActivity()).progressDialog.isShowing()) {
                    ((BizActivity) getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_26), true, false);
                }
            }
            // Request code 603 comes back in getJSON, which ignores any other code.
            HttpRequestTask httpRequest = new HttpRequestTask(603, this, getContext());
            // The business id goes into the URL query and is also passed as a second execute
            // argument.
            httpRequest.execute(String.format("%s/api/user_api.php?action=getPointsShop&bizid=%s", AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId()), AppState.Session.appSettings.getBizId());
        } else {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
    }

    public void populateViews() {
        TextView textView = rootView.findViewById(R.id.nothing_here);
        RecyclerView listView = rootView.findViewById(R.id.gridview);
        textView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // An empty list shows the menu_label_267 text in place of the list.
        if (items != null && items.size() > 0) {
            pointsAdapter = new PointsShopAdapter(getActivity(), items, R.layout.layout_points_shop, new PointsShopAdapter.OnPointsClickListener() {
                @Override
                public void onPointsItemClick(DeliveryInfo item) {
                    selectedPointsCost = item.getEstimatedDays();
                    // Without a phone on record for this business the user gets the signup dialog,
                    // and no balance check runs.
                    if(!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId())){
                        ((BizActivity) getActivity()).showSignupRequiredDialog();
                    }else{
                    // The claim goes ahead only when the balance stays above zero after paying:
                    // balance 150 and cost 100 leave 50 and proceed, while balance 100 and cost
                    // 100 leave 0 and show the not-enough-points toast.
                    if (pointsBalance - selectedPointsCost <= 0) {
                        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.not_enough_points), "error", false);
                    } else {
                        // This fragment is the listener, so the claim result comes back through
                        // onResult.
                        new PointsClaimer().claimWithListener(getActivity(), item, PointsShopFragment.this);
                    }
                    }
                }
            }, new PointsShopAdapter.OnPointsLongClickListener() {
                @Override
                public void onPointsItemLongClick(DeliveryInfo item) {

                }
            });
            listView.setLayoutManager(new LinearLayoutManager(getContext()));
            listView.setAdapter(pointsAdapter);
        } else {
            textView.setText(getResources().getString(R.string.menu_label_267));
            textView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            textView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        ((BizActivity) getActivity()).dismissProgress();
    }

    private void refreshStickyHeader() {
        LinearLayout subMenu = headerView.findViewById(R.id.subMenu);
        subMenu.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getBackgroundColor(), "CC"));

        TextView balanceLabel = headerView.findViewById(R.id.textLabel);
        updateBalanceText();
        balanceLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // Expects the setting to hold a decimal integer; Integer.parseInt throws
        // NumberFormatException otherwise.
        pointsBalance = Integer.parseInt(AppUtils.getSetting("points_balance"));
    }

    private void updateBalanceText() {
        TextView balanceLabel = headerView.findViewById(R.id.textLabel);
        balanceLabel.setText(String.format("%s %s", getResources().getString(R.string.points_balance), AppUtils.getSetting("points_balance")));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on each pause, while onResume adds a newly inflated header to crumbs on each
        // resume.
        clearCrumbs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the inflater saved in onCreateView, which the fragment lifecycle runs before
        // onResume; the header is inflated without a parent and then added to crumbs.
        headerView = inflater.inflate(R.layout.layout_stiky_points, null);
        crumbs.addView(headerView);
        refreshStickyHeader();
    }

    @Override
    public void getJSON(int rc, String receiveJSON) {
        ((BizActivity) getActivity()).dismissProgress();
        if (rc == 603) {
            JSONArray json = null;
            try{
                // If parsing fails the exception is only printed and json stays null, and that
                // null is still handed to parseDeliveries.
                json = new JSONArray(receiveJSON);
            }catch(JSONException ex){
                ex.printStackTrace();
            }
            items = AppState.parseDeliveries(json);
            populateViews();
        }
    }

    @Override
    public void onResult(int rc, Object result) {
        if (rc == 604) {
            // Only the label is refreshed from the setting here; pointsBalance is reloaded on the
            // next refreshStickyHeader.
            updateBalanceText();
        }
    }
}
