/*
 * Shows one customer's contact fields and loads, through CustomerApi, the groups with a flag for
 * those the customer is in. Save copies each row's checked state onto the matching group object
 * and sends the whole list. The two other buttons open the actions and loyalty screens with the
 * same customer as argument. onResult dispatches on request id: details fill the multi-choice
 * list, a group save sets dataChanged and shows a saved message, and id 0 shows the response text.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.model.ApiResponse;
import com.app.model.CustomerList;
import com.app.model.Merchant;
import com.biz.CustomerApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

/**
 * One customer ("customer_data"): contact details, the groups the customer belongs to (checked and
 * saved here), and the way to the customer's rewards and loyalty cards.
 */
public class CustomerDetailFragment extends BaseFragment implements CustomerApi.Callback {

    /**
     * Request ids onResult matches; id 0 is handled there too, with the response shown as a
     * message.
     */
    static final int DETAILS_REQUEST = 20;
    static final int GROUPS_REQUEST = 21;

    Merchant customer;
    /**
     * Row i of groupList is groups.get(i), since the names are added in this order; the save loop
     * in onClick relies on that.
     */
    ArrayList<CustomerList> groups = new ArrayList<>();
    ListView groupList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_customer_detail_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        customer = (Merchant) getArguments().getSerializable("customer_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(customer.getPhone());

        ((TextView) rootView.findViewById(R.id.customerEmail)).setText(customer.getFax());
        ((TextView) rootView.findViewById(R.id.customerPhone)).setText(customer.getWebsite());
        groupList = (ListView) rootView.findViewById(R.id.groupList);
        groupList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        rootView.findViewById(R.id.btnSaveGroups).setOnClickListener(this);
        rootView.findViewById(R.id.btnCustomerActions).setOnClickListener(this);
        rootView.findViewById(R.id.btnCustomerLoyalty).setOnClickListener(this);

        ((MyApp) getActivity()).showProgressDialog("");
        new CustomerApi(this).getCustomerDetails(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Built on every click but used only by the two navigation buttons.
        Bundle bundle = new Bundle();
        bundle.putSerializable("customer_data", customer);
        if (view.getId() == R.id.btnSaveGroups) {
            // Writes the checked state into the group objects themselves, so the list passed to
            // setCustomerGroups carries every group with its on or off state. Before the details
            // arrive, groups is empty and an empty list is sent.
            for (int i = 0; i < groups.size(); i++) {
                groups.get(i).setConnected(groupList.isItemChecked(i));
            }
            ((MyApp) getActivity()).showProgressDialog("");
            new CustomerApi(this).setCustomerGroups(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode(), groups);
        }
        if (view.getId() == R.id.btnCustomerActions) {
            ((MyApp) getActivity()).openFragment("CustomerActionsFragment", true, bundle);
        }
        if (view.getId() == R.id.btnCustomerLoyalty) {
            ((MyApp) getActivity()).openFragment("CustomerLoyaltyFragment", true, bundle);
        }
    }

    @Override
    public void onResult(int requestId, Object response) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        if (requestId == DETAILS_REQUEST) {
            // Groups come from the response's getShops list; each one's isConnected gives its
            // first checked state.
            groups = ((ApiResponse) response).getShops();
            ArrayList<String> names = new ArrayList<>();
            for (CustomerList group : groups) {
                names.add(group.getName());
            }
            groupList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
            // The checks are applied after setAdapter so that they refer to the new adapter's
            // rows.
            for (int i = 0; i < groups.size(); i++) {
                groupList.setItemChecked(i, groups.get(i).isConnected());
            }
        }
        if (requestId == GROUPS_REQUEST) {
            ((MyApp) getActivity()).dataChanged = true;
            AppUtils.showSnackbar(rootView, getString(R.string.forms_saved));
        }
        // A reply with id 0 carries text that is shown as it is.
        if (requestId == 0) {
            AppUtils.showSnackbar(rootView, response.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
