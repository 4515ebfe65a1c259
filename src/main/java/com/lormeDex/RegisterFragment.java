/*
 * Collects the new owner's account details, checks them, and stores them in the inherited fields
 * before going on to CreatorFragment. The login type "1" and the account type "register" mark this
 * path. The Facebook screen uses "0" and "facebook" instead.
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
 * The new app owner's account: name, email, password and phone. Next creates the app.
 */
public class RegisterFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_register_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.btnNext).setOnClickListener(this);
        return rootView;
    }

    /**
     * Reads a field's text with surrounding spaces trimmed, so a field of only spaces counts as
     * empty.
     */
    private String field(int id) {
        return ((EditText) rootView.findViewById(id)).getText().toString().trim();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnNext) {
            // First name, email and password are required. Last name and phone may be left empty.
            if (field(R.id.firstName).isEmpty() || field(R.id.email).isEmpty() || field(R.id.password).isEmpty()) {
                AppUtils.showSnackbar(rootView, getString(R.string.fill_required_fields));
                return;
            }
            // The format check runs only after the required check, so an empty email gets the
            // required-fields message instead.
            if (!AppUtils.isValidEmail(field(R.id.email))) {
                AppUtils.showSnackbar(rootView, getString(R.string.wrong_mail_format));
                return;
            }
            // Each field is read again here, so the stored values are the trimmed ones.
            firstName = field(R.id.firstName);
            lastName = field(R.id.lastName);
            email = field(R.id.email);
            password = field(R.id.password);
            phone = field(R.id.phone);
            loginType = "1";
            accountType = "register";
            ((AdminPreview) getActivity()).showFragment("CreatorFragment", true);
        }
    }
}
