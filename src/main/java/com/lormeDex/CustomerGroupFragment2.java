/*
 * Shows the customers tied to one date entry and saves the list back. onCreateView reads the
 * FormField from "date_data", sets up the toolbar and requests that entry's customers by its key.
 * Code 3 in onResult sends the JSON array to showCustomers, which parses it into customers and
 * binds a CustomerAdapter. The save button's onClick asks for confirmation when the adapter
 * reports selected items, then calls submitCustomers, which sends customers with the entry's key
 * and name. Code 4 confirms the save and hands customers to the fragment tagged "ClassFragment";
 * code 0 shows the error and makes the button clickable again.
 */
package com.lormeDex;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.CustomerAdapter;
import com.biz.CustomerApi;
import com.app.model.FormField;
import com.app.model.Merchant;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import devTools.AppUtils;

public class CustomerGroupFragment2 extends BaseFragment implements View.OnClickListener,
        CustomerApi.Callback{

    RecyclerView customerList;
    ArrayList<Merchant> customers;
    FormField dateData;
    CustomerAdapter customerAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.admin_cust_group_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle =  this.getArguments();
        // Must be present, since its key is used at once for the request and again when saving.
        dateData = (FormField) bundle.getSerializable("date_data");

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(bundle.getString("title"));
        setupToolbar();
        ((MyApp) getActivity()).addMenuItem.setVisible(false);
        ((MyApp) getActivity()).dataChanged = false;

        customerList = (RecyclerView)rootView.findViewById(R.id.listBtnList);

        ((MyApp) getActivity()).showProgressDialog("");
        CustomerApi customerApi = new CustomerApi(this);
        customerApi.getDateCustomers(((MyApp) getActivity()).appSettings.getAccountId(), dateData.getKey());

        LinearLayout submitBtn = (LinearLayout)rootView.findViewById(R.id.btn_save_form);
        submitBtn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
        submitBtn.setOnClickListener(this);
        // On a finger lift, the view is clicked here only if it lacks focus. Returning false
        // leaves the event to the view's own handling as well.
        submitBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (!view.hasFocus()) {
                        view.performClick();
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    private void showCustomers(JSONArray customerArray) {
        // A null array keeps the earlier customers list.
        if(customerArray!=null){
            customers = CustomerApi.parseCustomers(customerArray);
        }

        // The empty-state view is looked up in the activity, not in rootView. Any exception in
        // this block is swallowed, so the adapter below is still set up.
        try {
            if(customers.size()==0){
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView)getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.no_customers));
            }else{
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }catch (Exception ex){
        }

        // Item taps and long taps do nothing here; onClick asks this adapter through
        // hasSelectedItems whether anything is selected.
        customerAdapter = new CustomerAdapter(getActivity(), customers, R.layout.admin_cust_group_element,"customers",new CustomerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Merchant customer) {
            }
        }, new CustomerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Merchant customer) {
            }
        });
        customerList.setLayoutManager(new LinearLayoutManager(getContext()));
        customerList.setAdapter(customerAdapter);
        customerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int scrolledDistance = recyclerView.computeVerticalScrollOffset();
                if(scrolledDistance==0){
                    onScrolledToTop();
                }else{
                    onScrolledAway();
                }

            }
        });
        ((MyApp) getActivity()).hideProgressDialog();
    }

    private void submitCustomers(){
        ((MyApp)getActivity()).showProgressDialog("");
        CustomerApi customerApi = new CustomerApi(this);
        // The whole customers list is sent along with the date key and name; the reply is handled
        // in onResult.
        customerApi.saveDateCustomers(((MyApp)getActivity()).appSettings.getAccountId(), dateData.getKey(), customers, dateData.getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((DealsAdapter) getActivity().getSupportFragmentManager().findFragmentByTag("ClassFragment")).refresh();
    }

    @Override
    public void onClick(final View view) {
        if(view.getId()==R.id.btn_save_form){
            // Nothing can be saved before the customers have loaded.
            if(customers==null){
                return;
            }
            // With items selected, the save waits for the dialog's confirm button; cancel sends
            // nothing and leaves the button clickable.
            if(customerAdapter.hasSelectedItems()){
                new AlertDialog.Builder(getActivity())
                        .setMessage(getActivity().getResources().getString(R.string.remove_participents_notice))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.menu_label_351, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The button stays unclickable until onResult makes it clickable
                                // again on code 0 or 4.
                                view.setClickable(false);
                                hasChanges = true;
                                submitCustomers();
                            }})
                        .setNegativeButton(android.R.string.cancel, null).show();
                return;
            }else {
                view.setClickable(false);
                hasChanges = true;
                submitCustomers();
            }
        }


        // The base handler runs for every click except the confirmation path, which returns early.
        super.onClick(view);
    }

    @Override
    public void onResult(int requestCode, Object response) {
        ((MyApp)getActivity()).hideProgressDialog();
        // Error replies carry a message string; making the button clickable again allows a retry.
        if(requestCode==0){
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), (String)response, "error", false);
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
        }

        if(requestCode==3){
            try {
                // The reply must be a JSON array. A parse failure is only logged, so the dialog
                // closes and no list is bound.
                showCustomers(new JSONArray(response.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Marks data as changed, makes the button clickable again and passes the saved customers
        // list to the "ClassFragment" fragment.
        if(requestCode==4){
            ((MyApp)getActivity()).dataChanged = true;
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
            AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, Color.BLUE);
            ((DealsAdapter) getActivity().getSupportFragmentManager().findFragmentByTag("ClassFragment")).setItems(customers);
        }
    }
}
