package devTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt390037.R;

public class GoogleBitmapInfoWindowAdapter implements com.google.android.gms.maps.c_2.a_2 {

    private View popupView = null;
    private LayoutInflater inflater = null;
    private Bitmap image;

    public GoogleBitmapInfoWindowAdapter(LayoutInflater inflater, Bitmap image) {
        this.inflater = inflater;
        this.image = image;
    }

    @SuppressLint("InflateParams")
    @Override
    public View b(com.google.android.gms.maps.model.c_2 marker) {
        if (popupView == null) {
            popupView = inflater.inflate(R.layout.popup, null);
        }

        ((TextView) popupView.findViewById(R.id.title)).setText(marker.b());
        ((TextView) popupView.findViewById(R.id.snippet)).setText(marker.c());

        if (image != null) {
        	((ImageView) popupView.findViewById(R.id.icon)).setImageBitmap(image);
        }
        
        return popupView;
    }

    @Override
    public View a(com.google.android.gms.maps.model.c_2 marker) {
        return null;
    }
}
