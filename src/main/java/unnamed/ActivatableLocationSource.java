/*
 * Declares a map-neutral location source and converts it, through LocationSourceProvider, into the
 * Huawei or Google LocationSource that a concrete map expects.
 */
package unnamed;

import android.location.Location;

/**
 * Something that feeds locations to a map's my-location layer (the xms LocationSource): the map calls
 * activate with its listener and deactivate when it no longer wants locations.
 */
public interface ActivatableLocationSource {
    void activate(OnLocationChangedListener listener);

    /**
     * Ends the session that activate began with its listener.
     */
    void deactivate();

    /** The same source in the Huawei map's terms. */
    default com.huawei.hms.maps.LocationSource getHmsLocationSource() {
        // Both converters pass this same source to LocationSourceProvider, so one implementation
        // serves either map.
        return LocationSourceProvider.getHmsLocationSource(this);
    }

    /** The same source in the Google map's terms. */
    default com.google.android.gms.maps.LocationSource getGmsLocationSource() {
        return LocationSourceProvider.getGmsLocationSource(this);
    }

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
