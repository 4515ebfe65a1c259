/*
 * Lists the products of one category for an admin and saves that list back. onCreateView reads the
 * category and title from the arguments, wires the save button and asks OrderApi to load the
 * category's products by its position. OrderApi answers through onResult: code 11 fills the list,
 * 12 reports a save and 0 a failure. A save sends the bizId from appSettings, the category
 * position and the current products, and the save button stays unclickable until a reply of 0 or
 * 12 arrives.
 */
package com.lormeDex;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paptap.pt390037.R;

import com.meldeto.AppListAdapter;
import com.app.model.MenuItem2;
import com.app.model.ProductItem;
import com.biz.OrderApi;
import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerGroupFragment extends BaseFragment implements View.OnClickListener, OrderApi.ResultCallback{

    RecyclerView recyclerView;

    /**
     * Filled by loadProducts and passed to saveProducts; null until the first load reply.
     */
    ArrayList<ProductItem> products;
    AppListAdapter productAdapter=null;
    MenuItem2 category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.admin_cust_group_fragment, container,false);
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        // The arguments must hold a serialized "category_data" entry; its position is used below
        // to load and save products.
        category = (MenuItem2) bundle.getSerializable("category_data");

        ( (MyApp)getActivity()).configureToolbar(false,true);
        ( (MyApp)getActivity()).setTitle(bundle.getString("title"));
        setupToolbar();
        MenuItem addItem=((MyApp)getActivity()).addMenuItem;
        // The add item is hidden here and shown again in onDetach.
        addItem.setVisible(false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        LinearLayout saveButton = (LinearLayout) rootView.findViewById(R.id.btn_save_form);
        saveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
        saveButton.setOnClickListener(this);

        // On a finger lift over a button that does not hold focus, performClick is called
        // directly; returning false lets normal touch handling continue as well.
        saveButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent recentData) {
                if (recentData.getAction() == MotionEvent.ACTION_UP && !view.hasFocus()) {
                    view.performClick();
                }
                return false;
            }
        });

        ((MyApp) getActivity()).showProgressDialog("");
        OrderApi api = new OrderApi(getActivity(), this);
        // The category position is what identifies the category in both the load and the save
        // requests.
        api.loadCategoryProducts(category.getPosition());

        return rootView;
    }

    private void loadProducts(JSONArray data) {


        // With null the current products are reused; otherwise the array replaces them.
        if (data != null) {
            products = OrderApi.parseProducts(data);
        }

        //build the adapter
        productAdapter=new AppListAdapter(getActivity(), products, R.layout.admin_cat_prod_element, new AppListAdapter.OnAppClickListener() {
            @Override
            public void onItemClick(ProductItem product) {

            }
        },
                new AppListAdapter.OnAppLongClickListener() {
                    @Override
                    public void onItemLongClick(ProductItem product) {



                    }
                });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(productAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();
                } else {
                    onScrolledAway();
                }
            }
        });

        // Runs after the adapter is attached, so the message matches the new list.
        updateEmptyState();
        ((MyApp) getActivity()).hideProgressDialog();

    }

    /**
     * Shows the progress dialog and sends the current products list; the reply arrives in onResult
     * as code 0 or 12.
     */
    private void saveProducts() {
        ((MyApp) getActivity()).showProgressDialog("");

        OrderApi api = new OrderApi(getActivity(), this);
        api.saveCategoryProducts(((MyApp) getActivity()).appSettings.getBizId(), category.getPosition(), products);
    }


    /**
     * Shows the no-products message for an empty list and hides it otherwise; any exception,
     * including products being null, is caught.
     */
    private void updateEmptyState() {
        try {
            if(products.size()==0){
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.no_products));
            }else{
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }catch (Exception e){}
    }


    @Override
    public void onDetach() {
        // Restores the toolbar and shows the add item again, reversing onCreateView.
        super.onDetach();

        ( (MyApp)getActivity()).restoreToolbar();
        ( (MyApp)getActivity()).addMenuItem.setVisible(true);
    }
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_save_form) {
            // The button stays unclickable until onResult receives code 0 or 12. saveRequested is
            // a base-class field set before the request is sent.
            v.setClickable(false);
            saveRequested = true;
            saveProducts();
        }

        super.onClick(v);
    }

    @Override
    public void onResult(int resultCode, Object data) {
        // A reply that arrives after the fragment has left its activity is dropped.
        if(getActivity()==null){
            return;
        }
        ((MyApp)getActivity()).hideProgressDialog();

        // request failed
        if(resultCode==0){
            // For code 0, data must be a String and is shown as the error text; the save button
            // becomes clickable again.
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), (String)data,"error", false);
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
        }

        // products saved
        if (resultCode == 12) {

            ((MyApp)getActivity()).dataChanged = true;
            // dataChanged is set for every reply with code 12, including one whose "code" entry is
            // not "1".
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
            try {
                JSONObject response = new JSONObject(data.toString());
                if(response.getString("code").equals("1")){
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, Color.BLUE);
                }else{


                    // A non-"1" code's message is looked up as a string resource name, and the raw
                    // message is shown when none matches.
                    int stringRes = getActivity().getResources().getIdentifier(
                            response.getString("message"),
                            "string",
                            getActivity().getPackageName()
                    );

                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                            stringRes != 0 ? getResources().getString(stringRes) : response.getString("message"),"error", false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // products loaded
        if (resultCode == 11) {
            try {
                // The reply text must parse as a JSON array; a parse failure is only logged.
                loadProducts(new JSONArray(data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
