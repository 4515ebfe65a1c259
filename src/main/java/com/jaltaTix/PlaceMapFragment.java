/*
 * Shows the business location on a map. Devices that AppUtils reports as Amazon use the Amazon
 * maps API, and all others use Google Maps. onCreateView inflates the matching layout, reads the
 * arguments, sets the top bar and backdrop, and calls setupMap. On the Google path the marker is
 * placed later in onMapReady. On the Amazon path setupMap places it at once after geocoding the
 * address, and falls back to coordinates in placeJson. Both paths stop the enclosing
 * NestedScrollView from taking touches on the map. The lifecycle methods switch the top bar: back
 * mode on resume, reopened on pause, list mode on detach.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.model.BitmapDescriptor;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.LatLng;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppState;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.BitmapInfoWindowAdapter;
import devTools.GoogleBitmapInfoWindowAdapter;
import devTools.ImageLoader;
import ui.objects.AmazonMapFragment;
import ui.objects.nestedMapFragment;

public class PlaceMapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * An optional geocoding response, read only on the Amazon path when the Geocoder leaves
     * latitude at 0. Coordinates come from results[0].geometry.location.
     */
    JSONObject placeJson;
    /**
     * Assigned only on Amazon devices. Its null check in setupMap decides whether the Amazon
     * marker block runs.
     */
    AmazonMapFragment mapFragment;
    final int mode = 1;

    public PlaceMapFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);

        if (AppUtils.isAmazonDevice()) {
            rootView = inflater.inflate(R.layout.map_amazon, container, false);
        } else {
            rootView = inflater.inflate(R.layout.map, container, false);
        }

        activity = (Activity) rootView.getContext();
        this.inflater = inflater;

        readArguments();

        // First forces the backdrop off and puts the top bar in list mode, then sets the backdrop
        // from the session flag.
        setBackdropTheme(false);
        showListMode();
        setBackdropTheme(AppState.Session.isBackdropEnabled());
        setupMap();

        return rootView;
    }

    private void setupMap() {

        // Looked up in the activity's layout, not in rootView. Touching either map asks this
        // scroll view not to intercept the gesture, so drags pan the map instead of scrolling the
        // page.
        final NestedScrollView scrollView = (NestedScrollView) getActivity().findViewById(R.id.mainLayout);

        // Getting the map fragment
        if (AppUtils.isAmazonDevice()) {
            // The Amazon map fragment is found through the activity's platform fragment manager.
            // The Google one below is a child of this fragment.
            mapFragment = ((AmazonMapFragment) getActivity().getFragmentManager().findFragmentById(R.id.mapview));

            mapFragment.setListener(new AmazonMapFragment.TouchListener() {
                @Override
                public void onTouch() {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });

        } else {

            nestedMapFragment fragment = (nestedMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);

            fragment.setListener(new ui.objects.TouchListener() {
                @Override
                public void onTouch() {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
            });
            // Works asynchronously, and onMapReady places the marker. This branch never assigns
            // mapFragment, so the Amazon block below is skipped.
            fragment.getMapAsync(this);
        }


        // address is an inherited field. With no address, no marker is placed here, and the
        // progress indicator is still dismissed at the end.
        if (address != null) {

            if (mapFragment != null) {

                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                AmazonMap map = mapFragment.getMap();

                List<String> providers = locationManager.getProviders(true);
                Location bestLocation = null;
                // Keeps the enabled provider's last known fix with the smallest accuracy radius
                // and skips providers that have none. For example, a 30 m fix replaces a 500 m
                // one.
                for (String provider : providers) {

                    // Without either location permission the whole method returns at once, so no
                    // marker is placed; the progress dialog is dismissed before returning.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity
                            , Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ((BizActivity) getActivity()).dismissProgress();
                        return;
                    }

                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                        bestLocation = l;
                    }
                }


                map.setMyLocationEnabled(true);

                // A value of 0 also means "not found". If the Geocoder returns no match or throws,
                // lat stays 0 and the placeJson fallback is tried.
                double lat = 0, lng = 0;
                if (bestLocation == null) {
                    Log.w("ActionPopUp Worning", "Could not obtain location");
                }


                Geocoder geocoder = new Geocoder(activity,
                        Locale.getDefault());

                try {
                    List<Address> addresses = geocoder.getFromLocationName(
                            address, 1);
                    if (addresses.size() > 0) {
                        lat = addresses.get(0).getLatitude();
                        lng = addresses.get(0).getLongitude();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e("error", e.getMessage());
                }
                // Reads lng before lat, so a JSON error while reading lat can leave lng set. If
                // neither source gives coordinates, the marker is placed at 0,0.
                if (lat == 0 && placeJson != null) {
                    try {
                        lng = ((JSONArray) placeJson.get("results")).getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location")
                                .getDouble("lng");
                        lat = ((JSONArray) placeJson.get("results")).getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location")
                                .getDouble("lat");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                LatLng myLocation = new LatLng(lat, lng);

                Bitmap icon = null;
                ImageLoader imageLoader = new ImageLoader(activity);
                // Loads the business image from bizImages under the session's base URL at 50 by
                // 50. If loading fails, icon stays null and the marker keeps its default icon.
                try {
                    icon = imageLoader.loadBitmap(AppState.Session.appSettings.getBaseUrl(), String.format("bizImages/%s", AppState.Session.appSettings.getImageName()), 50, 50);
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e("error", e.getMessage());
                }

                com.amazon.geo.mapsv2.model.MarkerOptions markerOpts;
                if (icon != null) {
                    BitmapDescriptor icon3 = BitmapDescriptorFactory.fromBitmap(icon);

                    markerOpts = new com.amazon.geo.mapsv2.model.MarkerOptions().position(myLocation).title(AppState.Session.appSettings.getBizName())
                            .snippet(address).icon(icon3);


                } else {
                    markerOpts = new com.amazon.geo.mapsv2.model.MarkerOptions().position(myLocation).title(AppState.Session.appSettings.getBizName())
                            .snippet(address);

                }

                map.addMarker(markerOpts);

                // Boxed as Float and unboxed when passed to newLatLngZoom.
                Float zoom = 14f;

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, zoom));
                // The info window adapter gets the same icon, which may be null.
                map.setInfoWindowAdapter(new BitmapInfoWindowAdapter(getActivity().getLayoutInflater(), icon));

            }

        }
        ((BizActivity) getActivity()).dismissProgress();
    }

    /**
     * Called on the Google path once the map is ready. My-location is turned on only if either
     * location permission is granted. The address is geocoded to its first match, and with no
     * match or an error the marker sits at 0,0, since this path has no placeJson fallback and no
     * provider scan.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        double lat = 0, lng = 0;

        Geocoder geocoder = new Geocoder(activity,
                Locale.getDefault());

        try {
            List<Address> addresses = geocoder.getFromLocationName(
                    address, 1);
            if (addresses.size() > 0) {
                lat = addresses.get(0).getLatitude();
                lng = addresses.get(0).getLongitude();
            }
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.e("error", e.getMessage());
        }

        com.google.android.gms.maps.model.LatLng myLocation = new com.google.android.gms.maps.model.LatLng(lat, lng);

        Bitmap icon = null;
        ImageLoader imageLoader = new ImageLoader(activity);
        try {
            // Same image request as the Amazon path. A failure leaves icon null, and the plain
            // marker options below are used.
            icon = imageLoader.loadBitmap(AppState.Session.appSettings.getBaseUrl(), String.format("bizImages/%s", AppState.Session.appSettings.getImageName()), 50, 50);
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.e("error", e.getMessage());
        }

        com.google.android.gms.maps.model.MarkerOptions markerOpts;
        if (icon != null) {
            com.google.android.gms.maps.model.BitmapDescriptor icon3 = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(icon);
            markerOpts = new com.google.android.gms.maps.model.MarkerOptions().position(myLocation).title(AppState.Session.appSettings.getBizName())
                    .snippet(address).icon(icon3);
        } else {
            markerOpts = new com.google.android.gms.maps.model.MarkerOptions().position(myLocation).title(AppState.Session.appSettings.getBizName())
                    .snippet(address);
        }


        map.addMarker(markerOpts);

        Float zoom = 14f;

        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(myLocation, zoom));

        map.setInfoWindowAdapter(new GoogleBitmapInfoWindowAdapter(getActivity().getLayoutInflater(), icon));
    }

    /**
     * Sets the top bar back to list mode when the fragment leaves, replacing the back mode set in
     * onResume.
     */
    @Override
    public void onDetach() {
        showListMode();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackMode();
    }

    /**
     * Reopens the top bar whenever the fragment pauses, before the superclass handles the pause.
     */
    @Override
    public void onPause() {
        openTopBar();
        super.onPause();
    }
}
