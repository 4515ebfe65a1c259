/*
 * Shows the product categories for a shop module in a two-column grid and opens a category's
 * module when one is tapped. onCreateView fetches only when online and nothing is loaded yet.
 * startFetch runs the request on a background thread and reports through a weak-referenced
 * handler: message 1 renders the list through showCategories, and message 0 shows errorMessage and
 * navigates back. A fetch without an error status is replaced by the session's cached items for
 * the same module, level and parent. onResume adds the sticky category header and shows the right
 * drawer; onPause clears crumbs, hides the drawer and closes search.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.DealRecyclerAdapter;
import com.app.model.AppState;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShopCategoriesFragment extends BaseFragment {

    private final CategoriesHandler handler = new CategoriesHandler(this);
    /**
     * Static, so every instance shares one value; onCreateView stores it and onResume reads it to
     * inflate the header.
     */
    private static LayoutInflater inflater;
    /**
     * Empty on a new instance; kept when only the view is recreated, so showCategories can run
     * without a new fetch.
     */
    ArrayList<ProfileData> shopCategories = new ArrayList<ProfileData>();
    String modName = "";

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
        // When offline, the fragment dismisses progress and navigates back without setting up
        // search or fetching.
        if (AppUtils.isNetworkAvailable(activity)) {
            setupSearch();
            if (shopCategories.size() == 0) {
                startFetch();
            } else {
                showCategories();
            }
        } else {
            ((BizActivity) getActivity()).dismissProgress();
            ((BizActivity) getActivity()).navigateBack(true);
        }
        return rootView;
    }

    DealRecyclerAdapter categoriesAdapter;

    private void startFetch() {
        Thread fetchThread = new Thread() {
            @SuppressLint("FloatMath")
            public void run() {
                try {
                    String searchQ = "";
                    // While searching, modName serves as the search text.
                    if (isInSearch) {
                        searchQ = modName;
                    }
                    // This runs off the main thread, yet it assigns shopCategories, which
                    // showCategories later reads on the main thread.
                    shopCategories = ApiClient.fetchProducts(bizId, modId, levelNo, parentId, "1", "1", searchQ, activity);
                    if (shopCategories != null) {
                        if (shopCategories.size() > 0) {
                            // The fetch result is used only to detect an error. If its first
                            // entry's status is not error, the list is swapped for the cached
                            // items keyed by modId, levelNo and parentId; an error result, an
                            // empty list or null is kept as it is.
                            if (!shopCategories.get(0).getStatus().equals("error")) {
                                shopCategories = AppState.Session.getCachedItems(modId, levelNo, parentId);
                            }
                        }
                    }
                    // Message 1 is sent on both the success and error-status paths, and
                    // showCategories tells them apart.
                    handler.sendEmptyMessage(1);
                } catch (Exception ex) {
                    // The activity's resources still work once the fragment is detached.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    // Any exception thrown while fetching sends message 0 instead.
                    handler.sendEmptyMessage(0);
                }
            }
        };
        fetchThread.start();
    }

    private static class CategoriesHandler extends Handler {
        private final WeakReference<ShopCategoriesFragment> fragmentRef;

        public CategoriesHandler(ShopCategoriesFragment fragment) {
            fragmentRef = new WeakReference<ShopCategoriesFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ShopCategoriesFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // The toast uses the activity saved in onCreate, while dismissing progress and
                // navigating back are skipped once getActivity returns null.
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    if (fragment.getActivity() != null) {
                        ((BizActivity) fragment.getActivity()).dismissProgress();
                        ((BizActivity) fragment.getActivity()).navigateBack(true);
                    }
                }
                if (msg.what == 1) {
                    fragment.showCategories();
                }
                super.handleMessage(msg);
            }
        }
    }

    private void refreshStickyHeader() {
        LinearLayout menuHead = headerView.findViewById(R.id.subMenu);
        menuHead.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getBackgroundColor(), "CC"));
        TextView categoriesLabel = headerView.findViewById(R.id.categoriesLabel);
        categoriesLabel.setText(getResources().getString(R.string.menu_label_141));
        categoriesLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    }

    private void showCategories() {
        TextView textView = rootView.findViewById(R.id.nothing_here);
        RecyclerView listView = rootView.findViewById(R.id.gridview);
        textView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        if (shopCategories != null) {
            if (shopCategories.size() > 0) {
                // A first entry with error status shows the menu_label_267 text in place of the
                // grid. A null or empty list leaves the text hidden and sets no adapter.
                if (shopCategories.get(0).getStatus().equals("error")) {
                    textView.setText(getResources().getString(R.string.menu_label_267));
                    textView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                    textView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    categoriesAdapter = new DealRecyclerAdapter(getActivity(), shopCategories, R.layout.layout_mobile_shop_products, new DealRecyclerAdapter.OnDealClickListener() {
                        @Override
                        public void onDealClick(ProfileData item) {
                            // Tapping a category moves the fragment's navigation state to it: its
                            // phone value becomes modName, its level becomes parentId and its x2
                            // becomes levelNo, and then handleModuleClick is called with 9.
                            modName = item.getPhone();
                            parentId = String.format("%s", item.getLevel());
                            levelNo = String.valueOf(item.getX2());
                            viewType = item.getBanner();
                            AppState.Session.setSelectedItem(item);
                            handleModuleClick("9");
                        }
                    }, new DealRecyclerAdapter.OnDealLongClickListener() {
                        @Override
                        public void onDealLongClick(ProfileData item) {
                        }
                    });
                    listView.setLayoutManager(new GridLayoutManager(getContext(), 2));
                    listView.setAdapter(categoriesAdapter);
                }
            }
        }
        ((BizActivity) getActivity()).dismissProgress();
    }


    @Override
    public void onPause() {
        clearCrumbs();
        // The right drawer is hidden only when drawerOpen is set, while search is closed on every
        // pause.
        if (drawerOpen){
            hideRightDrawer();
        }
        closeSearch();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new header is inflated on each resume and added to crumbs, the counterpart of
        // clearCrumbs in onPause.
        headerView = inflater.inflate(R.layout.layout_stiky_category, null);
        crumbs.addView(headerView);
        refreshStickyHeader();
        showRightDrawer();
    }
}
