/*
 * Lists the plans the app can move to and sends a plan change on a tap. Both requests go through
 * requestAdmin with a request code. Their replies come back to getJSON, which branches on that
 * code. The loaded plans are kept in plans in row order, so a tapped position selects its plan. A
 * change the server accepts goes through MyApp.onSettingsSaved, so the app list reloads.
 */
package com.lormeDex;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.model.AccountInfo;
import com.biz.BizStatusChecker;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plans the app can move to; a tap asks the server to move the app to the plan, and the
 * server's billing decides.
 */
public class PlansFragment extends BaseFragment {

    static final int LOAD_PLANS = 1;
    static final int CHANGE_PLAN = 2;

    ArrayList<AccountInfo> plans = new ArrayList<>();
    ListView planList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_plans_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_plans));

        planList = (ListView) rootView.findViewById(R.id.planList);
        planList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The plan is sent by its getAddress value, URL-encoded. For example, "Gold Plus"
                // becomes "&plan=Gold%20Plus".
                requestAdmin(CHANGE_PLAN, "changePlan", "&plan=" + Uri.encode(plans.get(position).getAddress()), null);
            }
        });

        // Plans arrive in the reply to the getSettings request, under its "plans" array.
        requestAdmin(LOAD_PLANS, "getSettings", "", null);
        return rootView;
    }

    @Override
    public void getJSON(int requestCode, String output) {
        super.getJSON(requestCode, output);
        // The base class handles the reply first. The rest needs an attached activity and is
        // skipped without one.
        if (getActivity() == null) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(output);
            if (requestCode == LOAD_PLANS) {
                plans = BizStatusChecker.parsePlans(reply.getJSONArray("plans"), true);
                ArrayList<String> rows = new ArrayList<>();
                for (AccountInfo plan : plans) {
                    // Row text is the getAddress value, two spaces, the getCity value, then " /
                    // Year" if isSubscribed is true or " / Month" if not. For example, "Pro" and
                    // "9.99" give "Pro  9.99 / Year".
                    rows.add(String.format("%s  %s%s", plan.getAddress(), plan.getCity(), plan.isSubscribed() ? " / Year" : " / Month"));
                }
                planList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
            }
            if (requestCode == CHANGE_PLAN) {
                // Any reply that isDone rejects is reported as an unpaid plan. No other reason is
                // given.
                if (isDone(output)) {
                    ((MyApp) getActivity()).onSettingsSaved();
                    AppUtils.showSnackbar(rootView, getString(R.string.forms_saved));
                } else {
                    AppUtils.showSnackbar(rootView, getString(R.string.admin_plan_not_paid));
                }
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON, or a load reply without a "plans" array, shows the
            // communication error.
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
