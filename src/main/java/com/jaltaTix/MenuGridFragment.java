/*
 * Shows the session's modules in a grid and opens the one that is tapped. onCreateView switches
 * the backdrop theme off, then either backs out when checkConnectivity returns 0, or reads the
 * arguments and builds the grid straight away from AppState.Session on the calling thread, with no
 * background fetch. MenuHandler maps message 0 to an error toast with back navigation, 1 to an
 * adapter refresh and 3 to a rebuild of the grid.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import com.meldeto.MenuGridAdapter;
import com.app.model.AppState;
import com.app.model.Module;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;

public class MenuGridFragment extends BaseFragment {

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * constructs the fragment.
     */
    private final MenuHandler handler = new MenuHandler(this);
    MenuGridAdapter adapter;
    /**
     * Holds the list returned by AppState.Session.getModules(). The adapter gets the same
     * reference, and click positions index into it, so the grid and the lookup share one order.
     */
    ArrayList<Module> items;
    ViewGroup container;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);


        rootView = inflater.inflate(R.layout.frame_menugrid, container, false);
        this.container = container;
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(this.activity);

        setBackdropTheme(false);

        int response = checkConnectivity();
        // A connectivity result of 0 navigates back before the arguments are read or any view is
        // built.
        if (response == 0) {
            ((BizActivity) getActivity()).navigateBack(true);
        } else {
            readArguments();
            setupViews();
        }
        return rootView;
    }

    /**
     * Holds the fragment through a WeakReference, so pending messages neither keep it alive nor
     * run after it is collected.
     */
    private static class MenuHandler extends Handler {

        private final WeakReference<MenuGridFragment> fragmentRef;

        public MenuHandler(MenuGridFragment fragment) {
            this.fragmentRef = new WeakReference<MenuGridFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MenuGridFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BizActivity) fragment.getActivity()).navigateBack(true);
                }
                if (msg.what == 1) {
                    fragment.adapter.notifyDataSetChanged();
                }
                if (msg.what == 3) {
                    fragment.populateViews();
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Sets the header text, then builds the grid at once on the same thread.
     */
    private void setupViews() {
        setHeaderText(AppState.Session.getHeaderText());
        populateViews();

    }

    private void populateViews() {

        loadBizImage();
        // Each call creates a new adapter over the current session modules and sets it on the
        // grid, replacing the previous one.
        GridView gridview = (GridView) rootView.findViewById(R.id.appsList);
        items = AppState.Session.getModules();
        adapter = new MenuGridAdapter(activity, items);
        gridview.setAdapter(adapter);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                Module module = items.get(position);

                // Key "7" is refused with a snackbar while the session has real customers. Key
                // "35" opens with a parameter map that holds the row id as text, so row 12 gives
                // externalId "12". Every other key passes the Module itself.
                if (module.getKey().equals("7") && AppState.Session.hasRealCustomers()) {

                    AppUtils.showSnackbar(getActivity().findViewById(R.id.container_main), getResources().getString(R.string.real_customers), R.color.white, Color.BLUE);

                } else {
                    if (module.getKey().equals("35")) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("externalId", module.getRowId() + "");
                        openModule(module.getKey() + "", false, params);
                    } else {
                        openModule(module.getKey(), false, module);
                    }
                }

            }

        });

        ((BizActivity) getActivity()).dismissProgress();

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
