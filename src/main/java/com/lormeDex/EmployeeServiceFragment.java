/*
 * Loads every service through ScheduleApi and lists their titles as a multi-choice list. A service
 * is checked when its id (getPosition) is among the employee's booking types. Save copies each
 * row's checked state into the matching service object through setPlaySound and sends the whole
 * list with the business and employee ids. onResult hides the progress dialog and tells the load
 * and save replies apart by request id.
 */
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
 * The services one employee ("employee_data") gives: checked in a list of all the services and saved
 * with Save.
 */
public class EmployeeServiceFragment extends BaseFragment implements ScheduleApi.Callback {

    /**
     * Request ids onResult compares against.
     */
    static final int LOAD_SERVICES = 10;
    static final int SAVE_SERVICES = 8;

    StoreInfo employee;
    /**
     * Row i of serviceList is services.get(i), since the titles are added in this order.
     */
    ArrayList<WidgetSettings> services = new ArrayList<>();
    ListView serviceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_employee_service_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        employee = (StoreInfo) getArguments().getSerializable("employee_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getArguments().getString("title"));

        serviceList = (ListView) rootView.findViewById(R.id.serviceList);
        serviceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        rootView.findViewById(R.id.btnSaveServices).setOnClickListener(this);

        ((MyApp) getActivity()).showProgressDialog("");
        new ScheduleApi(getActivity(), this).loadServices();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveServices) {
            for (int i = 0; i < services.size(); i++) {
                // The checked state is carried by setPlaySound, so the saved list holds every
                // service with its on or off state, not only the checked ones.
                services.get(i).setPlaySound(serviceList.isItemChecked(i));
            }
            ((MyApp) getActivity()).showProgressDialog("");
            // employee.getCapacity supplies the employee id, as in the other employee screens.
            new ScheduleApi(getActivity(), this).saveEmployeeServices(((MyApp) getActivity()).appSettings.getBizId(), employee.getCapacity(), services);
        }
    }

    @Override
    public void onResult(int requestId, Object response) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            if (requestId == LOAD_SERVICES) {
                // The load reply must be a JSON array; anything else ends in the communication
                // error.
                services = ScheduleApi.parseServices(new JSONArray(response.toString()));
                ArrayList<String> names = new ArrayList<>();
                for (WidgetSettings service : services) {
                    names.add(service.getTitle());
                }
                serviceList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
                // Each service is checked if any booking type has the same id; 10 services and 3
                // given types make 30 comparisons.
                for (int i = 0; i < services.size(); i++) {
                    for (WidgetSettings given : employee.getBookingTypes()) {
                        if (given.getPosition() == services.get(i).getPosition()) {
                            serviceList.setItemChecked(i, true);
                        }
                    }
                }
            }
            if (requestId == SAVE_SERVICES) {
                // Code "1" means saved.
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
