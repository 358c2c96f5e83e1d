package unnamed;

/** A camera change for MapController.moveCamera/animateCamera (the xms CameraUpdate), made by CameraUpdates. */
public abstract class CameraUpdate {
    /** The camera after this change on the given map; may throw when the map has no size yet. */
    abstract CameraPosition resolve(MapController map);
}
