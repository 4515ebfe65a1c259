package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.model.StoreInfo;
import com.app.model.WidgetSettings;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The employees who give one service ("service_data"): checked in a list of all the employees and
 * saved with Save.
 */
public class ServiceEmployeeFragment extends BaseFragment implements ScheduleApi.Callback {

    /**
     * Ids compared in onResult to tell the employee load from the save.
     */
    static final int LOAD_EMPLOYEES = 300;
    static final int SAVE_EMPLOYEES = 13;

    WidgetSettings service;
    ArrayList<StoreInfo> employees = new ArrayList<>();
    ListView employeeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_service_employee_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        service = (WidgetSettings) getArguments().getSerializable("service_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getArguments().getString("title"));

        employeeList = (ListView) rootView.findViewById(R.id.employeeList);
        // Multiple choice: at save time, each row's checked state becomes that employee's enabled
        // flag.
        employeeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        rootView.findViewById(R.id.btnSaveEmployees).setOnClickListener(this);

        ((MyApp) getActivity()).showProgressDialog("");
        new ScheduleApi(getActivity(), this).loadEmployees();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveEmployees) {
            // Row i is employees.get(i), because the adapter is built from that list in the same
            // order.
            for (int i = 0; i < employees.size(); i++) {
                employees.get(i).setEnabled(employeeList.isItemChecked(i));
            }
            ((MyApp) getActivity()).showProgressDialog("");
            // The service is identified to the server by its position value.
            new ScheduleApi(getActivity(), this).saveServiceEmployees(((MyApp) getActivity()).appSettings.getBizId(), service.getPosition(), employees);
        }
    }

    @Override
    public void onResult(int requestId, Object response) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            if (requestId == LOAD_EMPLOYEES) {
                // The employees are replaced wholesale. Names are added in the same order, so row
                // indexes match the list.
                employees = ScheduleApi.parseStaff(new JSONArray(response.toString()));
                ArrayList<String> names = new ArrayList<>();
                for (StoreInfo employee : employees) {
                    names.add(employee.getTitle());
                }
                employeeList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
                for (int i = 0; i < employees.size(); i++) {
                    // A row is checked when any of the employee's booking types has this service's
                    // position. The new adapter starts with every row unchecked.
                    for (WidgetSettings given : employees.get(i).getBookingTypes()) {
                        if (given.getPosition() == service.getPosition()) {
                            employeeList.setItemChecked(i, true);
                        }
                    }
                }
            }
            if (requestId == SAVE_EMPLOYEES) {
                // Only code "1" counts as saved; any other code shows the error.
                if (new JSONObject(response.toString()).getString("code").equals("1")) {
                    ((MyApp) getActivity()).dataChanged = true;
                    AppUtils.showSnackbar(rootView, getString(R.string.forms_saved));
                } else {
                    AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
                }
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
