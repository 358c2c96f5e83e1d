/*
 * A WorkManager worker that sends a batch of positions for one travel record. It reads the record
 * id and a JSON "data" list from its input and fails if either is missing or empty. It then sends
 * the deserialized positions in one request and maps the response to a result. Success and
 * unauthorized responses end the work. Any other outcome, including a null response, still reports
 * success but passes the unsent data and record id on as output.
 */
package it.fenvivo.generic.workers.tripassistant.tracker

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.reflect.TypeToken
import unnamed.RegisterPositionData
import unnamed.TravelPositionRequest
import unnamed.fromJsonType

class RegisterPositionsWorker(ctx: Context, workerParams: WorkerParameters) :
    Worker(ctx, workerParams) {

    companion object {
        private val TAG: String = RegisterPositionsWorker::class.java.simpleName
    }

    override fun doWork(): Result {
        var request: TravelPositionRequest
        val outputData: MutableMap<String, Any> = HashMap()

        val travelRecordId = inputData.getString("travelRecordId")
        Log.i(TAG, "TravelRecordId: $travelRecordId")

        if(travelRecordId.isNullOrEmpty()) {
            return Result.failure()
        }

        val positionsDataString = inputData.getString("data")
        Log.i(TAG, "RegisterPositionDataString: $positionsDataString")

        if(positionsDataString.isNullOrEmpty()) {
            return Result.failure()
        }

        val data : ArrayList<RegisterPositionData> = fromJsonType<ArrayList<RegisterPositionData>>(positionsDataString, object : TypeToken<ArrayList<RegisterPositionData>>() {}.type)
        val retryTravelRecordId = inputData.getString("retryTravelRecordId")

        // The spread operator passes the parsed list as the request's vararg positions.
        request =
            TravelPositionRequest(applicationContext, travelRecordId, *data.toTypedArray())

        // The request runs directly on the Worker's background thread.
        val response = request.execute()

        if (response?.isSuccess() == true) {
            return Result.success()
        } else if (response?.isUnauthorized() == true) {
            return Result.failure()
        }

        val builder = Data.Builder()
        builder.putString("retryData", positionsDataString)
        builder.putString("retrytravelRecordId", travelRecordId)
        // Reporting success instead of Result.retry() means WorkManager does not reschedule this
        // work; the unsent positions travel only in the output data.
        return Result.success(
            builder
                .build()
        )
    }
}
