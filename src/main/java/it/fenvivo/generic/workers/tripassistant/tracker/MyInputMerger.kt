/*
 * A WorkManager input merger that combines several inputs into one Data object. Inputs whose
 * "data" string is missing or empty are dropped entirely. The others are parsed only to log each
 * position's timestamp and then copied whole into one map. Later inputs overwrite earlier keys, so
 * inputs A with data "[p1]" and B with data "[p2]" merge to data "[p2]", not a combined list.
 */
package it.fenvivo.generic.workers.tripassistant.tracker

import android.util.Log
import androidx.work.Data
import androidx.work.InputMerger
import com.google.gson.reflect.TypeToken
import unnamed.DateUtils
import unnamed.RegisterPositionData
import unnamed.fromJsonType

class MyInputMerger : InputMerger() {

    companion object {
        private val TAG: String = MyInputMerger::class.java.simpleName
    }

    override fun merge(inputs: MutableList<Data>): Data {
        val builder = Data.Builder()
        val mergedInputs: MutableMap<String, Any> = HashMap()
        for (input in inputs) {
            val data = input.getString("data")
            if (!data.isNullOrEmpty()) {
                val positions : ArrayList<RegisterPositionData> = fromJsonType<ArrayList<RegisterPositionData>>(data, object : TypeToken<ArrayList<RegisterPositionData>>() {}.type)
                for (position in positions) {
                    Log.i(TAG, "Merging position at ${DateUtils.formatTimestamp(position.timestamp)}")
                }
                mergedInputs.putAll(input.keyValueMap)
            }
        }
        builder.putAll(mergedInputs)
        return builder.build()
    }
}
