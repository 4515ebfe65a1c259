package com.lormeDex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

/**
 * The app is created: Open goes to the owner's app list, which opens the new app.
 */
public class FinishFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_finish_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.btnOpenApp).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnOpenApp) {
            AdminPreview adminPreview = (AdminPreview) getActivity();
            // createMode chooses the route: the new app's "bizID" goes back in the activity
            // result, or else loginAdmin() runs here.
            if (adminPreview.createMode) {
                // opened from the app list: it logs in again and opens the new app
                Intent data = new Intent();
                // "bizID" must be in this screen's arguments, or an empty extra is returned.
                data.putExtra("bizID", getArguments().getString("bizID"));
                adminPreview.setResult(BaseActivity.resultAppCreated, data);
                adminPreview.finish();
            } else {
                adminPreview.loginAdmin();
            }
        }
    }
}
