/*
 * Shows the customers of one group and saves the list back. onCreateView reads the CustomerList
 * from "group_data", sets up the toolbar and requests that group's customers by id. Code 1 in
 * onResult sends the JSON array to showGroupCustomers, which parses it and binds a
 * CustomerAdapter. The save button leads to submitGroup, which sends the whole customers list for
 * the group. Code 2 raises dataChanged and shows a saved notice, and code 0 shows the error. Each
 * press makes the button unclickable; it becomes clickable again on error, on success, or when
 * nothing has loaded yet.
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

import com.meldeto.CustomerAdapter;
import com.biz.CustomerApi;
import com.app.model.CustomerList;
import com.app.model.Merchant;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import devTools.AppUtils;

public class GroupCustomersFragment extends BaseFragment implements View.OnClickListener,
        CustomerApi.Callback{

    RecyclerView customerList;
    ArrayList<Merchant> customers;
    CustomerList groupData;
    CustomerAdapter customerAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.admin_cust_group_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle =  this.getArguments();
        groupData = (CustomerList) bundle.getSerializable("group_data");

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(bundle.getString("title"));
        setupToolbar();
        ((MyApp) getActivity()).addMenuItem.setVisible(false);
        ((MyApp) getActivity()).dataChanged = false;
        customerList = (RecyclerView)rootView.findViewById(R.id.listBtnList);

        CustomerApi customerApi = new CustomerApi(this);
        // The group id selects which customers come back; the reply is parsed in onResult.
        customerApi.getGroupCustomers(((MyApp) getActivity()).appSettings.getAccountId(), groupData.getId());

        LinearLayout submitBtn = (LinearLayout)rootView.findViewById(R.id.btn_save_form);
        submitBtn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
        submitBtn.setOnClickListener(this);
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

    private void showGroupCustomers(JSONArray customerArray) {
        // A null array keeps the earlier customers list.
        if(customerArray!=null){
            customers = CustomerApi.parseCustomers(customerArray);
        }

        // Item taps and long taps do nothing in this screen.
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

    private void submitGroup(){
        // Before the first load there is nothing to send, so the button that onClick just disabled
        // is made clickable again.
        if(customers==null){
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
            return;
        }
        ((MyApp)getActivity()).showProgressDialog("");
        CustomerApi customerApi = new CustomerApi(this);
        // The whole list is sent for the group id; the reply is handled in onResult.
        customerApi.saveGroupCustomers(((MyApp)getActivity()).appSettings.getAccountId(), groupData.getId(), customers);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp)getActivity()).restoreToolbar();
        ((MyApp)getActivity()).addMenuItem.setVisible(true);
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btn_save_form){
            // Disabled first to block repeat saves until onResult or submitGroup makes it
            // clickable again.
            view.setClickable(false);
            hasChanges = true;
            submitGroup();
        }

        super.onClick(view);
    }

    @Override
    public void onResult(int requestCode, Object response) {
        // A reply after detach is dropped, because each branch below uses the activity.
        if(getActivity()==null){
            return;
        }
        ((MyApp)getActivity()).hideProgressDialog();
        if(requestCode==0){
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), (String)response, "error", false);
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
        }

        if(requestCode==1){
            try {
                // The reply must be a JSON array. On a parse failure no list is bound and the
                // error is only logged.
                showGroupCustomers(new JSONArray(response.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Marks data as changed so other screens can tell that a save happened, and lets the
        // button be pressed again.
        if(requestCode==2){
            ((MyApp)getActivity()).dataChanged = true;
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
            AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved), R.color.white, Color.BLUE);
        }
    }
}
