/*
 * Shows the market's categories in a ViewPager and opens a sub-category screen when one is tapped.
 * On the first view creation it requests the category list over HTTP with request id 10. getJSON
 * parses the response's data array and builds the pager. The list is kept, so a recreated view
 * reuses it without a new request.
 */
package com.elroZo;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.MenuItem2;
import com.biz.ResponseParser;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketCategoryFragment extends AppLoadingFragment implements
		CategoryPagerAdapter.OnCategoryClickListener,HttpRequestTask.JsonCallback {
	ArrayList<MenuItem2> categories;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		loadingView = inflater.inflate(R.layout.market_category_frame, container, false);
		if(categories == null){
			loadCategories();
		}else{
			setupPager();
		}

		return loadingView;
	}

	private void setupPager() {
		ViewPager viewPager = (ViewPager) loadingView.findViewById(R.id.pager);
		viewPager.setPageMargin(0);
		viewPager.setAdapter(new CategoryPagerAdapter(categories, R.layout.market_category_layout, this));
		viewPager.setClipChildren(false);
	}

	private void loadCategories(){
		if(AppUtils.isNetworkAvailable(getActivity())){
			((MarketBaseActivity) getActivity()).showLoading();
			// The endpoint is the stored paptapUrl followed by
			// /api/app_market.php?action=getCategoryList.
			String endpoint = String.format("%s/api/app_market.php?action=%s", AppUtils.getSetting("paptapUrl", getActivity()), "getCategoryList");
			HttpRequestTask httpRequestTask = new HttpRequestTask(10, this, getActivity());
			httpRequestTask.execute(endpoint, null);;
		}else {
			showNoInternet(false);
		}
	}

	private void openSubCategory(MenuItem2 category){
		Bundle bundle = new Bundle();
		bundle.putSerializable("subCategory_data", category);
		((MainMarket) getActivity()).showFragment("SubCategory", bundle);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void getJSON(int type, String rawData) {
        // Only request id 10 is handled. A JSON error leaves categories null and no pager is
        // built, but super.getJSON is still called.
        if(type == 10){
			try {
				JSONObject resultObject = new JSONObject(rawData);
				categories = ResponseParser.parseCategories(resultObject.getJSONArray("data"));
				setupPager();
			} catch (JSONException e) {
				e.printStackTrace();
			}
            super.getJSON(type, rawData);
		}
    }

	@Override
	public void onCategoryClick(MenuItem2 category, int position) {
		openSubCategory(category);
	}
}
