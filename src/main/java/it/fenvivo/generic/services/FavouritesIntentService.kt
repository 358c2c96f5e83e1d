/*
 * Keeps locally stored favourite stops in step with the server. Static helpers enqueue intents
 * carrying an action and either a stop or a stop id, and onHandleWork dispatches on that action.
 * Each change is first written to the ObjectBox Stop box with favouriteStateSaved false. The stop
 * is marked saved or deleted only after the server call succeeds, so syncUnsavedStops can later
 * retry any stop still flagged unsaved.
 */
package it.fenvivo.generic.services

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.model.infomobile.StopEntityInfo

import kotlin.jvm.JvmStatic

import unnamed.AddFavouriteRequest
import unnamed.AppStorage
import unnamed.StopInfoRequest
import unnamed.fromJson
import unnamed.toJson

class FavouritesIntentService : JobIntentService() {

  companion object {
    private const val JOB_ID = 2244
    private const val ACTION_ADD_TO_FAVORITES = "ADD_TO_FAVORITES"
    private const val ACTION_REMOVE_FROM_FAVOURITES = "REMOVE_FROM_FAVOURITES"
    private const val ACTION_SYNC_UNSAVED_STOPS = "SYNC_UNSAVED_STOPS"

    private const val EXTRA_STOP = "extra_stop"
    private const val EXTRA_STOP_ID = "extra_stop_id"

    @JvmStatic
    fun add(context: Context, stop: Stop) {
      val intent = Intent(context, FavouritesIntentService::class.java)
        .apply {
          action = ACTION_ADD_TO_FAVORITES
          // The stop is sent as a JSON string, and onHandleWork rebuilds it with fromJson.
          putExtra(EXTRA_STOP, toJson(stop))
        }
      enqueueWork(
        context, FavouritesIntentService::class.java, JOB_ID, intent
      )
    }

    @JvmStatic
    fun remove(context: Context, stopId: String) {
      val intent = Intent(context, FavouritesIntentService::class.java)
        .apply {
          action = ACTION_REMOVE_FROM_FAVOURITES
          putExtra(EXTRA_STOP_ID, stopId)
        }
      enqueueWork(
        context, FavouritesIntentService::class.java, JOB_ID, intent
      )
    }

    @JvmStatic
    fun syncUnsaved(context: Context) {
      val intent = Intent(context, FavouritesIntentService::class.java)
        .apply {
          action = ACTION_SYNC_UNSAVED_STOPS
        }
      enqueueWork(
        context, FavouritesIntentService::class.java, JOB_ID, intent
      )
    }
  }

  override fun onHandleWork(intent: Intent) {
    val action = intent.action
    if (action != null) when (action) {
      ACTION_ADD_TO_FAVORITES -> {
        // The add helper always sets this extra, so a missing value would throw here.
        val stopJson = intent.getStringExtra(EXTRA_STOP)!!
        addToFavourites(fromJson(stopJson, Stop::class.java))
      }
      ACTION_REMOVE_FROM_FAVOURITES -> {
        val stopId = intent.getStringExtra(EXTRA_STOP_ID) ?: return
        removeFromFavourites(stopId)
      }
      ACTION_SYNC_UNSAVED_STOPS -> {
        syncUnsavedStops()
      }
    }
  }

  /**
   * Marks the stop as a favourite and stores it before any network call, so the choice persists
   * even when the request is skipped or fails. With no stored token, the stop stays unsaved until
   * a later sync.
   */
  fun addToFavourites(stop: Stop) {
    val boxStops = MyApplication.boxStore?.boxFor(Stop::class.java) ?: return
    stop.isFavourite = true
    stop.favouriteStateSaved = false
    boxStops.put(stop)

    if (AppStorage.getInstance().getToken() != null) {
      val response = AddFavouriteRequest(stop.stopId!!, this).execute()
      if (response != null && response.isSuccess) {
        // This second put records that the server accepted the change, which removes the stop from
        // the unsaved set.
        stop.favouriteStateSaved = true
        boxStops.put(stop)
      }
    }
  }

  /**
   * Does nothing if the box is unavailable or no stored stop has this id; only the first match is
   * used.
   */
  fun removeFromFavourites(stopId: String) {
    val boxStops = MyApplication.boxStore?.boxFor(Stop::class.java) ?: return
    val stop: Stop = boxStops.query()
      .equal(StopEntityInfo.stopIdProperty, stopId)
      .build()
      .find()
      .getOrNull(0) ?: return

    if (AppStorage.getInstance().getToken() != null) {
      stop.isFavourite = false
      stop.favouriteStateSaved = false
      boxStops.put(stop)
      val response = StopInfoRequest(stopId, this).execute()
      // A success or an unauthorized reply deletes the row; any other result leaves it stored as
      // non-favourite and unsaved, so syncUnsavedStops retries it.
      if ((response != null && response.isSuccess) || (response != null && response.isUnauthorized)) {
        boxStops.remove(stop)
      }
    } else {
      // Without a token, the stop is deleted at once and nothing is sent.
      boxStops.remove(stop)
    }
  }

  /**
   * Retries each stop flagged unsaved, replaying add or remove according to its isFavourite state;
   * a stop whose retry fails again stays flagged for the next run.
   */
  fun syncUnsavedStops() {
    val boxStops = MyApplication.boxStore?.boxFor(Stop::class.java) ?: return

    val stops: List<Stop> = boxStops.query()
      .equal(
        StopEntityInfo.favouriteStateSavedProperty, false
      )
      .build().find()
    for (stop in stops) {
      if (stop.isFavourite) {
        addToFavourites(stop)
      } else {
        removeFromFavourites(stop.stopId!!)
      }
    }
  }

}
