/*
 * Shows a custom info window for Amazon map markers. One popup layout is inflated and reused, then
 * filled with the clicked marker's title and snippet, plus the bitmap given at construction when
 * it is not null. getInfoContents returns null, so the map uses only this full window.
 */
package devTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt390037.R;

public class BitmapInfoWindowAdapter implements com.amazon.geo.mapsv2.AmazonMap.InfoWindowAdapter {

    private View popupView = null;
    private LayoutInflater inflater = null;
    Bitmap image;

    public BitmapInfoWindowAdapter(LayoutInflater inflater, Bitmap image) {
        this.inflater = inflater;
        this.image = image;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoWindow(com.amazon.geo.mapsv2.model.Marker marker) {
        // The single inflated view is shared by all markers, so each call overwrites the text and
        // icon left by the previous marker.
        if (popupView == null) {
            popupView = inflater.inflate(R.layout.popup, null);
        }

        ((TextView) popupView.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) popupView.findViewById(R.id.snippet)).setText(marker.getSnippet());
        
        // With a null bitmap the icon keeps whatever the layout or an earlier call put there.
        if (image != null) {
        	((ImageView) popupView.findViewById(R.id.icon)).setImageBitmap(image);
        }
        
        return popupView;
    }

    @Override
    public View getInfoContents(com.amazon.geo.mapsv2.model.Marker marker) {
        return null;
    }
}
