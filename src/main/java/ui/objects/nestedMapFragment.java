package ui.objects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map that can sit inside a scrolling screen: each touch on it is told to the listener first.
 */
public class nestedMapFragment extends SupportMapFragment {
    private TouchListener listener;

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // The map's view is wrapped so every touch passes the wrapper first. The listener is read
        // at each touch, so one set later still works, and with none set touches are ignored.
        return new TouchableWrapper(getActivity(), mapView, () -> {
            if (listener != null) {
                listener.onTouch();
            }
        });
    }
}
