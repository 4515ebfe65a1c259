/*
 * Loads the customer's loyalty cards when the view is created and lists their headers as a
 * single-choice list. Picking one, typing the customer's code and tapping Redeem sends a redeem
 * request for that card. Both requests go through CustomerApi with this fragment as callback, and
 * onResult tells the replies apart by request id after hiding the progress dialog. A successful
 * redeem sets MyApp's dataChanged flag.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.app.model.ApiResponse;
import com.app.model.LoyaltyCard;
import com.app.model.Merchant;
import com.biz.CustomerApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems one of a customer's ("customer_data") rewards with the code the customer shows.
 */
public class CustomerActionsFragment extends BaseFragment implements CustomerApi.Callback {

    /**
     * Request ids onResult compares against; DETAILS_REQUEST has the same value as in
     * CustomerDetailFragment.
     */
    static final int DETAILS_REQUEST = 20;
    static final int REDEEM_REQUEST = 22;

    /**
     * The customer passed in as "customer_data"; its code identifies the customer in both requests
     * and its phone becomes the title.
     */
    Merchant customer;
    /**
     * Replaced whole by the details reply; position i is row i of rewardList because the headers
     * are added in the same order.
     */
    ArrayList<LoyaltyCard> rewards = new ArrayList<>();
    /**
     * Stays null until a row is tapped, and while null the redeem is refused.
     */
    LoyaltyCard selectedReward;
    ListView rewardList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_customer_actions_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        customer = (Merchant) getArguments().getSerializable("customer_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(customer.getPhone());

        rewardList = (ListView) rootView.findViewById(R.id.rewardList);
        rewardList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        rewardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Before the details arrive the list has no adapter and no rows, so this only runs
                // once rewards is filled.
                selectedReward = rewards.get(position);
            }
        });
        rootView.findViewById(R.id.btnRedeem).setOnClickListener(this);

        ((MyApp) getActivity()).showProgressDialog("");
        new CustomerApi(this).getCustomerDetails(((MyApp) getActivity()).appSettings.getBizId(), customer.getCode());
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnRedeem) {
            String code = ((EditText) rootView.findViewById(R.id.redeemCode)).getText().toString();
            // Both a chosen reward and a non-empty code are required; otherwise nothing is sent
            // and no progress dialog opens.
            if (selectedReward == null || code.isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            ((MyApp) getActivity()).showProgressDialog("");
            // Sends the business id, the chosen card's id, the typed code and the customer's code.
            new CustomerApi(this).redeemReward(((MyApp) getActivity()).appSettings.getBizId(), selectedReward.getCardId(), code, customer.getCode());
        }
    }

    @Override
    public void onResult(int requestId, Object response) {
        // A late reply after detaching touches nothing, not even the progress dialog.
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        if (requestId == DETAILS_REQUEST) {
            // The details reply comes as an ApiResponse object, while the redeem reply is read
            // below through its toString as JSON text.
            rewards = ((ApiResponse) response).getCards();
            ArrayList<String> headers = new ArrayList<>();
            for (LoyaltyCard reward : rewards) {
                headers.add(reward.getHeader());
            }
            rewardList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, headers));
        }
        if (requestId == REDEEM_REQUEST) {
            try {
                // Code "1" means redeemed; any other code is shown as a wrong code, and text that
                // is not JSON as a communication error.
                if (new JSONObject(response.toString()).getString("code").equals("1")) {
                    ((MyApp) getActivity()).dataChanged = true;
                    AppUtils.showSnackbar(rootView, getString(R.string.admin_redeemed));
                } else {
                    AppUtils.showSnackbar(rootView, getString(R.string.admin_wrong_code));
                }
            } catch (JSONException e) {
                AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
            }
        }
    }

    @Override
    public void onDetach() {
        // restoreToolbar undoes the configureToolbar call made in onCreateView.
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
