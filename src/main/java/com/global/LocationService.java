/*
 * Runs as a sticky, unbound service that listens for location fixes from the network and GPS
 * providers and forwards them to the server. onCreate gets the LocationManager and registers one
 * GeoListener per provider. Each fix is copied into that listener's lastLocation and, when
 * AppUtils.shouldSendLocation allows it, sent through ApiClient.sendLocation on a new thread.
 * onDestroy unregisters the listeners.
 */
package com.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import devTools.ApiClient;
import devTools.AppUtils;

public class LocationService extends Service {

    private LocationManager locationManager = null;
    /**
     * Index 0 listens to GPS and index 1 to the network provider; onCreate and onDestroy rely on
     * these positions.
     */
    GeoListener[] listeners = new GeoListener[] {
            new GeoListener("gps"),  new GeoListener("network")
    };

    /**
     * Returning null means no client can bind; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e( "BOOMBOOMTESTGPS", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after killing it, which runs onCreate
        // again and registers the listeners anew.
        return START_STICKY;
    }

    @Override public void onCreate()
    {
        Log.e(  "BOOMBOOMTESTGPS", "onCreate");
        initLocationManager();

        try {
            // Updates come at most about once a minute (60000 ms) and only after 10 m of movement;
            // each provider is requested in its own try, so a denied permission or a missing
            // provider on one does not stop the other.
            locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 60000, 10, listeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i( "BOOMBOOMTESTGPS", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d( "BOOMBOOMTESTGPS", "network provider does not exist, " + ex.getMessage());
        }
        try {
            locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 60000, 10, listeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i( "BOOMBOOMTESTGPS", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d( "BOOMBOOMTESTGPS", "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy()
    {
        Log.e( "BOOMBOOMTESTGPS", "onDestroy");
        super.onDestroy();
        if (locationManager != null) {
            for (int i = 0; i < listeners.length; i++) {
                try {
                    // If neither fine nor coarse location permission is held, the method returns
                    // on the first pass of the loop and removes no listener.
                    if ( ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION )
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION )
                            != PackageManager.PERMISSION_GRANTED ) {
                        Log.i( "BOOMBOOMTESTGPS", "fail to remove location listners, ignore");
                        return;
                    }
                    // Any other failure while removing one listener is logged and the loop moves
                    // on to the next.
                    locationManager.removeUpdates(listeners[i]);
                } catch (Exception ex) {
                    Log.i( "BOOMBOOMTESTGPS", "fail to remove location listners, ignore", ex);
                }
            }
        }
    }

    private void initLocationManager() {
        Log.e( "BOOMBOOMTESTGPS", "initializeLocationManager");
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().
                    getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private class GeoListener implements android.location.LocationListener
    {
        Location lastLocation;

        public GeoListener(String provider)
        {
            Log.e( "BOOMBOOMTESTGPS", "LocationListener " + provider);
            // Starts as a Location tagged with the provider name and zero latitude and longitude
            // until the first fix is copied in.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location newLocation)
        {
            Log.e( "BOOMBOOMTESTGPS", "onLocationChanged: " + newLocation);
            // Copies the fix into the existing object instead of replacing it; the sending thread
            // reads lastLocation when it runs, not a snapshot taken here.
            lastLocation.set(newLocation);

            if (AppUtils.shouldSendLocation(getApplicationContext()))
                new Thread(new Runnable() {
                    @SuppressLint("FloatMath")
                    @Override
                    public void run() {
                        Log.e( "BOOMBOOMTESTGPS", "onLocationChangedAPI: " + lastLocation);
                        try
                        {
                            // The server call runs off the main thread; any exception is logged
                            // and that fix is dropped.
                            ApiClient.sendLocation( lastLocation.getLatitude(), lastLocation.getLongitude(), getApplicationContext()  );
                        }
                        catch (Exception ex)
                        {
                            Log.e( "BOOMBOOMTESTGPS", "onLocationChangedError: " + ex.getMessage());
                        }
                    }
                }).start();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e( "BOOMBOOMTESTGPS", "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e( "BOOMBOOMTESTGPS", "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e( "BOOMBOOMTESTGPS", "onStatusChanged: " + provider);
        }
    }
}
