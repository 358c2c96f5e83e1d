package unnamed

/** Base of the EventBus events and cached replies that carry one value of type T as their data. */
open class Payload<T>(val data: T)
