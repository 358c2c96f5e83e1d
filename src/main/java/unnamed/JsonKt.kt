package unnamed

import it.fenvivo.generic.utils.GsonWrapper
import java.lang.reflect.Type

/**
 * Every helper reuses the GsonWrapper instance, so JSON settings stay the same wherever these are
 * called.
 */
fun <T> fromJson(json: String, classOfT: Class<T>): T {
    val gson = GsonWrapper.getOrCreateGson()
    return gson.fromJson(json, classOfT)
}

/**
 * Use this form for generic targets such as lists, whose element type a Class cannot carry.
 */
fun <T> fromJsonType(json: String, typeOfT: Type): T {
    val gson = GsonWrapper.getOrCreateGson()
    return gson.fromJson(json, typeOfT)
}

fun toJson(src: Any): String {
    val gson = GsonWrapper.getOrCreateGson()
    return gson.toJson(src)
}

/**
 * toJson under the name the intent/argument writers use; read the result back with fromJson.
 */
fun toJson2(src: Any): String = toJson(src)

@JvmName("toJson2Of")
fun Any.toJson2(): String = toJson(this)
