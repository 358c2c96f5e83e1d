package unnamed

/** The Google and the Huawei object behind one xms adapter; exactly one of them is set. */
class ServicePair(val gms: Any?, val hms: Any?)
