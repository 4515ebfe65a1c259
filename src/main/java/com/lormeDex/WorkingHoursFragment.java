package com.lormeDex;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.model.ConfigSnapshot;
import com.app.model.StoreInfo;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An employee's ("employee_data") working hours: one row a day, whether the employee works that day
 * and from when to when.
 */
public class WorkingHoursFragment extends BaseFragment {

    static final int SAVE_HOURS = 1;

    StoreInfo employee;
    ArrayList<ConfigSnapshot> days;
    LinearLayout daysWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_working_hours_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        employee = (StoreInfo) getArguments().getSerializable("employee_data");
        // Missing day hours become an empty list. Then no rows are shown and Save sends an empty
        // array.
        days = employee.getDayHours() != null ? employee.getDayHours() : new ArrayList<ConfigSnapshot>();
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(employee.getTitle());

        daysWrapper = (LinearLayout) rootView.findViewById(R.id.daysWrapper);
        // One row per day, in list order. Save reads child i as days.get(i), so daysWrapper must
        // hold only these rows.
        for (ConfigSnapshot day : days) {
            // The checkbox shows getPort and is checked when getDatabase is "1". The start and end
            // fields show getUsername and getPassword.
            View row = inflater.inflate(R.layout.admin_working_hours_row, daysWrapper, false);
            ((CheckBox) row.findViewById(R.id.dayActive)).setText(day.getPort());
            ((CheckBox) row.findViewById(R.id.dayActive)).setChecked(day.getDatabase().equals("1"));
            ((EditText) row.findViewById(R.id.dayStart)).setText(day.getUsername());
            ((EditText) row.findViewById(R.id.dayEnd)).setText(day.getPassword());
            daysWrapper.addView(row);
        }
        rootView.findViewById(R.id.btnSaveHours).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveHours) {
            JSONArray hours = new JSONArray();
            try {
                for (int i = 0; i < days.size(); i++) {
                    View row = daysWrapper.getChildAt(i);
                    JSONObject day = new JSONObject();
                    // Each entry sends getHost as day_no, "1" or "0" for active, and the hours as
                    // typed.
                    day.put("day_no", days.get(i).getHost());
                    day.put("day_is_active", ((CheckBox) row.findViewById(R.id.dayActive)).isChecked() ? "1" : "0");
                    day.put("day_start_hour", ((EditText) row.findViewById(R.id.dayStart)).getText().toString());
                    day.put("day_end_hour", ((EditText) row.findViewById(R.id.dayEnd)).getText().toString());
                    hours.put(day);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The employee goes in the query by getCapacity. The day array is URI-encoded into the
            // "data" body.
            requestAdmin(SAVE_HOURS, "saveWorkingHours", "&employeeid=" + employee.getCapacity(), "data=" + Uri.encode(hours.toString()));
        }
    }

    @Override
    public void getJSON(int requestCode, String output) {
        super.getJSON(requestCode, output);
        if (getActivity() == null) {
            return;
        }
        // Any other reply, including a save without the done flag, shows the error.
        if (requestCode == SAVE_HOURS && isDone(output)) {
            ((MyApp) getActivity()).dataChanged = true;
            AppUtils.showSnackbar(rootView, getString(R.string.forms_saved));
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
