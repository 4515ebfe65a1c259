package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

import devTools.AppUtils;

/**
 * After the category: how the owner of the new app signs up, with an email and password or with
 * Facebook. An admin who is signed in already creates the app on his own account.
 */
public class SelectorFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_selector_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.btnWithEmail).setOnClickListener(this);
        rootView.findViewById(R.id.btnWithFacebook).setOnClickListener(this);

        // A non-empty saved AdminPassword is taken as a signed-in admin. That admin's saved email,
        // password and login type are used, and the sign-up choice is skipped.
        if (!AppUtils.getSetting("AdminPassword", getContext()).isEmpty()) {
            email = AppUtils.getSetting("AdminEmail", getContext());
            password = AppUtils.getSetting("AdminPassword", getContext());
            loginType = AppUtils.getSetting("AdminLoginType", getContext());
            // RegisterFragment sets "register" instead, for a new owner.
            accountType = "login";
            // after this screen's own transaction is done
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    ((AdminPreview) getActivity()).showFragment("CreatorFragment", true);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The email path leads to RegisterFragment and the Facebook path to FacebookFragment.
        if (view.getId() == R.id.btnWithEmail) {
            ((AdminPreview) getActivity()).showFragment("RegisterFragment", true);
        }
        if (view.getId() == R.id.btnWithFacebook) {
            ((AdminPreview) getActivity()).showFragment("FacebookFragment", true);
        }
    }
}
