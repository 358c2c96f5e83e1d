package unnamed

/** EventBus event: the shown data changed and the screens listening should redraw or reload it. */
class RefreshEvent
