/*
 * Loads the business's coupons on a worker thread and lists them, opening a coupon info screen
 * when one is tapped. The thread stores its result in fetchedCoupons or errorMessage, then posts a
 * message to CouponHandler. The handler runs on the looper of the thread that built the fragment
 * and hands the result to showCoupons. An error shows a toast and navigates back; an empty list
 * shows a placeholder text instead of the list.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldeto.CouponAdapter2;
import com.app.model.ContentBlock;
import com.biz.LoyaltyPopups;
import com.paptap.pt390037.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;

public class CouponListFragment extends BaseFragment
{
	RecyclerView couponList;
	/**
	 * Holds the fragment weakly, so a pending message does not keep a closed fragment alive.
	 */
	private final CouponHandler handler = new CouponHandler(this);
	ArrayList<HashMap<String, Object>> couponItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Written by the worker thread; it is copied into coupons only when message 2 is handled on
	 * the handler's thread, and showCoupons binds coupons.
	 */
	ArrayList<ContentBlock> fetchedCoupons = new ArrayList<ContentBlock>();
	ArrayList<ContentBlock> coupons = new ArrayList<ContentBlock>();
	ArrayList<ContentBlock> localCoupons = new ArrayList<ContentBlock>();

	CouponAdapter2 couponAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		super.onCreateView(inflater, container, bundle);
		
		View v = inflater.inflate(R.layout.frame_cupon, container, false); 
		rootView = v;
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		databaseHelper = new DatabaseHelper(activity);
		
		setBackdropTheme(false);

		// View mode 0 is passed to the adapter and to the info screen as workingOnLocal.
		selectedIndex = 0;

	    couponList = (RecyclerView) v.findViewById(R.id.listCoupons);

		// A connectivity value of zero closes the screen at once without fetching.
		if (checkConnectivity() != 0) {
			readArguments();
			setupViews();
		}
		else
		{
			((BizActivity) getActivity()).navigateBack(true);
		}

	    return v;
	}
	
	@Override
	public void onPause() {
		// Pauses any web views held in the BaseFragment fields before the base pause.
		if (webView != null)
			webView.onPause();
		if (secondWebView != null)
			secondWebView.onPause();
		
		super.onPause();
	}
	
	private static class CouponHandler extends Handler
	{
		private final WeakReference<CouponListFragment> fragment; 

	    public CouponHandler(CouponListFragment fragment)
	    {
	        this.fragment = new WeakReference<CouponListFragment>(fragment);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
	    	CouponListFragment f = this.fragment.get();

	    	// Messages that arrive after the fragment has been collected or detached are ignored.
	    	if (f != null && f.getActivity() != null)
	    	{
		    	// Message 0 reports an error, 1 shows the current coupons again, and 2 first takes
		    	// over the fetched list.
		    	if(msg.what == 0)
		    	{
					int layout_id = R.id.custom_toast_layout_id;
					ViewGroup container = (ViewGroup) f.activity.findViewById(layout_id);
					String message = f.errorMessage;
					AppUtils.showToast(f.activity, container, message, "error");
		    		
		    		((BizActivity)f.getActivity()).navigateBack(true);
		    	}

			    if(msg.what == 1)
			    {
			    	
			    	f.showCoupons();
			    }
			    
			    if(msg.what == 2)
			    {
			    	f.coupons = f.fetchedCoupons;
			    	f.showCoupons();
			    }
			    
			    super.handleMessage(msg);
	    	}
	    } 
	}
	
	private void setupViews()
	{
		setHeaderText(modName);
		startFetch();
	}

	private void startFetch()
	{
		// A new dialog is shown only when one already exists and is hidden; if there is no dialog
		// at all, none is shown.
		if (((BizActivity)getActivity()).progressDialog != null && !((BizActivity)getActivity()).progressDialog.isShowing())
			((BizActivity)getActivity()).progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.menu_label_26), true, false);

		new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {
					// This runs off the main thread; the fields written here are read only after
					// the handler message that follows.
					fetchedCoupons = ApiClient.fetchCoupons(bizId, "-1", "", "",   activity);
					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					// The message is stored before the post, so the handler finds it when handling
					// message 0.
					errorMessage = activity.getResources().getString(R.string.comunication_error);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * A non-empty list gets a new adapter, with taps opening the info screen and long presses
	 * ignored; an empty list appends a placeholder text to main_div. Both paths end the progress.
	 */
	private void showCoupons()
	{
		if (coupons.size() > 0 )
		{
			couponAdapter = new CouponAdapter2(activity, coupons, new CouponAdapter2.ItemClickListener() {
				@Override
				public void onItemClick(ContentBlock coupon) {
					Bundle bundle = new Bundle();
					bundle.putString("Label", coupon.getPlaceholder().trim());
					bundle.putString("Layout", "coupon");
					bundle.putString("ms_view_type", "Coupons_Info");
					bundle.putInt("workingOnLocal", selectedIndex);
					bundle.putString("modID", modId);
					bundle.putString("biz_id", bizId);
					bundle.putString("biz_num_mod", bizNumMod);
					// Removes the backslash before escaped quotes in the screen name, turning \'
					// into ' and \" into ".
					bundle.putString("biz_mod_mod_name", coupon.getPlaceholder().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"",
							"\""));
					bundle.putSerializable("coupon_data", coupon);

					((BizActivity) getActivity()).openScreen(bundle);
				}
			}, new CouponAdapter2.ItemLongClickListener()
			{
				@Override
				public void onItemLongClick(ContentBlock coupon) {
					//do nothing

				}
			});
			couponAdapter.viewMode = selectedIndex;

			couponList.setLayoutManager(new LinearLayoutManager(getContext()));
			couponList.setAdapter(couponAdapter);
		}
		else
		{
			RelativeLayout mLayout = (RelativeLayout) rootView.findViewById(R.id.main_div);
			mLayout.addView(LoyaltyPopups.createTextLayout(activity, getResources().getString(R.string.menu_label_267)));
		}

		((BizActivity)getActivity()).dismissProgress();
	}
}
