package unnamed

/** EventBus event: the trip assistant's voice was switched on or off (the value is in AppStorage.isAssistantVolumeOn). */
class VolumeChangeEvent
