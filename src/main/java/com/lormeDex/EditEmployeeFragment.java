/*
 * Fills four text boxes from the employee passed as "employee_data", or from a new StoreInfo with
 * id "0" when there are no arguments or the key is absent. On Save it posts the boxes as a
 * saveEmployee admin request, with a non-empty name as the only requirement. getJSON treats a
 * reply accepted by isDone as success: it sets dataChanged and goes back. Any other reply shows a
 * communication error.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.model.StoreInfo;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An employee's ("employee_data"; none for a new one) name, email, job and phone, saved to the
 * server.
 */
public class EditEmployeeFragment extends BaseFragment {

    static final int SAVE_EMPLOYEE = 1;

    /**
     * Never null after onCreateView; its getCapacity value is sent as the id "be_id".
     */
    StoreInfo employee;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_edit_employee_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        employee = getArguments() != null ? (StoreInfo) getArguments().getSerializable("employee_data") : null;
        if (employee == null) {
            employee = new StoreInfo();
            // For an employee without data, "0" is what goes out as be_id.
            employee.setCapacity("0");
        }
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(employee.getTitle());

        ((EditText) rootView.findViewById(R.id.employeeName)).setText(employee.getTitle());
        ((EditText) rootView.findViewById(R.id.employeeEmail)).setText(employee.getCity());
        ((EditText) rootView.findViewById(R.id.employeeJob)).setText(employee.getPostcode());
        ((EditText) rootView.findViewById(R.id.employeePhone)).setText(employee.getCountry());
        rootView.findViewById(R.id.btnSaveEmployee).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveEmployee) {
            // Only the name is checked; email, job and phone may be sent empty.
            if (textOf(R.id.employeeName).isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("be_id", employee.getCapacity());
                data.put("be_name", textOf(R.id.employeeName));
                data.put("be_mail", textOf(R.id.employeeEmail));
                data.put("be_job", textOf(R.id.employeeJob));
                data.put("be_phone", textOf(R.id.employeePhone));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Passes the action name, no extra query text and the JSON body.
            requestAdmin(SAVE_EMPLOYEE, "saveEmployee", "", data.toString());
        }
    }

    @Override
    public void getJSON(int requestCode, String output) {
        // The base handling runs first, before the detached check.
        super.getJSON(requestCode, output);
        if (getActivity() == null) {
            return;
        }
        // Any other request code, or a reply isDone rejects, shows the error instead.
        if (requestCode == SAVE_EMPLOYEE && isDone(output)) {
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
