/*
 * Three aliases of one annotation, so Gson treats all three the same.
 */
package unnamed

import com.google.gson.annotations.SerializedName

/** The JSON name of a field: Gson's SerializedName, under the names the models use. */
typealias JsonField = SerializedName
typealias JsonName = SerializedName
typealias JsonKey = SerializedName
