/*
 * Fills a reused popup for Google map markers with the marker's title, snippet and optional
 * bitmap. The work is done in getInfoContents, and getInfoWindow returns null. Google Maps
 * therefore keeps its default window frame and places this view inside it.
 */
package devTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt390037.R;

public class GoogleBitmapInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

    private View popupView = null;
    private LayoutInflater inflater = null;
    private Bitmap image;

    public GoogleBitmapInfoWindowAdapter(LayoutInflater inflater, Bitmap image) {
        this.inflater = inflater;
        this.image = image;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
        // Inflated once; each later marker overwrites the same view's text and icon.
        if (popupView == null) {
            popupView = inflater.inflate(R.layout.popup, null);
        }

        ((TextView) popupView.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) popupView.findViewById(R.id.snippet)).setText(marker.getSnippet());

        if (image != null) {
        	((ImageView) popupView.findViewById(R.id.icon)).setImageBitmap(image);
        }
        
        return popupView;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        return null;
    }
}
