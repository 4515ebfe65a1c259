package devTools;

import android.content.Context;

public class RequestUtils {

    public static class Params {

        /**
         * The query parameters that every request carries: the device's id (the customer's id),
         * the language and, where one is given, the business.
         */
        public static String buildParams(String bizId, Context context) {
            // For example "deviceID=<id>&lang=en&bizid=12". The values are put in as they are.
            String params = String.format("deviceID=%s&lang=%s", AppGlobals.Device.deviceId, AppUtils.getSetting("lang"));
            // With a null bizId the business parameter is left out.
            if (bizId != null) {
                params = String.format("%s&bizid=%s", params, bizId);
            }
            return params;
        }
    }
}
