package it.fenvivo.generic.workers.tripassistant.tracker

import android.util.Log
import androidx.work.Data
import unnamed.DateUtils
import unnamed.RegisterPositionData
import unnamed.bm
import unnamed.fromJsonType
import unnamed.jk0

class MyInputMerger : bm() {

    companion object {
        private val TAG: String = MyInputMerger::class.java.simpleName
    }

    /**
     * Inputs with a missing or empty "data" are skipped. Later inputs overwrite earlier keys, so
     * with A data="[p1]" and B data="[p2]" the output's data is "[p2]".
     */
    override fun b(inputs: MutableList<Data>): Data {
        val builder = Data.Builder()
        val mergedInputs: MutableMap<String, Any> = HashMap()
        for (input in inputs) {
            val data = input.getString("data")
            if (!data.isNullOrEmpty()) {
                // Parsed only to log each position's timestamp.
                val positions : ArrayList<RegisterPositionData> = fromJsonType<ArrayList<RegisterPositionData>>(data, object : jk0<ArrayList<RegisterPositionData>>() {}.e())
                for (position in positions) {
                    Log.i(TAG, "Merging position at ${DateUtils.formatTime(position.timestamp)}")
                }
                mergedInputs.putAll(input.keyValueMap)
            }
        }
        builder.putAll(mergedInputs)
        return builder.build()
    }
}
