/*
 * Shows the admin contact-info form. It sets the host toolbar and admin mode, hooks the scroll
 * view so the base class's onScrolledToTop and onScrolledAway track the scroll position, and has
 * the base class's loadForm build the form with the "contactInfo" and "setContactDetails" keys.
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

public class ContactInfoFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener{

    static int level=3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.admin_preview_form_fragment, container,false);
        super.onCreateView(inflater, container, savedInstanceState);

        ( (MyApp)getActivity()).configureToolbar(false,true);
        ( (MyApp)getActivity()).setTitle(getResources().getString(R.string.contact_info));
        ( (MyApp)getActivity()).enterAdminMode();
        setupToolbar();

        ( (ScrollViewExt) rootView.findViewById(R.id.mainScroll) ).setScrollViewListener( this);
        // Called after the scroll listener is set, so scroll events from the new form are already
        // reported.
        loadForm("contactInfo", "setContactDetails",true);
        return rootView;
    }

    @Override
    public void onDetach() {
        // Reverts the toolbar and admin mode set in onCreateView.
        super.onDetach();

        ( (MyApp)getActivity()).restoreToolbar();
        ( (MyApp)getActivity()).exitAdminMode();

    }
    @Override
    public void onClick(View v) {


        super.onClick(v);
    }

    @Override
    public void onScrollChanged( ScrollViewExt scrollView, int x, int y, int oldX, int oldY )
    {
        Log.i( "Scroll view: ", String.format("%s, %s, %s, %s",x,y, oldX, oldY));
        // y is the vertical scroll offset; only 0, the top edge showing, counts as the top, and
        // every other value calls onScrolledAway.
        if( y == 0)
        {
           onScrolledToTop();
        } else
        {
           onScrolledAway();

        }
    }
}
