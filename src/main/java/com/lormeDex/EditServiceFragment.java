/*
 * Fills name, description and duration boxes from the service passed as "service_data". On Save it
 * posts them through the saveService admin action, with the service's getPosition value as
 * "bmt_id". A reply accepted by isDone sets dataChanged and goes back; any other reply shows a
 * communication error.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.model.WidgetSettings;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A booking service's ("service_data") name, description and duration, saved to the server.
 */
public class EditServiceFragment extends BaseFragment {

    static final int SAVE_SERVICE = 1;

    WidgetSettings service;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_edit_service_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // A service must be passed in; unlike the employee editor there is no case for a missing
        // one.
        service = (WidgetSettings) getArguments().getSerializable("service_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getArguments().getString("title"));

        ((EditText) rootView.findViewById(R.id.serviceName)).setText(service.getTitle());
        ((EditText) rootView.findViewById(R.id.serviceDescription)).setText(service.getGreeting());
        ((EditText) rootView.findViewById(R.id.serviceDuration)).setText(service.getWorkingHours());
        rootView.findViewById(R.id.btnSaveService).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveService) {
            // Only the name is required.
            if (textOf(R.id.serviceName).isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("bmt_id", service.getPosition());
                data.put("bmt_name", textOf(R.id.serviceName));
                data.put("bmt_desc", textOf(R.id.serviceDescription));
                // The duration goes out as the typed text, with no number check.
                data.put("bmt_duration", textOf(R.id.serviceDuration));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            requestAdmin(SAVE_SERVICE, "saveService", "", data.toString());
        }
    }

    @Override
    public void getJSON(int requestCode, String output) {
        super.getJSON(requestCode, output);
        if (getActivity() == null) {
            return;
        }
        // Going back returns to the screen that opened this one, with dataChanged already set.
        if (requestCode == SAVE_SERVICE && isDone(output)) {
            ((MyApp) getActivity()).dataChanged = true;
            getActivity().onBackPressed();
        } else {
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
