/*
 * Shows a product's categories as a switchable list and sends them to the server when the save
 * button is tapped. onCreateView reads the product from the arguments, sets up the host activity's
 * toolbar and save button, and builds the list. saveForm shows a progress dialog and starts the
 * request. onResult hides the dialog, makes the button clickable again, and reports the outcome.
 * The host activity must be MyApp, because every step casts to it; onDetach undoes the toolbar
 * changes.
 */
package com.lormeDex;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.CategoryAdapter;
import com.app.model.MenuItem2;
import com.app.model.ProductItem;
import com.biz.OrderApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductGroupFragment extends BaseFragment implements View.OnClickListener, OrderApi.ResultCallback {

    /**
     * The list taken from productData. The same reference is given to the adapter and later passed
     * to saveProductCategories.
     */
    ArrayList<MenuItem2> categories;
    RecyclerView recyclerView;

    CategoryAdapter adapter = null;
    ProductItem productData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_cust_group_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();

        // The arguments must be non-null and hold a ProductItem under "product_data", or this line
        // throws.
        productData = (ProductItem) bundle.getSerializable("product_data");
        categories = productData.getCategories();

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(bundle.getString("title"));
        setupToolbar();

        ((MyApp) getActivity()).addMenuItem.setVisible(false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);
        LinearLayout saveBtn = (LinearLayout) rootView.findViewById(R.id.btn_save_form);

        saveBtn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
        saveBtn.setOnClickListener(this);
        // Perform the click on touch release when the button has no focus
        saveBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && !view.hasFocus()) {
                    view.performClick();
                }
                // Returning false leaves the touch event unconsumed, so the normal click handling
                // still runs.
                return false;
            }
        });

        setupList();
        return rootView;
    }

    private void setupList() {
        try {
            // An empty category list shows the no_category message in the noSearchResult view;
            // otherwise that view is hidden.
            if (categories.size() == 0) {
                rootView.findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.no_category));
            } else {
                rootView.findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }
        catch (Exception e) {
        }

        // The click and long-click callbacks are empty, so tapping a row triggers no action from
        // this fragment.
        adapter = new CategoryAdapter(getActivity(), categories, R.layout.admin_one_line_switcher, new CategoryAdapter.ItemClickListener() {
            @Override public void onItemClick(MenuItem2 mi) {

            }
        }, new CategoryAdapter.ItemLongClickListener() {
            @Override
            public void onItemLongClick(MenuItem2 mi) {

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // On every scroll event, an offset of 0 means the list sits at its very top and
                // calls onScrolledToTop; any other offset calls onScrolledAway.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();
                } else {
                    onScrolledAway();
                }
            }
        });

        ((MyApp) getActivity()).hideProgressDialog();
    }

    private void saveForm() {
        ((MyApp) getActivity()).showProgressDialog("");

        OrderApi orderApi = new OrderApi(getActivity(), this);
        // Sends the business id from the app settings, the product code and the current category
        // list; the outcome arrives later in onResult.
        orderApi.saveProductCategories(((MyApp) getActivity()).appSettings.getBizId(), productData.getCode(), categories);
    }

    @Override
    public void onDetach() {
        // Restores the toolbar and shows the add menu item again, reversing the changes made in
        // onCreateView.
        super.onDetach();

        ((MyApp) getActivity()).restoreToolbar();
        ((MyApp) getActivity()).addMenuItem.setVisible(true);
    }

    //OnClick listener
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save_form) {
            // Disabling the button blocks a second save while the request is pending. Only
            // statuses 0 and 5 in onResult make it clickable again.
            v.setClickable(false);

            saveRequested = true;
            saveForm();
        }
        super.onClick(v);
    }
    @Override
    public void onResult(int status, Object data) {
        // The response can arrive after the fragment has left its activity; returning early avoids
        // casting a null activity.
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        // For status 0, data is treated as the error message string and shown in a toast.
        if (status == 0) { // error
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), (String) data, "error", false);
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
        }
        // Status 5 marks the app data as changed and parses data as JSON. The snackbar appears
        // only when "code" equals "1"; a parse failure is just printed.
        if (status == 5) {
            ((MyApp) getActivity()).dataChanged = true;
            rootView.findViewById(R.id.btn_save_form).setClickable(true);

            try {
                JSONObject json = new JSONObject(data.toString());

                if (json.getString("code").equals("1")) {
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, Color.BLUE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
