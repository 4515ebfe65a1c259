/*
 * Shows the current app name from appSettings and, on Save, sends it through the setAppName admin
 * action as a URL-encoded name parameter. A reply accepted by isDone calls onSettingsSaved and
 * shows a saved message. Otherwise a communication error is shown.
 */
package com.lormeDex;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paptap.pt390037.R;

import devTools.AppUtils;

/**
 * The name of the app being edited, saved to the server.
 */
public class EditFragment extends BaseFragment {

    static final int SAVE_NAME = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_edit_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_app_info));
        ((EditText) rootView.findViewById(R.id.appName)).setText(((MyApp) getActivity()).appSettings.getBizName());
        rootView.findViewById(R.id.btnSaveName).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSaveName) {
            String name = textOf(R.id.appName);
            // An empty name is refused before any request is made.
            if (name.isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            // Uri.encode makes the name fit in the query; for example "Cafe & Bar" goes out as
            // Cafe%20%26%20Bar.
            requestAdmin(SAVE_NAME, "setAppName", "&name=" + Uri.encode(name), null);
        }
    }

    @Override
    public void getJSON(int requestCode, String output) {
        super.getJSON(requestCode, output);
        if (getActivity() == null) {
            return;
        }
        // The screen stays open after a save, while the employee and service editors go back.
        if (requestCode == SAVE_NAME && isDone(output)) {
            ((MyApp) getActivity()).onSettingsSaved();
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
