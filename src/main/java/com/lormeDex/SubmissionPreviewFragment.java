/*
 * Shows the submission form. onCreateView inflates the layout, sets the toolbar and title, listens
 * to the scroll view, then calls the base class's setupForm followed by loadFormData with
 * "storeListing" and "setStoreListing". Scroll position changes report top or away to the base
 * class. onDetach leaves admin mode before detaching.
 */
package com.lormeDex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

import com.global.ScrollViewListener;
import ui.objects.ScrollViewExt;

public class SubmissionPreviewFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener {

    static int REQUEST_STORE_LISTING = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_preview_submission_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getResources().getString(R.string.submission_form));
        setupToolbar();
        ((ScrollViewExt) rootView.findViewById(R.id.mainScroll)).setScrollViewListener(this);
        // The form is set up before its data is requested.
        setupForm();
        loadFormData("storeListing", "setStoreListing");
        return rootView;
    }

    @Override
    public void onDetach() {
        ((MyApp)getActivity()).exitAdminMode();
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        view.getId();
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollViewExt, int x, int y, int oldX, int oldY) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldX, oldY));
        // A y of 0 means the view is back at its top.
        if (y == 0) {
            onScrolledToTop();
        } else {
            onScrolledAway();
        }
    }
}
