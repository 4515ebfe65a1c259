package devTools;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The loading dialog shown while the app fetches its data from the server.
 */
public class ProgressHelper {
    private ProgressDialog dialog;

    /**
     * Data is fetched only when the device is online, so only then is there something to wait for.
     */
    public boolean shouldShow(Activity activity) {
        return AppUtils.isNetworkAvailable(activity);
    }

    public void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!activity.isFinishing()) {
                    dialog = ProgressDialog.show(activity, "", "", true, false);
                }
            }
        });
    }

    /**
     * Closes the dialog that show put up, once the wait is over.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
