/*
 * Lists market businesses in one RecyclerView fed by the apps list. The list is filled either from
 * a name typed into the search field or, when the host's dataHelper holds a sub-category, from
 * that sub-category with the field hidden. Both paths go through search, which calls the
 * searchApps endpoint tagged 20. getJSON then replaces apps with the parsed "data" array and
 * redraws the list. Tapping a row hands the business to the inherited openAppActivity, and long
 * taps are ignored.
 */
package com.elroZo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.app.model.MenuItem2;
import com.biz.ResponseParser;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen: finds the market's businesses by name, or lists those of the sub-category the
 * screen was opened with; a tap opens the business's page.
 */
public class SearchFragment extends AppLoadingFragment implements TextView.OnEditorActionListener,
        AppListAdapter.OnAppClickListener, AppListAdapter.OnAppLongClickListener {
    ArrayList<BusinessProfile> apps = new ArrayList<BusinessProfile>();
    AppListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_search_fragment, container, false);
        EditText searchField = (EditText) loadingView.findViewById(R.id.searchField);
        searchField.setOnEditorActionListener(this);

        RecyclerView list = (RecyclerView) loadingView.findViewById(R.id.searchList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AppListAdapter(getActivity(), apps, R.layout.market_app_item, this, this, list, null);
        adapter.marketData = ((MarketBaseActivity) getActivity()).marketData;
        list.setAdapter(adapter);

        // A non-null sub-category starts the search at once, with empty text and its getPosition
        // as subCatId. Otherwise nothing loads until the user searches.
        MenuItem2 subCategory = ((MarketBaseActivity) getActivity()).dataHelper;
        if (subCategory != null) {
            searchField.setVisibility(View.GONE);
            search("", subCategory.getPosition());
        }
        return loadingView;
    }

    /**
     * A typed search passes subCategoryId 0, so its query carries subCatId=0. The text is
     * URL-encoded, so "pizza bar" becomes pizza+bar. With no network, only the no-internet state
     * is shown.
     */
    private void search(String text, int subCategoryId) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                ((MarketBaseActivity) getActivity()).showLoading();
                String endpoint = String.format("%s/api/app_market.php?action=%s&text=%s&subCatId=%s",
                        AppUtils.getSetting("paptapUrl", getActivity()), "searchApps", URLEncoder.encode(text, "utf-8"), subCategoryId);
                new HttpRequestTask(20, this, getActivity()).execute(endpoint, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            showNoInternet(false);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action runs a query: the keyboard is hidden, the trimmed text
        // is searched, and returning true consumes the action. Other actions return false and get
        // the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            AppUtils.hideKeyboard(getActivity().getSystemService(android.app.Activity.INPUT_METHOD_SERVICE), v.getWindowToken());
            search(v.getText().toString().trim(), 0);
            return true;
        }
        return false;
    }

    @Override
    public void getJSON(int type, String rawData) {
        if (type == 20) {
            try {
                // The list is cleared first so that each reply replaces the earlier results. If
                // parsing fails after the clear, the list stays empty.
                apps.clear();
                apps.addAll(ResponseParser.parseBizList(new JSONObject(rawData).getJSONArray("data")));
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.getJSON(type, rawData);
    }

    @Override
    public void onItemClick(BusinessProfile app, int position, String action) {
        openAppActivity(app);
    }

    @Override
    public void onItemLongClick(BusinessProfile app) {
    }
}
