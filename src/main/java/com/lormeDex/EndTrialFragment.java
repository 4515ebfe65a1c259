package com.lormeDex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

/**
 * Shown instead of the admin sections when the app's trial is over: the only way on is a plan.
 */
public class EndTrialFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_end_trial_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, false);
        rootView.findViewById(R.id.btnChoosePlan).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The plans screen goes on the back stack, so back returns here.
        if (view.getId() == R.id.btnChoosePlan) {
            ((MyApp) getActivity()).openFragment("PlansFragment", true);
        }
    }
}
