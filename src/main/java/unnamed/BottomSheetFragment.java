/*
 * The fragment's arguments carry the map settings. When the view is created, a MapController is
 * made for it and delivered to the callbacks on the next main-thread turn. Callbacks set later
 * still get the map at once. Destroying the view drops the map, so neither getMap nor a later
 * setCallbacks hands out a map tied to a dead view.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * The fragment that holds a map (the xms SupportMapFragment). Its view is an empty frame, since no map
 * is drawn here; once the view exists it makes the MapController and hands it to the callbacks, as
 * getMapAsync does.
 */
public class BottomSheetFragment extends Fragment {
    private MapFragmentCallbacks callbacks;
    private MapController map;
    private boolean delivered;

    public static BottomSheetFragment newInstance(MapFragmentConfig config) {
        BottomSheetFragment fragment = new BottomSheetFragment();
        // Kept as arguments, the config is there again when the fragment is recreated.
        fragment.setArguments(config.toBundle());
        return fragment;
    }

    /** Who gets the map when it is ready; may be set before or after the fragment is added. */
    public void setCallbacks(MapFragmentCallbacks callbacks) {
        this.callbacks = callbacks;
        // The posted delivery has already run, so a late caller gets the map now instead of
        // waiting.
        if (delivered && map != null && callbacks != null) {
            callbacks.onMapReady(map);
        }
    }

    /** The map, or null while the view does not exist. */
    public MapController getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setContentDescription("map");
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MapFragmentConfig config = MapFragmentConfig.fromBundle(getArguments());
        map = new MapController(view, config.getCamera());
        map.setMyLocationEnabled(config.isMyLocationEnabled());
        // The map is handed over asynchronously, on the main thread, as the real fragment does.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed before this ran, and then there is nothing to
                // deliver.
                if (map == null) return;
                delivered = true;
                if (callbacks != null) callbacks.onMapReady(map);
            }
        });
    }

    @Override
    public void onDestroyView() {
        map = null;
        // Reset so that a new view delivers its own map again.
        delivered = false;
        super.onDestroyView();
    }
}
