/*
 * Takes the new app's name as the first creation step and keeps it in the inherited company field.
 * The field is filled from company when the view is built, so returning to this screen shows the
 * name entered before. Only a non-empty trimmed name is stored before CategoryFragment opens.
 */
package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paptap.pt390037.R;

import devTools.AppUtils;

/**
 * First step of creating an app: its name. Next goes on to the business category.
 */
public class RegisterNameFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_register_name_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((EditText) rootView.findViewById(R.id.appName)).setText(company);
        rootView.findViewById(R.id.btnNext).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnNext) {
            String name = ((EditText) rootView.findViewById(R.id.appName)).getText().toString().trim();
            // The name is trimmed first, so a name of only spaces is refused like an empty one.
            if (name.isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            company = name;
            ((AdminPreview) getActivity()).showFragment("CategoryFragment", true);
        }
    }
}
