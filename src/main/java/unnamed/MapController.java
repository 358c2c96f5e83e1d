/*
 * Holds the state a map screen works with: markers and polylines in the order they were added, the
 * camera position, padding, the one open info window, the location source and the listeners. Every
 * camera change (moveCamera, animateCamera, a gesture) first tells the move-started listener
 * synchronously, then replaces the camera, and then posts the finish callback and the idle
 * listener to the main looper. The projection is computed on demand from the view's size and
 * density, the padding and the camera, using Web Mercator coordinates in which the world spans
 * 0..1 on both axes. The perform* methods run the same listener paths that touches on a drawn map
 * would run.
 */
package unnamed;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.huawei.hms.maps.HuaweiMap;

import org.xms.g.maps.model.LatLng;
import org.xms.g.maps.model.LatLngBounds;
import org.xms.g.maps.model.MarkerOptions;
import org.xms.g.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's map (the xms ExtensionMap of the Huawei/Google adapter layer). Play services can't run here,
 * so this map is a renderer stand-in: it keeps markers, polylines, camera, padding, settings and
 * listeners, works out the camera and the visible region in Web Mercator from its view's size, and
 * draws nothing. The perform* methods deliver the touches a person would make on a drawn map.
 */
public class MapController {
    /**
     * Reasons passed to onCameraMoveStarted: performCameraGesture sends GESTURE, and moveCamera
     * and animateCamera send DEVELOPER_ANIMATION.
     */
    public static final int REASON_GESTURE = 1;
    public static final int REASON_API_ANIMATION = 2;
    public static final int REASON_DEVELOPER_ANIMATION = 3;

    /**
     * fitBounds clamps its zoom to this range; MIN_ZOOM is also the zoom of the default camera.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    /**
     * Read only for its size and display density; when it is null, the size is 0 and the density
     * is 1.
     */
    private final View view;
    /**
     * Camera-idle work always runs later on the main thread, after the call that moved the camera
     * has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MapMarker> markers = new ArrayList<>();
    private final List<MapPolyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    /**
     * Set in the constructor, then replaced whole on every camera change.
     */
    private CameraPosition cameraPosition;
    /**
     * Shifts the camera target to the centre of the padded area; used by fitBounds and
     * visibleRegion.
     */
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;
    private boolean trafficEnabled;
    private Location myLocation;
    /**
     * At most one info window is open at a time; opening another replaces this.
     */
    private MapMarker infoWindowMarker;
    private ActivatableLocationSource locationSource;
    /**
     * True between activate and deactivate, so the source is activated at most once and
     * deactivated only while active.
     */
    private boolean locationSourceActive;

    private LongClickListener longClickListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowClickListener infoWindowClickListener;
    private InfoWindowProvider infoWindowProvider;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;

    /** view: the (empty) view that stands where the map is drawn, for its size; may be null. */
    public MapController(View view) {
        this(view, null);
    }

    public MapController(View view, CameraPosition initialCamera) {
        this.view = view;
        // Without an initial camera, the map looks at 0,0 at MIN_ZOOM.
        this.cameraPosition = initialCamera != null ? initialCamera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    }

    // ---- content ----

