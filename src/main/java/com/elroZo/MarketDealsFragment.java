/*
 * Lists market deals in a RecyclerView that loads more pages on demand, and opens a loading flow
 * for a tapped deal. The first page is fetched with request id 2, which shows the activity's
 * loading view. Later pages use id 3 and are appended to the same list. The paging offsets are the
 * running counts of coupon and loyalty deals, sent as startFromCoupon and startFromLoyalty. While
 * a page loads, a null entry at the end of the list marks the loading row, and appendDeals removes
 * it first.
 */
package com.elroZo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.BusinessProfile;
import com.app.model.CalendarEvent;
import com.biz.CustomerApi;
import com.biz.ResponseParser;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketDealsFragment extends AppLoadingFragment implements
		HttpRequestTask.JsonCallback {
	ArrayList<CalendarEvent> deals;
	MarketListAdapter dealsAdapter;
	private int couponCount, loyaltyCount;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		loadingView = inflater.inflate(R.layout.market_deals_frame, container, false);
		if(deals == null){
			// Offsets of 0 and 0 start from the first deal of each kind.
			fetchDeals(0, 0, 2);
		}else{
			showDeals();
		}


		return loadingView;
	}

	private void fetchDeals(int couponCount, int loyaltyCount, int requestId){
		if(AppUtils.isNetworkAvailable(getActivity())){
			if(requestId == 2)
				((MarketBaseActivity) getActivity()).showLoading();
			// For example, with 3 coupons and 2 loyalty deals loaded, the URL ends in
			// startFromCoupon=3&startFromLoyalty=2.
			String endpoint = String.format("%s/api/app_market.php?action=%s&startFromCoupon=%s&startFromLoyalty=%s", AppUtils.getSetting("paptapUrl", getActivity()), "getDeals", couponCount, loyaltyCount);
			HttpRequestTask httpRequestTask = new HttpRequestTask(requestId, this, getActivity());
			httpRequestTask.execute(endpoint, null);;
		}else {
			showNoInternet(false);
		}
	}

	private void showDeals(){
		RecyclerView dealsList = (RecyclerView) loadingView.findViewById(R.id.dealsList);
		// Counting happens only here and in appendDeals; a list rebuilt from a kept deals list
		// after view recreation counts it again from zero.
		if(deals.size()>0) {
			// counts of loaded coupons and loyalty deals serve as paging offsets
			couponCount = 0;
			loyaltyCount = 0;
			for (CalendarEvent event : deals) {
				switch (event.getVenue()) {
					case "coupon":
						couponCount++;
						break;
					case "loyalty":
						loyaltyCount++;
						break;
				}
			}
			dealsAdapter = new MarketListAdapter(getActivity(), deals, R.layout.market_deals_layout_card, new MarketListAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(CalendarEvent item, int position, String extra) {
					if(AppUtils.isNetworkAvailable(getActivity())) {
						// The customer is registered under the deal's event id before the profile
						// is built from the event's fields.
						CustomerApi.registerCustomer(String.valueOf(item.getEventId()), "", true);
						BusinessProfile businessProfile = new BusinessProfile();
						businessProfile.setName(item.getEventId());
						businessProfile.setDescription(item.getEventTitle());
						businessProfile.setCategory(item.getEventDate());
						businessProfile.setZipCode(item.getEventType());
						businessProfile.setState(item.getNotes());
						// The country field carries the open mode; venue "coupon", for example,
						// gives "open_coupon".
						businessProfile.setCountry(String.format("open_%s", item.getVenue()));
						businessProfile.setImageUrl(item.getAddress());
						businessProfile.setLogoUrl(item.getCity());
						businessProfile.setLatitude(item.getImageUrl());
						businessProfile.setLongitude(item.getUrl());
						showLoading(businessProfile);
					}else {
						showNoInternet(false);
					}

				}
			}, new MarketListAdapter.OnItemLongClickListener() {
				@Override
				public void onItemLongClick(CalendarEvent item) {
				}
			}, dealsList, new MarketListAdapter.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					if (AppUtils.isNetworkAvailable(getActivity())) {
						// The null placeholder goes in before the request so the adapter has a row
						// to show while loading; it stays until appendDeals runs.
						deals.add(null);
						dealsAdapter.notifyItemInserted(deals.size() - 1);
						fetchDeals(couponCount, loyaltyCount, 3);
					} else {
						showNoInternet(false);
					}
				}
			});
			dealsList.setLayoutManager(new LinearLayoutManager(getContext()));
			dealsList.setAdapter(dealsAdapter);
		}else{
			loadingView.findViewById(R.id.dealsList).setVisibility(View.GONE);
			loadingView.findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
		}

	}

	private void appendDeals(ArrayList<CalendarEvent> moreDeals){
		// Drops the last entry, expected to be the null placeholder; notifyItemRemoved is given
		// the new size, which equals the old last index.
		deals.remove(deals.size() - 1);
		dealsAdapter.notifyItemRemoved(deals.size());
		// With a null list the placeholder is still removed, and loadRequested is left unchanged.
		if(moreDeals != null) {
			for (CalendarEvent event : moreDeals) {
				switch (event.getVenue()) {
					case "coupon":
						couponCount++;
						break;
					case "loyalty":
						loyaltyCount++;
						break;
				}
				deals.add(event);
			}
			dealsAdapter.notifyDataSetChanged();
			// Reset only after the new rows have been added and the adapter notified.
			dealsAdapter.loadRequested = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

    @Override
    public void getJSON(int type, String rawData) {
        if(type == 2){
			try {
				// The first page replaces the whole list, and showDeals then rebuilds the adapter
				// and recounts the offsets.
				deals = ResponseParser.parseDealList(new JSONArray(rawData));
				showDeals();
			} catch (JSONException e) {
				e.printStackTrace();
			}
            super.getJSON(type, rawData);
		}
		if(type == 3){
			try {
				// If parsing fails, appendDeals is not called and the null placeholder stays at
				// the end of the list.
				ArrayList<CalendarEvent> events = ResponseParser.parseDealList(new JSONArray(rawData));
				appendDeals(events);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.getJSON(type, rawData);
		}
    }
}
