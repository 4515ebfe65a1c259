package com.lormeDex;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.WidgetSettings;
import com.biz.ScheduleApi;
import com.meldeto.ServiceAdapter;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The business's booking services; each row's menu edits, connects to employees or deletes the
 * service, and the toolbar's add button opens a new one.
 */
public class ServiceFragment extends BaseFragment implements ScheduleApi.Callback {

    /**
     * Compared with the request id in onResult.
     */
    static final int LOAD_SERVICES = 10;

    ArrayList<WidgetSettings> services = new ArrayList<>();
    RecyclerView serviceList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_service_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(true, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_services));
        // addMenuItem can be null. The add action is wired only when the item exists.
        if (((MyApp) getActivity()).addMenuItem != null) {
            ((MyApp) getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getString(R.string.admin_add));
                    // A new, empty WidgetSettings under "service_data" opens the editor to add a
                    // service.
                    bundle.putSerializable("service_data", new WidgetSettings());
                    ((MyApp) getActivity()).openFragment("EditServiceFragment", true, bundle);
                    return true;
                }
            });
        }

        serviceList = (RecyclerView) rootView.findViewById(R.id.serviceList);
        // A RecyclerView shows no rows without a layout manager.
        serviceList.setLayoutManager(new LinearLayoutManager(getContext()));

        ((MyApp) getActivity()).showProgressDialog("");
        new ScheduleApi(getActivity(), this).loadServices();
        return rootView;
    }

    @Override
    public void onResult(int requestId, Object response) {
        if (getActivity() == null) {
            return;
        }
        ((MyApp) getActivity()).hideProgressDialog();
        if (requestId == LOAD_SERVICES) {
            try {
                // If parsing fails, services keeps its previous list (empty at first). The adapter
                // below is still set from it.
                services = ScheduleApi.parseServices(new JSONArray(response.toString()));
            } catch (JSONException e) {
                AppUtils.showSnackbar(rootView, getString(R.string.comunication_error));
            }
            serviceList.setAdapter(new ServiceAdapter(getActivity(), services, R.layout.admin_service_row, new ServiceAdapter.OnServiceActionListener() {
                @Override
                public void onAction(WidgetSettings service, int position, String action) {
                    // A row action only redraws the rows from the same list; no new load is made.
                    serviceList.getAdapter().notifyDataSetChanged();
                }
            }));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
