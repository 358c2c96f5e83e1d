/*
 * Background job that, given a travel record id, a user activity id or both, runs the matching
 * request for each id supplied. Callers go through start, which attaches only non-empty ids, and
 * the work then runs later through JobIntentService.
 */
package it.fenvivo.generic.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import unnamed.TravelRecordRequest
import unnamed.UserActivityRequest

class CloseLegAndTravelRecordIntentService : JobIntentService() {

    companion object {

        fun start(ctx: Context, travelRecordId: String?, userActivityId: String?) {
            val intent = Intent(ctx, CloseLegAndTravelRecordIntentService::class.java)
            if (travelRecordId != null && travelRecordId.isNotEmpty()) {
                intent.putExtra("key_travel_record_id", travelRecordId)
            }
            if (userActivityId != null && userActivityId.isNotEmpty()) {
                intent.putExtra("key_user_activity_id", userActivityId)
            }
            enqueueWork(ctx, CloseLegAndTravelRecordIntentService::class.java, 2, intent)
        }

    }

    override fun onHandleWork(intent: Intent) {
        val travelRecordID = intent.getStringExtra("key_travel_record_id")
        val userActivityID = intent.getStringExtra("key_user_activity_id")
        // The user activity request runs before the travel record request, and each runs only when
        // its extra is present.
        userActivityID?.let {
            UserActivityRequest(it, "", this).execute()
        }
        travelRecordID?.let {
            TravelRecordRequest(this, it).execute()
        }
    }

}
