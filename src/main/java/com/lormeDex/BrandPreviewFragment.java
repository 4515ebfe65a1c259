/*
 * Opens the brand editing form in the admin area. onCreateView shows the admin menu and toolbar,
 * then loadForm builds the brand form with setBrand as its save action, and onDetach undoes the
 * toolbar and menu changes.
 */
package com.lormeDex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.global.ScrollViewListener;
import com.paptap.pt390037.R;

import ui.objects.ScrollViewExt;

public class BrandPreviewFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener {
    static int requestId = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.admin_preview_form_fragment, container, false);
        super.onCreateView(inflater, container, bundle);

        ((MyApp) getActivity()).showAdminMenu();
        ((MyApp) getActivity()).configureToolbar(false,true);
        ((MyApp) getActivity()).setTitle(getResources().getString(R.string.edit_brand));

        setupToolbar();
        ScrollViewExt scrollViewExt = (ScrollViewExt) rootView.findViewById(R.id.mainScroll);
        scrollViewExt.setScrollViewListener(this);
        // The form is built after the toolbar and scroll listener are set up.
        loadForm("brand", "setBrand", true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((MyApp) getActivity()).restoreToolbar();
        ((MyApp) getActivity()).hideAdminMenu();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldX, oldY));
        if (y == 0) {
            onScrolledToTop();
        } else {
            onScrolledAway();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ((BaseActivity) getActivity()).navigationEnabled = false;
    }
}
