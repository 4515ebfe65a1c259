package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

/**
 * The account settings: billing, and logging out of the admin app (the app list logs out on the
 * result 80).
 */
public class SettingsFragment extends BaseFragment {

    /**
     * The activity result the app list reads as a request to log out; both sides must use the same
     * value.
     */
    static final int RESULT_LOGOUT = 80;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_settings_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getString(R.string.admin_settings));
        rootView.findViewById(R.id.btnBilling).setOnClickListener(this);
        rootView.findViewById(R.id.btnLogout).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBilling) {
            ((MyApp) getActivity()).openFragment("BillingFragment", true);
        }
        if (view.getId() == R.id.btnLogout) {
            // The result is set before finish so that it is delivered with it; no data intent is
            // attached.
            getActivity().setResult(RESULT_LOGOUT, null);
            getActivity().finish();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
    }
}
