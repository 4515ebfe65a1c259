/*
 * Loads notifications page by page from the market API and shows them in a RecyclerView.
 * onCreateView sends the first request with code 16. The HttpRequestTask calls back into getJSON,
 * which either replaces the list and builds the adapter (16) or appends a further page (9). Paging
 * relies on startRow, the number of rows received so far, together with a null placeholder row
 * that onLoadMore adds and appendNotifications removes. When the network is available, tapping a
 * row copies Receipt fields into a BusinessProfile and opens the loading screen.
 */
package com.elroZo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.app.model.Receipt;
import com.biz.CustomerApi;
import com.biz.ResponseParser;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationsFragment extends AppLoadingFragment implements HttpRequestTask.JsonCallback {

    /**
     * While a further page is loading, the last entry is a null placeholder.
     */
    ArrayList<Receipt> notifications = new ArrayList<>();
    NotificationAdapter adapter;
    /**
     * The row offset sent with the next page request, which equals the number of real
     * notifications received.
     */
    private int startRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is kept as loadingView because setupList and the empty message look up their
        // views through it.
        View view = loadingView = inflater.inflate(R.layout.market_notification_frame, container, false);
        // The casts assume the host activity is a MarketSimple, and any other activity throws
        // ClassCastException.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((MarketSimple) getActivity()).setSupportActionBar(toolbar);
        if (((MarketSimple) getActivity()).getSupportActionBar() != null) ((MarketSimple) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        requestData(0, 16);
        return view;
    }

    private void setupList() {
        RecyclerView rv = (RecyclerView) loadingView.findViewById(R.id.notificationsList);
        // Set if list have elements.
        if (notifications.size() > 0) {
            // After a first page of 20 rows, the next request starts at row 20.
            startRow = notifications.size();

            adapter = new NotificationAdapter(getActivity(), notifications, R.layout.market_notification_layout, new NotificationAdapter.OnNotificationClickListener() {
                @Override
                public void onItemClick(Receipt item, int cDbId, String tp) {
                    // Without a network the customer is not registered and the no-internet screen
                    // is shown instead.
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        CustomerApi.registerCustomer(String.valueOf(item.getTotal()), "", true);
                        BusinessProfile profile = new BusinessProfile();
                        profile.setName(String.valueOf(item.getTotal()));
                        profile.setDescription(item.getCurrency());
                        profile.setCategory(item.getTax());
                        profile.setZipCode(item.getNote());
                        profile.setState(item.getSku());
                        showLoadingScreen(profile, item);
                    } else {
                        showNoInternet(false);
                    }
                }
            }, new NotificationAdapter.OnNotificationLongClickListener() {
                @Override
                public void onItemLongClick(Receipt item) { }
            }, rv, new NotificationAdapter.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        // The null entry added here is the row that appendNotifications removes
                        // once the page arrives.
                        if (notifications.size() > 0) {
                            // Placeholder entry shown while the next page loads
                            notifications.add(null);
                            requestData(startRow, 9);
                        }
                    } else { showNoInternet(false); }
                }
            });
            // This cast assumes the activity is a MarketBaseActivity.
            adapter.marketData = ((MarketBaseActivity) getActivity()).marketData;
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
            rv.setLayoutManager(layoutManager);
            rv.setAdapter(adapter);
            rv.setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.noSearchResult).setVisibility(View.GONE);
        } else {
            // An empty first page hides the list and shows the no-results text, and no adapter is
            // created.
            loadingView.findViewById(R.id.notificationsList).setVisibility(View.GONE);
            ((TextView) loadingView.findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.menu_label_267));
            loadingView.findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
        }
    }

    private void appendNotifications(ArrayList<Receipt> notifications) {
        // Assumes the last entry is the placeholder. For example, 20 rows plus the null make 21,
        // so index 20 is removed and 20 rows are left.
        if (this.notifications.size() > 0) {
            this.notifications.remove(this.notifications.size() - 1);
            adapter.notifyItemRemoved(this.notifications.size());
        }
        // If parsing gives null, only the placeholder is removed and isLoading stays unchanged.
        if (notifications != null) {
            for (Receipt notification : notifications) {
                // Adding 10 rows moves startRow from 20 to 30.
                ++startRow;
                this.notifications.add(notification);
            }
            adapter.notifyDataSetChanged();
            adapter.isLoading = false;
        }
    }

    private void requestData(int startRow, int reqCode) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            // Only the first load shows the activity's loading indicator, and later pages rely on
            // the placeholder row.
            if (reqCode == 16) ((MarketBaseActivity) getActivity()).showLoading();
            String url = String.format("%s/api/app_market.php?action=%s&startRow=%s",
                    AppUtils.getSetting("paptapUrl", getActivity()),
                    "getNotifications",
                    startRow);
            new HttpRequestTask(reqCode, this, getActivity())
                    .execute(url, null);
        } else { showNoInternet(false); }
    }

    @Override
    public void getJSON(int reqCode, String result) {
        if (reqCode == 16) {
            try {
                // The first page replaces the whole list before setupList builds the adapter
                // around it.
                notifications = ResponseParser.parsePushes(new JSONArray(result));
                setupList();
            } catch (JSONException je) { je.printStackTrace(); }
            super.getJSON(reqCode, result);
        }
        if (reqCode == 9) {
            try {
                ArrayList<Receipt> newNotifications = ResponseParser.parsePushes(new JSONArray(result));
                // Pages are appended only through this path, which needs the adapter created by
                // setupList.
                appendNotifications(newNotifications);
            } catch (JSONException je) { je.printStackTrace(); }
            super.getJSON(reqCode, result);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
