/*
 * Loads the employees through ScheduleApi and lists their names, marking hidden ones, with an
 * empty-state view when there are none. A tap opens EmployeeServiceFragment for that employee. A
 * long tap opens a dialog whose four items lead to editing, working hours, a show/hide toggle or
 * deletion. The add menu item opens EditEmployeeFragment with no arguments. Toggle and delete
 * replies with code "1" reload the list, so employees and the adapter are only ever replaced
 * together.
 */
package com.lormeDex;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.app.model.StoreInfo;
import com.biz.ScheduleApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The business's employees: a tap opens the services the employee gives, a long tap edits, sets the
 * working hours of, hides, shows or deletes the employee; the add button opens a new one.
 */
public class EmployeesFragment extends BaseFragment implements ScheduleApi.Callback {

    /**
     * Request ids onResult compares against; status and delete replies share one path there.
     */
    static final int LOAD_EMPLOYEES = 300;
    static final int DELETE_EMPLOYEE = 7;
    static final int EMPLOYEE_STATUS = 9;

    /**
     * Replaced on each load; position i is row i because the names are added in the same order.
     */
    ArrayList<StoreInfo> employees = new ArrayList<>();
    ListView employeeList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_employees_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(true, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_employees));
        // When MyApp has no add menu item, no add action is set up.
        if (((MyApp) getActivity()).addMenuItem != null) {
            ((MyApp) getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ((MyApp) getActivity()).openFragment("EditEmployeeFragment", true);
                    return true;
                }
            });
        }

        employeeList = (ListView) rootView.findViewById(R.id.employeeList);
        employeeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The title is passed separately; EmployeeServiceFragment reads it for its
                // toolbar.
                bundle.putString("title", employees.get(position).getTitle());
                bundle.putSerializable("employee_data", employees.get(position));
                ((MyApp) getActivity()).openFragment("EmployeeServiceFragment", true, bundle);
            }
        });
        employeeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showActions(employees.get(position));
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });

        loadEmployees();
        return rootView;
    }

    private void loadEmployees() {
        ((MyApp) getActivity()).showProgressDialog("");
        new ScheduleApi(getActivity(), this).loadEmployees();
    }

    /**
     * The index of the tapped item picks the action, so the order of the array must match the
     * which checks below.
     */
    private void showActions(final StoreInfo employee) {
        String[] actions = {getString(R.string.admin_edit), getString(R.string.admin_working_hours),
                getString(employee.isAllDay() ? R.string.admin_hide : R.string.admin_show), getString(R.string.admin_delete)};
        new AlertDialog.Builder(getActivity()).setTitle(employee.getTitle()).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("employee_data", employee);
                ScheduleApi api = new ScheduleApi(getActivity(), EmployeesFragment.this);
                // 0 edits, 1 opens working hours, 2 toggles, and any other index deletes.
                if (which == 0) {
                    ((MyApp) getActivity()).openFragment("EditEmployeeFragment", true, bundle);
                } else if (which == 1) {
                    ((MyApp) getActivity()).openFragment("WorkingHoursFragment", true, bundle);
                } else if (which == 2) {
                    ((MyApp) getActivity()).showProgressDialog("");
                    // Sends "0" to hide a shown employee and "1" to show a hidden one.
                    api.setEmployeeStatus(employee.getCapacity(), employee.isAllDay() ? "0" : "1");
                } else {
                    ((MyApp) getActivity()).showProgressDialog("");
                    // Deletes by the employee id held in getCapacity.
                    api.deleteEmployee(employee.getCapacity());
                }
            }
        }).show();
    }

    @Override
    public void onResult(int requestId, Object response) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            if (requestId == LOAD_EMPLOYEES) {
                employees = ScheduleApi.parseStaff(new JSONArray(response.toString()));
                ArrayList<String> names = new ArrayList<>();
                for (StoreInfo employee : employees) {
                    // Hidden employees get the hidden label in brackets, so a hidden "Name" is
                    // listed as "Name (hidden)".
                    names.add(employee.isAllDay() ? employee.getTitle() : String.format("%s (%s)", employee.getTitle(), getString(R.string.admin_hidden)));
                }
                employeeList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
                // The empty-state view shows only when the load returned no employees.
                rootView.findViewById(R.id.noEmployees).setVisibility(employees.isEmpty() ? View.VISIBLE : View.GONE);
            }
            if (requestId == DELETE_EMPLOYEE || requestId == EMPLOYEE_STATUS) {
                if (new JSONObject(response.toString()).getString("code").equals("1")) {
                    // A successful change reloads the whole list, which also refreshes the hidden
                    // labels.
                    loadEmployees();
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
        // restoreToolbar undoes the configureToolbar call made in onCreateView.
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
