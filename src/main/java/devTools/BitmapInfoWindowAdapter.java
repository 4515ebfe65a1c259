package devTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt390037.R;

public class BitmapInfoWindowAdapter implements com.amazon.geo.mapsv2.a_2.a_3 {

    private View popupView = null;
    private LayoutInflater inflater = null;
    Bitmap image;

    public BitmapInfoWindowAdapter(LayoutInflater inflater, Bitmap image) {
        this.inflater = inflater;
        this.image = image;
    }

    @SuppressLint("InflateParams")
    @Override
    public View a(com.amazon.geo.mapsv2.model.j marker) {
        if (popupView == null) {
            popupView = inflater.inflate(R.layout.popup, null);
        }

        ((TextView) popupView.findViewById(R.id.title)).setText(marker.c());
        ((TextView) popupView.findViewById(R.id.snippet)).setText(marker.b());
        
        if (image != null) {
        	((ImageView) popupView.findViewById(R.id.icon)).setImageBitmap(image);
        }
        
        return popupView;
    }

    @Override
    public View b(com.amazon.geo.mapsv2.model.j marker) {
        return null;
    }
}
