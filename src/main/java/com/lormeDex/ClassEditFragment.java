/*
 * Edits the dates of one class. The Form passed as "class_data" gives the title and parent id,
 * loadClass asks ScheduleApi for the class, and onResult replaces classInfo with the parsed reply
 * and shows its fields as the date list. Adding a date sends the typed date and time through
 * ScheduleApi.addClassDate and, on success, reloads the class. The date adapter reports actions
 * through onDateResult, which remembers that date so setItems can later store its active
 * participants. A deletion or a successful addition sets MyApp.dataChanged.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.model.Form;
import com.app.model.FormField;
import com.app.model.Merchant;
import com.biz.ScheduleApi;
import com.meldeto.ClassDateAdapter;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class ("class_data"): its dates, each with its participants, and a new date added with a date
 * and a time.
 */
public class ClassEditFragment extends BaseFragment implements ScheduleApi.Callback, DealsAdapter {

    /**
     * onResult tells the two replies apart by these codes; a reply with any other code only closes
     * the progress dialog.
     */
    static final int LOAD_CLASS = 616;
    static final int ADD_DATE = 17;

    Form classInfo;
    ArrayList<FormField> dates = new ArrayList<>();
    FormField selectedDate;
    RecyclerView dateList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_class_edit_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // The argument must be present, because its title and parent id are used before any reply
        // arrives.
        classInfo = (Form) getArguments().getSerializable("class_data");
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(classInfo.getTitle());

        dateList = (RecyclerView) rootView.findViewById(R.id.dateList);
        dateList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Clicks on btnAddDate come to this fragment's onClick, which replaces the base's
        // save-button handling.
        rootView.findViewById(R.id.btnAddDate).setOnClickListener(this);

        loadClass();
        return rootView;
    }

    private void loadClass() {
        ((MyApp) getActivity()).showProgressDialog("");
        new ScheduleApi(getActivity(), this).loadClass(classInfo.getParentId(), ((MyApp) getActivity()).appSettings.getBizId());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAddDate) {
            String date = ((EditText) rootView.findViewById(R.id.newDate)).getText().toString();
            String time = ((EditText) rootView.findViewById(R.id.newTime)).getText().toString();
            // Only empty text is refused; the text is sent as typed, without trimming or a format
            // check.
            if (date.isEmpty() || time.isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            ((MyApp) getActivity()).showProgressDialog("");
            // The parent id and start time come from classInfo, which after the first load is the
            // parsed server reply, not the passed argument.
            new ScheduleApi(getActivity(), this).addClassDate(date, time, classInfo.getParentId(), classInfo.getStartTime(), "0", true);
        }
    }

    @Override
    public void onResult(int requestId, Object response) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        try {
            JSONObject reply = new JSONObject(response.toString());
            if (requestId == LOAD_CLASS) {
                classInfo = ScheduleApi.parseClass(reply, null, null);
                // A class with no fields shows an empty list and the noDates label instead of
                // failing.
                dates = classInfo.getFields() != null ? classInfo.getFields() : new ArrayList<FormField>();
                showDates();
            }
            if (requestId == ADD_DATE) {
                if (reply.getString("code").equals("1")) {
                    ((MyApp) getActivity()).dataChanged = true;
                    // Reloading rebuilds the list, so the new date appears as the server stores
                    // it.
                    loadClass();
                } else {
                    AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
                }
            }
        } catch (JSONException e) {
            AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
        }
    }

    private void showDates() {
        dateList.setAdapter(new ClassDateAdapter(getActivity(), dates, R.layout.admin_class_date_row, new ClassDateAdapter.OnDateActionListener() {
            @Override
            public void onDateResult(FormField date, int position, String task) {
                // Every reported action, not only a deletion, makes this the date that setItems
                // will update.
                selectedDate = date;
                if (task.equals("deleted")) {
                    ((MyApp) getActivity()).dataChanged = true;
                }
            }
        }));
        rootView.findViewById(R.id.noDates).setVisibility(dates.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The participants screen of a date closed.
     */
    @Override
    public void refresh() {
        // Before the first reply there is no adapter to refresh.
        if (dateList.getAdapter() != null) {
            dateList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The participants of the selected date were saved: the date shows the ones taking part.
     */
    @Override
    public void setItems(ArrayList<Merchant> customers) {
        ArrayList<Merchant> participants = new ArrayList<>();
        for (Merchant customer : customers) {
            // Only active customers are kept: of three customers with two active, the date gets
            // those two as its options.
            if (customer.isActive()) {
                participants.add(customer);
            }
        }
        // If no date has been reported yet, the list is dropped.
        if (selectedDate != null) {
            selectedDate.setOptions(participants);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
