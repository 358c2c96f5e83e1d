// Stand-in for the org.xms adapter layer (Huawei/Google maps), not served by any registry: org.xms.g.maps.model.BitmapDescriptor.
package org.xms.g.maps.model;

import android.graphics.Bitmap;

/** A marker image: a bitmap, a drawable resource id, or the map's default pin (both empty). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    public BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** 0 when the image is not a resource. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        if (bitmap != null) return "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
        if (resourceId != 0) return "resource 0x" + Integer.toHexString(resourceId);
        return "default marker";
    }
}
