package ui.objects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.geo.mapsv2.MapFragment;

/**
 * The Amazon map that can sit inside a scrolling screen: each touch on it is told to the
 * listener first.
 */
public class AmazonMapFragment extends MapFragment {
    private TouchListener listener;

    public interface TouchListener {
        void onTouch();
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // The wrapper is returned in place of the map view. The listener is read at each touch, so
        // setListener may come after the view is created.
        return new TouchableWrapper(getActivity(), mapView, () -> {
            // With no listener set, touches still reach the map.
            if (listener != null) {
                listener.onTouch();
            }
        });
    }
}
