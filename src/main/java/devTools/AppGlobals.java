package devTools;

import android.provider.Settings;

/**
 * Values the whole app shares: the screen size (set by AppUtils.initActivity) and the device's id,
 * which is also the customer's id at every business.
 */
public class AppGlobals {

    public static int screenWidth;
    public static int screenHeight;

    public static class Device {
        /**
         * Read once, when Device is first used, through appContext; later context changes never
         * refresh it.
         */
        public static String deviceId = Settings.Secure.getString(AppUtils.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
