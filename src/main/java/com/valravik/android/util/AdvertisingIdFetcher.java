package com.valravik.android.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GoogleApiAvailability;

public class AdvertisingIdFetcher {
    public interface AdvertisingIdCallback {
        void onAdvertisingIdReady(String advertisingId);
    }

    public static void fetchAdvertisingId(Context context, AdvertisingIdCallback callback) {
        // The callback fires on the main thread after the background lookup; it may receive null.
        new AdvertisingIdTask(context, callback).execute();
    }

    private static class AdvertisingIdTask extends AsyncTask<String, Void, String> {
        private Context context;
        private AdvertisingIdCallback callback;

        public AdvertisingIdTask(Context context, AdvertisingIdCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadAdvertisingId(strings);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        /**
         * Handy task method to fetch Advertising ID in background
         *
         * @return Advertising ID of device, or null if it is unavailable, ad tracking is limited or an error occurs
         */
        protected String loadAdvertisingId(String... strings) {
            String advertisingId = null;

            try {
                // Check for Google Play Services first
                Class.forName("com.google.android.gms.common.GoogleApiAvailability");

                // Zero is the status this code treats as usable; any other status leaves the ID
                // null without an error.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // Don't collect Advertising ID if user has opted out
                    if (idInfo.isLimitAdTrackingEnabled()) {
                        return null;
                    }

                    advertisingId = idInfo.getId();
                }
            } catch (Exception e) {
                Logger.debug("Advertising ID cannot be accessed");
            }

            return advertisingId;
        }

        /**
         * Callback function to pass the result back to caller after fetching AdvertisingID
         */
        protected void deliverResult(String advertisingId) {
            super.onPostExecute(advertisingId);
            // The callback must be non-null, or this throws on the main thread.
            callback.onAdvertisingIdReady(advertisingId);
        }
    }
}
