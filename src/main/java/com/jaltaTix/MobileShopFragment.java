/*
 * Shows the module's products in a two-column grid. When a network is available,
 * ApiClient.fetchProducts runs on a new background thread. Its result replaces products, and
 * showProducts is then posted to the UI thread, where it builds the grid and hides the progress
 * indicator. On any exception the indicator is hidden and a communication-error toast appears;
 * without a network only a toast appears. Tapping a product turns it into a cart item, stores it
 * and calls loadCart.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.ProfileData;
import com.biz.OrderApi;
import com.meldeto.DealRecyclerAdapter;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;

import java.util.ArrayList;

/**
 * The mobile shop: the module's products in a grid; tapping one puts it into the cart
 * (tbl_cart) and updates the cart badge.
 */
public class MobileShopFragment extends BaseFragment {

    ArrayList<ProfileData> products = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.mobile_shop_fragment, container, false);
        activity = (Activity) rootView.getContext();
        readArguments();
        setHeaderText(modName);

        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity) activity).showProgress("");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fetch runs off the main thread. Its result replaces the list object
                        // instead of adding to it, so earlier contents are dropped.
                        products = ApiClient.fetchProducts(bizId, modId, levelNo, parentId, "1", "1", "", activity);
                        // Views may be touched only on the UI thread, so the grid is built there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProducts();
                            }
                        });
                    } catch (Exception e) {
                        // Any exception from the fetch ends here, so the progress indicator is
                        // always hidden before the toast.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BizActivity) activity).dismissProgress();
                                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.comunication_error), "error");
                            }
                        });
                    }
                }
            }).start();
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
        return rootView;
    }

    private void showProducts() {
        RecyclerView grid = (RecyclerView) rootView.findViewById(R.id.productGrid);
        // The GridLayoutManager's span count of 2 lays the products out two per row.
        grid.setLayoutManager(new GridLayoutManager(getContext(), 2));
        grid.setAdapter(new DealRecyclerAdapter(activity, products, R.layout.layout_mobile_shop_products, new DealRecyclerAdapter.OnDealClickListener() {
            @Override
            public void onDealClick(ProfileData item) {
                // The price text comes from getDeviceId. Null or empty gives 0, and "12.50" gives
                // 12.5f.
                float price = AppUtils.isNullOrEmpty(item.getDeviceId()) ? 0 : Float.parseFloat(item.getDeviceId());
                OrderApi.insertCartItem(OrderApi.createCartItemFromProduct(item, "", price));
                // Runs after each insert so the cart badge reflects the new item.
                loadCart();
            }
        }, new DealRecyclerAdapter.OnDealLongClickListener() {
            @Override
            public void onDealLongClick(ProfileData item) {
            }
        }));
        ((BizActivity) activity).dismissProgress();
    }
}
