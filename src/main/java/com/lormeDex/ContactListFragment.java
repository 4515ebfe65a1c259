/*
 * Lists the account's customers, either as a members list or as a chat contact list, depending on
 * the "module" argument. onCreate reads the module name. onCreateView asks for the call-phone
 * permission and sets the title by module. It then either requests customers from CustomerApi or,
 * if customers is already filled, redraws from memory. A 602 reply in onResult goes to
 * showCustomerList, which stores the raw rows on a background thread, parses them into customers
 * and binds a CustomerAdapter whose item taps open the customer or chat screen. Code 0 shows an
 * error message.
 */
package com.lormeDex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeto.CustomerAdapter;
import com.biz.CustomerApi;
import com.app.model.Merchant;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.ComparatorChain;

public class ContactListFragment extends BaseFragment implements View.OnClickListener,
        CustomerApi.Callback{

    RecyclerView customerList;
    String moduleName;
    ArrayList<Merchant> customers;
    ArrayList<HashMap<String,Object>> rows = new ArrayList<>();
    CustomerAdapter adapter = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        // moduleName is later compared without a null check, so the arguments need a "module"
        // string; any value other than "customers" gets the chat title.
        moduleName = bundle.getString("module");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_preview_list_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        // The permission request is asynchronous; the list loads below whatever the user answers.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
        }

        ((MyApp) getActivity()).configureToolbar(false, true);

        if(moduleName.equals("customers")){
            ((MyApp) getActivity()).setTitle(getResources().getString(R.string.members));
        }else{
            ((MyApp) getActivity()).setTitle(getResources().getString(R.string.chat));
        }

        ((MyApp) getActivity()).restoreToolbar();
        setupToolbar();

        customerList = (RecyclerView)rootView.findViewById(R.id.listBtnList);
        // customers lives on the fragment instance, so when the view is rebuilt for the same
        // instance the list is redrawn with no network call.
        if(customers==null) {
            ((MyApp)getActivity()).showProgressDialog("");
            CustomerApi customerApi2 = new CustomerApi(this);
            // The progress dialog shown above stays up until onResult or showCustomerList hides
            // it.
            customerApi2.getCustomers(((MyApp)getActivity()).appSettings.getAccountId(), 0, 1);
        }else{
            showCustomerList(null);
        }

        return rootView;
    }

    private void showCustomerList(final JSONObject customerObj) {
        if(customerObj!=null){
            // Store the received customers in the background
            new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONArray rowsArray = customerObj.getJSONArray("rows");
                        CustomerApi.saveCustomersToDb(rowsArray.getJSONObject(0).getJSONArray("customer_data"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();

            try {
                JSONArray rowsArray = customerObj.getJSONArray("rows");
                // Only the first entry of "rows" is read. If parsing fails, customers keeps its
                // old value, or becomes an empty list when it had none.
                customers = CustomerApi.parseCustomers(rowsArray.getJSONObject(0).getJSONArray("customer_data"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (customers == null) customers = new ArrayList<>();
        }

        // Chat lists are sorted by title, then by name when titles tie; the members list keeps
        // server order. The sort works in place, so later redraws from memory keep this order.
        if(moduleName.equals("chat"))
            Collections.sort(customers, new ComparatorChain(Merchant.sortByTitle, Merchant.sortByName));

        // A new adapter is built on each call. A tap puts the Merchant under "customer_data" and
        // opens the screen that moduleName selects.
        adapter = new CustomerAdapter(getActivity(), customers, R.layout.chat_selector, moduleName,new CustomerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Merchant member) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("customer_data", member);
                if(moduleName.equals("customers")) {
                    ((MyApp) getActivity()).openFragment("CustomerFragment", true, bundle);
                }else{
                    ((MyApp) getActivity()).openFragment("ChatFragment", true, bundle);
                }
            }
        }, new CustomerAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Merchant member) {
            }
        });
        customerList.setLayoutManager(new LinearLayoutManager(getContext()));
        customerList.setAdapter(adapter);
        customerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The list's total vertical offset is used rather than dy, so the top state stays
                // right after any mix of scrolls in either direction.
                int scrolledDistance = recyclerView.computeVerticalScrollOffset();
                if(scrolledDistance==0){
                    onScrolledToTop();
                }else{
                    onScrolledAway();
                }

            }
        });
        ((MyApp)getActivity()).hideProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp)getActivity()).restoreToolbar();
        ((MyApp)getActivity()).restoreToolbar();
    }

    @Override
    public void onResult(int requestCode, Object response) {
        // Replies that arrive after the fragment has left its activity are dropped, because the
        // branches below use the activity.
        if(getActivity()!=null) {
            ((MyApp) getActivity()).hideProgressDialog();
            if (requestCode == 0) {
                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), (String) response, "error", false);
            }

            if (requestCode == 602) {
                String res = (String) response;
                // An empty reply or the literal "0" means there are no customers; only other text
                // is parsed.
                if (!AppUtils.isNullOrEmpty(res) && !res.equals("0")) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(res);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A reply that isn't valid JSON reaches here as null and is reported like an
                    // empty reply.
                    if (jsonObject != null) {
                        showCustomerList(jsonObject);
                    } else {
                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.no_customers));
                    }
                } else {
                    ((MyApp) getActivity()).hideProgressDialog();
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.no_customers));
                }
            }
        }
    }
}