    public MapMarker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(this, options);
        markers.add(marker);
        return marker;
    }

    public MapPolyline addPolyline(PolylineOptions options) {
        MapPolyline polyline = new MapPolyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        infoWindowMarker = null;
        // Iterates over a copy, so the loop is unaffected if remove() changes the lists.
        for (MapMarker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        for (MapPolyline polyline : new ArrayList<>(polylines)) {
            polyline.remove();
        }
    }

    public List<MapMarker> getMarkers() {
        // A snapshot: markers added or removed later do not show up in it, and it cannot be
        // modified.
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<MapPolyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    void removeMarker(MapMarker marker) {
        markers.remove(marker);
        // Removing the marker whose window is open also closes that window.
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    void removePolyline(MapPolyline polyline) {
        polylines.remove(polyline);
    }

    // ---- info windows ----

    void showInfoWindow(MapMarker marker) {
        // Only a marker still on this map can open its window; markers removed earlier, or held by
        // another controller, are ignored.
        if (markers.contains(marker)) infoWindowMarker = marker;
    }

    void hideInfoWindow(MapMarker marker) {
        if (infoWindowMarker == marker) infoWindowMarker = null;
    }

    boolean isInfoWindowShown(MapMarker marker) {
        return infoWindowMarker == marker;
    }

    /** The marker whose info window is open, or null. */
    public MapMarker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the info window adapter builds for the open info window; null with no adapter or window. */
    public View getInfoWindowView() {
        MapMarker marker = infoWindowMarker;
        if (marker == null || infoWindowProvider == null) return null;
        View window = infoWindowProvider.buildInfoView(marker);
        // buildInfoView wins when it returns a view; otherwise getInfoContents is asked, and when
        // both return null the result is null. The provider is called again on every call.
        return window != null ? window : infoWindowProvider.getInfoContents(marker);
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        // The update is resolved against the old camera. A move-started listener that reads
        // getCameraPosition still sees the old position; the idle listener sees the new one.
        CameraPosition target = update.resolve(this);
        notifyMoveStarted(REASON_DEVELOPER_ANIMATION);
        cameraPosition = target;
        postIdle(null);
    }

    public void animateCamera(CameraUpdate update) {
        // Zero duration and no callback.
        animateCamera(update, 0, null);
    }

    /** Nothing is drawn, so the animation ends at once: the camera is set and the callback finishes. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is not used; the camera jumps, and onFinish then the idle listener run on the
        // next main-loop turn.
        CameraPosition target = update.resolve(this);
        notifyMoveStarted(REASON_DEVELOPER_ANIMATION);
        cameraPosition = target;
        postIdle(callback);
    }

    private void notifyMoveStarted(int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    private void postIdle(final CancelableCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The caller's callback finishes before the idle listener runs.
                if (callback != null) callback.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /**
     * Only stored: the camera does not move and no listener is told.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public int[] getPadding() {
        // A new array each call, ordered left, top, right, bottom.
        return new int[]{paddingLeft, paddingTop, paddingRight, paddingBottom};
    }

    public Projection getProjection() {
        // Computed from the current camera and size; it does not follow later camera changes.
        return new Projection(visibleRegion());
    }

    int getWidth() {
        return view != null ? view.getWidth() : 0;
    }

    int getHeight() {
        return view != null ? view.getHeight() : 0;
    }

    /** Pixels per world tile edge at zoom 0 (256 dp). */
    private double tileSize() {
        // Density 2 gives a 512-pixel world at zoom 0, so every zoom level is twice as many pixels
        // as at density 1.
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        return 256.0 * density;
    }

    static double mercatorX(double lng) {
        // Maps longitude -180..180 onto 0..1: longitude 0 gives 0.5 and longitude 90 gives 0.75.
        return (lng + 180.0) / 360.0;
    }

    static double mercatorY(double lat) {
        // Latitude is clamped to the limit where the Web Mercator world is square; y is 0 at the
        // north edge and 1 at the south, and latitude 0 gives sin 0, log 1 = 0, so y is 0.5.
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        // The inverse of the two functions above; longitude is wrapped back into -180..180, so x =
        // 1.0 gives 180 and x = 1.1 gives -144.
        double lng = x * 360.0 - 180.0;
        while (lng < -180.0) lng += 360.0;
        while (lng > 180.0) lng -= 360.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lng);
    }

    /** The camera that shows bounds whole inside width x height less the map padding and the given padding. */
    CameraPosition fitBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Mercator x values of the west and east edges of the bounds.
        double west = mercatorX(bounds.getSouthwest().getLongitude());
        double east = mercatorX(bounds.getNortheast().getLongitude());
        // Bounds that cross the antimeridian: southwest longitude 170 gives 0.972 and northeast
        // longitude -170 gives 0.028, which becomes 1.028, a span of 0.056 (20 degrees) centred on
        // x = 1.0, that is longitude 180.
        if (east < west) east += 1.0;
        // North has the smaller y, so south minus north is the height of the bounds.
        double north = mercatorY(bounds.getNortheast().getLatitude());
        double south = mercatorY(bounds.getSouthwest().getLatitude());
        // Both map paddings and twice the given padding come off: width 1080, no map padding and
        // padding 50 leave 980 pixels.
        double availableW = width - paddingLeft - paddingRight - 2.0 * padding;
        double availableH = height - paddingTop - paddingBottom - 2.0 * padding;
        // Throws when nothing is left, which includes any width or height of 0.
        if (availableW <= 0 || availableH <= 0) {
            throw new IllegalStateException("Map size can't be smaller than the padding");
        }
        // Solves span * tileSize * 2^zoom = available space: 980 / (256 * 0.056) is about 68.9, so
        // zoom is about 6.1. A span of zero (a single point) asks for MAX_ZOOM.
        double zoomW = (east - west) > 0 ? log2(availableW / (tileSize() * (east - west))) : MAX_ZOOM;
        double zoomH = (south - north) > 0 ? log2(availableH / (tileSize() * (south - north))) : MAX_ZOOM;
        // The smaller of the two zooms, so both axes fit, clamped to 2..21.
        float zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomW, zoomH)));
        // The centre is taken in Mercator space, so its latitude is not the plain average of the
        // two latitudes.
        LatLng center = fromMercator((west + east) / 2.0, (north + south) / 2.0);
        return CameraPosition.fromLatLngZoom(center, zoom);
    }

    private static double log2(double value) {
        // Base-2 logarithm from natural logarithms.
        return Math.log(value) / Math.log(2);
    }

    /** Corners of the area in view; the camera target sits in the middle of the padded area. */
    private VisibleRegion visibleRegion() {
        int width = getWidth();
        int height = getHeight();
        // World width in pixels at this zoom: density 1 and zoom 10 give 256 * 1024 = 262144.
        double scale = tileSize() * Math.pow(2, cameraPosition.getZoom());
        double cx = mercatorX(cameraPosition.getTarget().getLongitude()) * scale;
        double cy = mercatorY(cameraPosition.getTarget().getLatitude()) * scale;
        // Screen pixel where the target sits: width 1000 with left padding 200 gives 200 + 800 / 2
        // = 600.
        double centerPxX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        double centerPxY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        // Edges of the whole view, padding included, as world fractions around the target's world
        // pixel.
        double left = (cx - centerPxX) / scale;
        double right = (cx - centerPxX + width) / scale;
        double top = (cy - centerPxY) / scale;
        double bottom = (cy - centerPxY + height) / scale;
        // Only y is clamped to the world, so the corners never pass the Mercator poles; x is left
        // to fromMercator, which wraps it.
        top = Math.max(0, top);
        bottom = Math.min(1, bottom);
        LatLng farLeft = fromMercator(left, top);
        LatLng farRight = fromMercator(right, top);
        LatLng nearLeft = fromMercator(left, bottom);
        LatLng nearRight = fromMercator(right, bottom);
        // nearLeft is the southwest corner and farRight the northeast corner of the bounds.
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    // ---- settings and my location ----

    public UiSettings getUiSettings() {
        // The same instance on every call, so settings changed through it persist.
        return uiSettings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    /** Turns the my-location layer on or off; while on, the location source feeds it. */
    public void setMyLocationEnabled(boolean enabled) {
        // Enabling activates the location source, if one is set; disabling deactivates it.
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last location the my-location layer got, or null. */
    public Location getMyLocation() {
        // Null until the source delivers a fix; disabling the layer keeps the last fix.
        return myLocation;
    }

    /** Sets where the my-location layer gets its locations from (the map's location source). */
    public void setCallbacks(ActivatableLocationSource source) {
        // An active old source is deactivated before it is replaced; the new one is activated only
        // while the layer is on. Passing null just stops the old source.
        if (locationSource != null && locationSourceActive) {
            locationSource.deactivate();
            locationSourceActive = false;
        }
        locationSource = source;
        updateLocationSource();
    }

    private void updateLocationSource() {
        // With no source, nothing happens; the active flag is already false after setCallbacks.
        if (locationSource == null) return;
        if (myLocationEnabled && !locationSourceActive) {
            locationSourceActive = true;
            locationSource.activate(new ActivatableLocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The fix is only stored; no listener of this map is told.
                    myLocation = location;
                }
            });
        } else if (!myLocationEnabled && locationSourceActive) {
            locationSourceActive = false;
            locationSource.deactivate();
        }
    }

    // ---- listeners ----

    public void setOnMapLongClickListener(LongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(InfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowProvider provider) {
        infoWindowProvider = provider;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    // ---- touches ----

    /** A tap on the map away from markers: closes the info window, then tells the listener. */
    public void performMapClick(LatLng point) {
        // The window closes even when no listener is set.
        infoWindowMarker = null;
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void performMapLongClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    /** A tap on a marker: unless the listener consumes it, the camera centres on it and its info window opens. */
    public void performMarkerClick(MapMarker marker) {
        // The click counts as consumed only when a listener is set and returns true.
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // The camera moves through animateCamera, so the move-started listener hears
            // DEVELOPER_ANIMATION and idle follows on the main loop.
            animateCamera(CameraUpdates.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    public void performInfoWindowClick(MapMarker marker) {
        // The window stays open; only the listener is told.
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    /** A drag by the user: the camera target moves to point and the move/idle listeners hear of it. */
    public void performCameraGesture(LatLng point, float zoom) {
        // Zoom is replaced by the given value, and the idle listener runs on the next main-loop
        // turn.
        notifyMoveStarted(REASON_GESTURE);
        cameraPosition = CameraPosition.fromLatLngZoom(point, zoom);
        postIdle(null);
    }

    // ---- types ----

    public interface LongClickListener {
        void onMapLongClick(LatLng latLng);

        /** The same listener in the Huawei map's terms. */
        default HuaweiMap.OnMapLongClickListener getMapLongClickListener() {
            // Default methods adapt this listener to each platform map through MapLongClickHelper.
            return MapLongClickHelper.forHuawei(this);
        }

        /** The same listener in the Google map's terms. */
        default GoogleMap.OnMapLongClickListener getGoogleMapLongClickListener() {
            return MapLongClickHelper.forGoogle(this);
        }
    }

    public interface InfoWindowClickListener {
        void onInfoWindowClick(MapMarker marker);

        default HuaweiMap.OnInfoWindowClickListener getInfoWindowClickListener() {
            return InfoWindowHelper.forHuawei(this);
        }

        default GoogleMap.OnInfoWindowClickListener getGoogleInfoWindowClickListener() {
            return InfoWindowHelper.forGoogle(this);
        }
    }

    /** Builds the view of a marker's info window: the whole window, or else its contents. */
    public interface InfoWindowProvider {
        /**
         * A non-null result is used as the whole window, and getInfoContents is then not asked.
         */
        View buildInfoView(MapMarker marker);

        View getInfoContents(MapMarker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** true when the click was handled and the default (centre and open the info window) must not run. */
        boolean onMarkerClick(MapMarker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface CancelableCallback {
        void onFinish();

        /**
         * Nothing in this class calls onCancel; an animation always ends through onFinish.
         */
        void onCancel();
    }

    /** Which controls and gestures the map offers. */
    public static final class UiSettings {
        /**
         * Everything starts on except zoom controls. The values are only stored; nothing in this
         * class reads them.
         */
        private boolean compassEnabled = true;
        private boolean mapToolbarEnabled = true;
        private boolean myLocationButtonEnabled = true;
        private boolean zoomControlsEnabled;
        private boolean indoorLevelPickerEnabled = true;
        private boolean rotateGesturesEnabled = true;
        private boolean zoomGesturesEnabled = true;

        public void setCompassEnabled(boolean enabled) {
            compassEnabled = enabled;
        }

        public boolean isCompassEnabled() {
            return compassEnabled;
        }

        public void setMapToolbarEnabled(boolean enabled) {
            mapToolbarEnabled = enabled;
        }

        public boolean isMapToolbarEnabled() {
            return mapToolbarEnabled;
        }

        public void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButtonEnabled = enabled;
        }

        public boolean isMyLocationButtonEnabled() {
            return myLocationButtonEnabled;
        }

        public void setZoomControlsEnabled(boolean enabled) {
            zoomControlsEnabled = enabled;
        }

        public boolean isZoomControlsEnabled() {
            return zoomControlsEnabled;
        }

        public void setIndoorLevelPickerEnabled(boolean enabled) {
            indoorLevelPickerEnabled = enabled;
        }

        public boolean isIndoorLevelPickerEnabled() {
            return indoorLevelPickerEnabled;
        }

        public void setRotateGesturesEnabled(boolean enabled) {
            rotateGesturesEnabled = enabled;
        }

        public boolean isRotateGesturesEnabled() {
            return rotateGesturesEnabled;
        }

        public void setZoomGesturesEnabled(boolean enabled) {
            zoomGesturesEnabled = enabled;
        }

        public boolean isZoomGesturesEnabled() {
            return zoomGesturesEnabled;
        }
    }

    /** Turns screen positions into map positions; here only the visible region. */
    public static final class Projection {
        /**
         * Holds the region as it was when getProjection was called.
         */
        private final VisibleRegion visibleRegion;

        Projection(VisibleRegion visibleRegion) {
            this.visibleRegion = visibleRegion;
        }

        public VisibleRegion getVisibleRegion() {
            return visibleRegion;
        }
    }

    /** The four corners of the area in view (far = top of the screen) and the bounds around them. */
    public static final class VisibleRegion {
        /**
         * Near corners are at the bottom of the screen, far corners at the top.
         */
        private final LatLng nearLeft;
        private final LatLng nearRight;
        private final LatLng farLeft;
        private final LatLng farRight;
        private final LatLngBounds latLngBounds;

        VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
            this.nearLeft = nearLeft;
            this.nearRight = nearRight;
            this.farLeft = farLeft;
            this.farRight = farRight;
            this.latLngBounds = latLngBounds;
        }

        public LatLng getNearLeft() {
            return nearLeft;
        }

        public LatLng getNearRight() {
            return nearRight;
        }

        public LatLng getFarLeft() {
            return farLeft;
        }

        public LatLng getFarRight() {
            return farRight;
        }

        public LatLngBounds getLatLngBounds() {
            return latLngBounds;
        }
    }
}
