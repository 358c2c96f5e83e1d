package unnamed

/** Posted by HomeFragment when the favourites toggle changes: isRunning = favourites mode on. */
class FavoritesEvent(val isRunning: Boolean)
