/*
 * Static helpers that wrap either a bitmap or a drawable id into a marker image; a descriptor with
 * neither stands for the map's own pin.
 */
package unnamed;

import android.graphics.Bitmap;

import it.fenvivo.generic.R;

import org.xms.g.maps.model.BitmapDescriptor;

/** Makes marker images (the xms BitmapDescriptorFactory). */
public final class BitmapDescriptorHelper {
    private BitmapDescriptorHelper() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // A bitmap descriptor carries no resource id.
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    /** The map's own pin. */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0);
    }

    /** The app's drawable for a plain place pin. */
    public static int defaultMarkerResource() {
        // This returns the drawable id itself; pass it to fromResource to get a marker image.
        return R.drawable.pin_place;
    }
}
