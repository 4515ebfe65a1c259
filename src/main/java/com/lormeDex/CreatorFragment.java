/*
 * Builds a JSON body from the app name, category, account and login types, the owner's sign-in and
 * contact fields held by BaseFragment, and posts it to the createApp admin action as soon as the
 * view is created. getJSON handles the reply. On code "1" it saves the sign-in, the login type and
 * the new bizID as settings, then opens the finish screen with that bizID. Any other outcome shows
 * a communication error and pops the back stack.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the app on the server from what the create-app screens gathered, then shows the finish
 * screen. The owner's sign-in is stored, so the app list opens on his account.
 */
public class CreatorFragment extends BaseFragment {

    /**
     * Passed to HttpRequestTask and checked again in getJSON, where it identifies the create
     * reply.
     */
    static final int CREATE_APP = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_creator_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        JSONObject data = new JSONObject();
        // If a put throws, the keys after it are skipped, but the request below is still sent with
        // whatever the body holds.
        try {
            data.put("app_name", company);
            data.put("category", selectedCategoryId);
            data.put("account_type", accountType);
            data.put("login_type", loginType);
            data.put("email", email);
            data.put("password", password);
            data.put("first_name", firstName);
            data.put("last_name", lastName);
            data.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The base comes from the "paptapUrl" setting, so a base B gives
        // B/api/app_admin.php?action=createApp; the JSON text is the third argument.
        new HttpRequestTask(CREATE_APP, this, getContext()).execute(
                String.format("%s/api/app_admin.php?action=createApp", AppUtils.getSetting("paptapUrl", getContext())), null, data.toString());
        return rootView;
    }

    @Override
    public void getJSON(int requestCode, String output) {
        // A reply can arrive after the fragment has left its activity; the calls below need
        // getActivity and getContext, so it stops here.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(output);
            // Only code "1" counts as success; getString throws when "code" or "bizID" is missing,
            // and that lands in the error path below.
            if (requestCode == CREATE_APP && reply.getString("code").equals("1")) {
                AppUtils.saveSetting("AdminEmail", email, getContext());
                AppUtils.saveSetting("AdminPassword", password, getContext());
                AppUtils.saveSetting("AdminLoginType", loginType, getContext());
                AppUtils.saveSetting("LastCreatedBizId", reply.getString("bizID"), getContext());
                Bundle args = new Bundle();
                args.putString("bizID", reply.getString("bizID"));
                ((AdminPreview) getActivity()).showFragmentWithArgs("FinishFragment", true, args, 0, 0, 0, 0);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for a wrong request code, a code other than "1", or output that is not JSON;
        // popping returns to the previous back-stack entry.
        AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
