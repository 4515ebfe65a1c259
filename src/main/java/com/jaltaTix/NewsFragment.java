/*
 * Shows a paged news list fetched by ApiClient.getNews on background threads. onCreateView checks
 * connectivity and calls setupViews, which starts the first fetch. Each worker stores its result
 * in a shared field and posts a message code to UiHandler. On the handler's thread, the first page
 * either shows the empty label or goes to showRecords. showRecords builds the adapter, whose
 * load-more callback fetches the page after lastRecordId and posts code 3 so appendPage can merge
 * it. Every failure sets errorMessage before posting code 0, which shows a toast and navigates
 * back.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.NewsAdapter;
import com.app.model.AppState;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NewsFragment extends BaseFragment {
	/**
	 * The handler is created as a field with the no-argument Handler constructor, so it binds to
	 * the looper of the thread that constructs the fragment. Every message posted by the worker
	 * threads below is handled there.
	 */
	private final NewsFragment.UiHandler handler = new NewsFragment.UiHandler(this);
	ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
	LinkedList<HashMap<String, String>> firstPageData = new LinkedList<HashMap<String, String>>();
	/**
	 * This is the list the adapter displays. It starts as the first page and grows through
	 * appendPage. While a page is loading, its last entry is a null placeholder.
	 */
	LinkedList<HashMap<String, String>> records = new LinkedList<HashMap<String, String>>();
	LinkedList<HashMap<String, String>> nextPageData = new LinkedList<HashMap<String, String>>();
	RecyclerView recyclerView;
	NewsAdapter adapter = null;
	/**
	 * Cursor for paging: the recordID of the last real record, which onLoadMore passes to getNews.
	 */
	String lastRecordId = "";
	String firstRecordId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.frame_news, container, false);
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		databaseHelper = new DatabaseHelper(activity);
		recyclerView = (RecyclerView) (rootView.findViewById(R.id.listNews));

		TextView nothing = (TextView) rootView.findViewById(R.id.nothingHere);
		nothing.setText(getResources().getString(R.string.menu_label_267));
		nothing.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

		// Without connectivity nothing is fetched and the screen is left at once.
		if (checkConnectivity() != 0) {
			readArguments();
			setupViews();
		} else {
			((BizActivity) getActivity()).navigateBack(true);
		}

		return rootView;
	}

	private void setupViews() {
		imageLoader = new ImageLoader(activity);
		setBackdropTheme(AppState.Session.isBackdropEnabled());
		startFetch();
	}

	private void startFetch() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (AppUtils.isNetworkAvailable(activity)) {
						String theme = AppState.Session.ColorScheme.getThemeName();
						// The clock image URL has the form themeUrl/templates/<theme>/clock.svg
						// and is stored under theme/<theme>.
						String clockImage = String.format("%s/templates/%s/clock.svg", AppUtils.getSetting("themeUrl", activity), theme);
						String clockDir = String.format("theme/%s", theme);
						imageLoader.downloadImage(clockImage, clockDir);
						// Empty second and third arguments request the first page. The shared
						// field is read only after message 2 is handled.
						firstPageData = ApiClient.getNews(bizId, "", "", activity);
						handler.sendEmptyMessage(2);
					} else {
						// errorMessage is set before the message is sent so the handler shows the
						// text for this particular failure.
						errorMessage = activity.getResources().getString(R.string.menu_label_230);
						handler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					errorMessage = activity.getResources().getString(R.string.comunication_error);
					handler.sendEmptyMessage(0);
				}
			}
		});
		thread.start();
	}

	private void showRecords() {
		// A first entry whose recordID is "error" marks a failed response, and in that case the
		// cursors keep their old values. The list must hold at least one entry.
		if (records != null && !records.get(0).get("recordID").equals("error")) {
			firstRecordId = records.get(0).get("recordID");
			lastRecordId = records.get(records.size() - 1).get("recordID");
		}
		adapter = new NewsAdapter(activity, records, recyclerView, new NewsAdapter.OnNewsClickListener() {
			@Override
			public void onNewsClick(HashMap<String, String> item) {
				try {
					ProfileData parentData = new ProfileData();
					parentData.setOffset(0);
					parentData.setDeviceId(item.get("md_price"));
					parentData.setSortLabel(item.get("md_external_type"));
					// parseInt throws for a non-numeric md_external_id or recordID. The catch
					// below then only prints the trace, and no screen opens.
					parentData.setPageIndex(Integer.parseInt(item.get("md_external_id")));
					parentData.setLevel(Integer.parseInt(item.get("recordID")));
					parentData.setDefaultValue(item.get("md_review_score"));

					Bundle b = new Bundle();
					b.putString("biz_id", bizId);
					b.putString("biz_num_mod", bizNumMod);
					b.putString("modID", "3");
					// After trimming, this removes backslash escapes in the headline, so it\'s
					// becomes it's and \"x\" becomes "x".
					b.putString("biz_mod_mod_name", item.get("headLine").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
					b.putString("ms_level_no", "2");
					b.putString("md_parent", item.get("recordID"));
					b.putString("ms_view_type", item.get("ms_view_type"));
					b.putString("fromMenu", "0");
					b.putSerializable("parentData", parentData);

					((BizActivity) getActivity()).openScreen(b);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new NewsAdapter.OnNewsLongClickListener() {
			@Override
			public void onNewsLongClick(HashMap<String, String> item) {
			}
		}, new NewsAdapter.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// null entry shows the loading row until the next page arrives
				records.add(null);
				adapter.notifyItemInserted(records.size() - 1);

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (AppUtils.isNetworkAvailable(activity)) {
								// Passing lastRecordId asks for the records after the last one
								// shown. The result reaches appendPage through nextPageData and
								// message 3.
								nextPageData = ApiClient.getNews(bizId, "", lastRecordId, activity);
								handler.sendEmptyMessage(3);
							} else {
								errorMessage = activity.getResources().getString(R.string.menu_label_230);
								handler.sendEmptyMessage(0);
							}
						} catch (Exception e) {
							errorMessage = activity.getResources().getString(R.string.comunication_error);
							handler.sendEmptyMessage(0);
						}
					}
				});
				thread.start();
			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);

		((BizActivity) getActivity()).dismissProgress();
	}

	private void appendPage() {
		// This removes the null placeholder that onLoadMore left as the last entry. After removal,
		// records.size() equals its old index: with 11 entries the placeholder sits at 10, and
		// removing it leaves size 10, so position 10 is notified.
		int pos = records.size() - 1;
		records.remove(pos);
		adapter.notifyItemRemoved(records.size());

		if (nextPageData != null) {
			if (!nextPageData.get(0).get("recordID").equals("error")) {
				for (int i = 0; i < nextPageData.size(); i++) {
					records.add(nextPageData.get(i));
				}
			} else {
				// An "error" first entry on a later page appends nothing and sets the adapter's
				// endReached flag.
				adapter.endReached = true;
			}
		}

		if (records != null && records.size() > 0) {
			// The cursor is recomputed after merging, so a failed page leaves it at the previous
			// last record.
			lastRecordId = records.get(records.size() - 1).get("recordID");
		}

		adapter.notifyDataSetChanged();
		// loadingMore is reset only after the page has been merged and the adapter refreshed.
		adapter.loadingMore = false;
	}

	@Override
	public void onPause() {
		// webView and secondWebView are inherited fields and may be null on this screen.
		if (webView != null) {
			webView.onPause();
		}
		if (secondWebView != null) {
			secondWebView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setBackdropTheme(false);
	}

	// what: 0 = error, 1 = show records, 2 = first page loaded, 3 = next page loaded
	private static class UiHandler extends Handler {
		/**
		 * The weak reference keeps a pending message from holding a destroyed fragment in memory.
		 * If the fragment has been collected, the message is dropped.
		 */
		private final WeakReference<NewsFragment> fragmentRef;

		public UiHandler(NewsFragment fragment) {
			fragmentRef = new WeakReference<NewsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			NewsFragment fragment = fragmentRef.get();
			if (fragment != null) {
				if (msg.what == 0) {
					// Code 0 shows the stored errorMessage as a toast. Then, if the fragment is
					// still attached, it closes the progress indicator and leaves the screen.
					AppUtils.showToast(fragment.activity,
							(ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id),
							fragment.errorMessage, "error");

					if (fragment.getActivity() != null) {
						((BizActivity) fragment.getActivity()).dismissProgress();
						((BizActivity) fragment.getActivity()).navigateBack(true);
					}
				}

				if (msg.what == 1) {
					fragment.showRecords();
				}
				if (msg.what == 2) {
					// Code 2 with an "error" first entry means the first page failed or is empty,
					// so the empty label is shown instead of a list. Otherwise the first page
					// becomes records.
					if (fragment.firstPageData.get(0).get("recordID").equals("error")) {
						((BizActivity) fragment.getActivity()).dismissProgress();
						fragment.rootView.findViewById(R.id.nothingHere).setVisibility(View.VISIBLE);
						if (fragment.adapter != null) {
							fragment.adapter.endReached = true;
						}
					} else {
						fragment.records = fragment.firstPageData;
						fragment.showRecords();
					}
				}
				if (msg.what == 3) {
					fragment.appendPage();
				}
				super.handleMessage(msg);
			}
		}
	}
}
