/*
 * Builds the Amazon map info window for a business marker. The reused popup gets the marker's
 * title and snippet. The marker id is then looked up in the marker map to find that business's row
 * in the list. The row's "biz_icon" value becomes an icon URL, which ImageLoader loads into the
 * icon view. getInfoContents returns null, so only this full window is used.
 */
package devTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppState;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BizInfoWindowAdapter implements com.amazon.geo.mapsv2.AmazonMap.InfoWindowAdapter {

    private View popupView = null;
    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> mapBizList;
    private HashMap<String, String> markerHash;
    private ImageLoader imageLoader;
    private Activity activity;

    public BizInfoWindowAdapter(LayoutInflater inflater, ArrayList<HashMap<String, String>> mapBizList, HashMap<String, String> marketHash, Activity a) {
        this.inflater = inflater;
        this.mapBizList = mapBizList;
        this.markerHash = marketHash;

        imageLoader = new ImageLoader(a);
        activity = a;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getInfoWindow(com.amazon.geo.mapsv2.model.Marker marker) {
        // Inflated once and reused, so every marker's window is the same view refilled.
        if (popupView == null) {
            popupView = inflater.inflate(R.layout.popup, null);
        }

        ((TextView) popupView.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) popupView.findViewById(R.id.snippet)).setText(marker.getSnippet());

        ImageView icon = ((ImageView) popupView.findViewById(R.id.icon));
        String key = marker.getId();
        // markerHash maps a marker id to the business's index as a decimal string, so "3" selects
        // the fourth entry of mapBizList. An id with no entry gives null, and parseInt then throws
        // NumberFormatException.
        String bizIndex = markerHash.get(key);
        int indx = Integer.parseInt(bizIndex);
        String pathToFile = String.format("%s/icon/%s", AppUtils.getSetting("paptapUrl", activity), mapBizList.get(indx).get("biz_icon"));
        String aws_url = AppUtils.resolveImageUrl(pathToFile, mapBizList.get(indx).get("biz_icon"));
        icon.setTag(aws_url);
        try {
            // Requests a 50 by 50 image under the "bizImages/" path plus the session's folder
            // name. Any exception is only printed, so the window is still returned with its text
            // filled.
            imageLoader.loadImage(aws_url, activity, icon, String.format("bizImages/%s", AppState.Session.appSettings.getFolderName()), 50, 50, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return popupView;
    }

    @Override
    public View getInfoContents(com.amazon.geo.mapsv2.model.Marker marker) {
        return null;
    }
}
