/*
 * The four public fields must be set before launch is called, because the background thread reads
 * them to fetch the item's rows. It takes the first row's bio text as a URI and hands it to the UI
 * thread, which opens it with an ACTION_VIEW intent.
 */
package devTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.app.model.ProfileData;

import java.util.ArrayList;

/**
 * Opens the video of a YouTube item: the link of the first row under it, in the YouTube app or
 * the browser.
 */
public class YoutubeLauncher {

    public String bizId;
    public String moduleId;
    public String levelNo;
    public String parentId;

    public void launch(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<ProfileData> rows = ApiClient.fetchItems(bizId, moduleId, levelNo, parentId, "", "", activity);
                    if (rows.size() > 0) {
                        final Uri video = Uri.parse(rows.get(0).getBio());
                        // startActivity has to run on the UI thread. An empty row list opens
                        // nothing, and an exception from the fetch or the parse is only logged.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, video));
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("YoutubeLauncher", String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
