/*
 * Shows the business address form in the admin area, putting the host activity's toolbar into
 * admin mode while attached and restoring it on detach. On creation it inflates the layout, runs
 * the inherited setup, prepares the form, listens for scrolling, asks for location permission if
 * missing, then loads the "address" form. Server replies come back through getJSON, where a
 * successful address reply starts a business status check.
 */
package com.lormeDex;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt390037.R;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;

import com.biz.BizStatusChecker;
import com.global.ScrollViewListener;

public class AddressFormFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener {

    static int permissionRequest = 3;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        // The inflated view goes into the inherited rootView field before the base call, and is
        // what this method returns.
        rootView = inflater.inflate( R.layout.admin_preview_form_fragment, container, false );
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state is handed over through a static field of BizStatusChecker, so the last
        // fragment created overwrites it.
        BizStatusChecker.savedState = savedInstanceState;

        ((MyApp)getActivity()).configureToolbar( false, true );
        ((MyApp)getActivity()).setTitle( getResources().getString( R.string.business_address_line ) );
        ((MyApp)getActivity()).enterAdminMode();

        setupForm();

        ScrollViewExt scroll = rootView.findViewById( R.id.mainScroll );
        scroll.setScrollViewListener( this );

        // Missing either fine or coarse permission asks for both together; the reply is not
        // handled in this class.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions( new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, MyApp.locationPermissionRequest);
        }

        loadForm( "address", "setAddress", true );

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((MyApp)getActivity()).exitAdminMode();
        ((MyApp)getActivity()).restoreToolbar();
    }

    @Override
    public void onClick( View v ) {
        super.onClick( v );
    }

    /**
     * Each scroll event is logged, then a top offset of exactly 0 counts as the top: y=0 calls
     * onScrolledToTop, y=120 calls onScrolledAway.
     */
    @Override
    public void onScrollChanged( ScrollViewExt l, int x, int y, int oldx, int oldy) {
        Log.i(
            "Scroll view: ",
            String.format(
                "%s, %s, %s, %s",
                x,
                y,
                oldx,
                oldy
            )
        );

        if( y == 0 )
            onScrolledToTop();
        else
            onScrolledAway();
    }

    /**
     * The base class sees the reply first, then it is parsed here; bad JSON or a missing
     * "response" key throws JSONException, which is printed and otherwise ignored.
     */
    @Override
    public void getJSON( int requestId, String data ){
        super.getJSON( requestId, data );

        JSONObject mainObject = null;

        try {
            mainObject = new JSONObject( data );

            // Only the "address" form type is acted on; other form types leave the reply unused
            // here.
            switch( formType ){
                case "address":
                    // The response is compared as the string "1"; any other value skips the status
                    // check.
                    if( mainObject.getString( "response" ).equals( "1" ) )
                        BizStatusChecker.checkStatus();
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
