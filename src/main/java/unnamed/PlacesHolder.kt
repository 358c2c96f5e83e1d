package unnamed

/** Holds the app's places client (set once at start, e.g. PlacesHolder.placesClient = PlacesClient.create(app, key)). */
object PlacesHolder {
    /**
     * Must be assigned before first read, or access throws.
     */
    lateinit var placesClient: PlacesClient
}
