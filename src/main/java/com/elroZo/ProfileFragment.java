/*
 * Fills the three fields from the stored usr_name, usr_email and usr_mobile_num settings. On Save
 * it sends them to the market API as an updateMarketUser request tagged 22. When getJSON receives
 * type 22, the reply is parsed as JSON and handed to the host's saveUserData before the activity
 * finishes. With no network, only the no-internet state is shown and nothing is sent.
 */
package com.elroZo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the market user's name, email and phone; the saved user is stored and the account screen
 * told (result 11) to show it.
 */
public class ProfileFragment extends AppLoadingFragment implements View.OnClickListener {
    EditText nameField, emailField, phoneField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_profile_frame, container, false);
        nameField = (EditText) loadingView.findViewById(R.id.profileName);
        emailField = (EditText) loadingView.findViewById(R.id.profileEmail);
        phoneField = (EditText) loadingView.findViewById(R.id.profilePhone);
        nameField.setText(AppUtils.getSetting("usr_name", getContext()));
        emailField.setText(AppUtils.getSetting("usr_email", getContext()));
        phoneField.setText(AppUtils.getSetting("usr_mobile_num", getContext()));
        loadingView.findViewById(R.id.profileSave).setOnClickListener(this);
        return loadingView;
    }

    @Override
    public void onClick(View v) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            try {
                ((MarketBaseActivity) getActivity()).showLoading();
                // Each value is trimmed and URL-encoded as UTF-8, so a name like "Ann Lee" is sent
                // as Ann+Lee and a character such as & cannot split the query string.
                String endpoint = String.format("%s/api/app_market.php?action=%s&name=%s&email=%s&phone=%s",
                        AppUtils.getSetting("paptapUrl", getActivity()), "updateMarketUser",
                        URLEncoder.encode(nameField.getText().toString().trim(), "utf-8"),
                        URLEncoder.encode(emailField.getText().toString().trim(), "utf-8"),
                        URLEncoder.encode(phoneField.getText().toString().trim(), "utf-8"));
                // The tag 22 is the request type that getJSON matches below.
                new HttpRequestTask(22, this, getActivity()).execute(endpoint, null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            showNoInternet(false);
        }
    }

    @Override
    public void getJSON(int type, String rawData) {
        super.getJSON(type, rawData);
        // Only the reply of this fragment's own request type is handled. The result code is set
        // before finish, so the calling screen sees 11.
        if (type == 22) {
            try {
                ((MarketBaseActivity) getActivity()).saveUserData(new JSONObject(rawData));
                getActivity().setResult(11);
                getActivity().finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
