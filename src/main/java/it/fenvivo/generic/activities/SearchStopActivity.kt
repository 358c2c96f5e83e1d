/*
 * Runs a stop search in the action bar, showing recent stops until a query of at least three
 * characters is typed. Text changes are debounced on a private HandlerThread: each edit cancels
 * the pending search and posts a new one one second later. The search runs its request on that
 * thread and hands the stops back to the UI thread for the adapter. Choosing a stop returns it as
 * JSON and stores it in the recent list on a shared executor.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.VeryBaseActivity
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.smarticket.SearchStopsByPlaceResponse
import it.fenvivo.generic.utils.GsonWrapper
import unnamed.AppStorage
import unnamed.StopSuggestionAdapter
import unnamed.StopTime
import unnamed.StopsSearchRequest
import unnamed.ThreadPoolHolder

/**
 * Stop search interface: displays fields to search for places
 */
class SearchStopActivity : VeryBaseActivity(), TextWatcher, StopSuggestionAdapter.OnStopSelectedListener {

    /**
     * Message token shared by afterTextChanged and beforeTextChanged, so only the pending
     * debounced search is cancelled.
     */
    private val delayToken = 111
    private lateinit var handler : Handler
    /**
     * Worker thread whose looper backs handler; started in onCreate and quit in onDestroy.
     */
    private val handlerThread = HandlerThread("HandlerThread")
    private lateinit var etStopInput : AppCompatEditText
    private lateinit var clearMenuItem : MenuItem
    private lateinit var stopsSuggestionsAdapter : StopSuggestionAdapter

    companion object {
        /**
         * Runs on the handler thread and blocks on the request. On a null or failed response,
         * stops stays null and the adapter is given null, while the spinner is still hidden.
         */
        private fun searchStops(activity: SearchStopActivity, text : Editable) {
            activity.runOnUiThread {
                showLoading(activity)
            }
            var stops : java.util.ArrayList<StopTime>? = null
            val searchRequest = StopsSearchRequest(text, activity.applicationContext)
            var response: Response? = searchRequest.execute()
            if ( response != null && response.isSuccess ) {
                stops = (response as SearchStopsByPlaceResponse).stops!!
            }
            activity.runOnUiThread {
                showStops(activity, stops)
            }
        }

        private fun showStops(activity: SearchStopActivity, stops: java.util.ArrayList<StopTime>?) {
            activity.stopsSuggestionsAdapter.setStops(stops)
            activity.findViewById<ContentLoadingProgressBar>(R.id.loading)
                    .hide()
        }

        private fun showLoading(activity: SearchStopActivity) {
            activity.findViewById<ContentLoadingProgressBar>(R.id.loading)
                    .show()
        }


        /**
         * Runs on an executor thread. A stop already in the list, matched through indexOf and so
         * through StopTime equality, only gets a new selectionTime and is not added again. A new
         * stop is stamped and appended.
         */
        private fun addRecentStop(stop: StopTime) {
            val stops = AppStorage.getInstance().getRecentStops()
            val stopIndex = stops.indexOf(stop)
            if ( stopIndex != -1 ) {
                stops[stopIndex].selectionTime = System.currentTimeMillis()
                AppStorage.getInstance().saveRecentStops(stops)
            } else {
                stop.selectionTime = System.currentTimeMillis()
                stops.add(stop)
                // With six entries, sorting by StopTime's own ordering and removing index 5 leaves
                // five, so the list never grows past five.
                if ( stops.size > 5 ) {
                    //remove older
                    stops.sortDescending()
                    stops.removeAt(5)

                }
                AppStorage.getInstance().saveRecentStops(stops)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchstop)
        setSupportActionBar(findViewById<View>(R.id.appbar) as? Toolbar)
        val l = LinearLayoutManager(this);
        l.orientation = LinearLayoutManager.VERTICAL
        val recycler = findViewById<RecyclerView>(R.id.suggestions)
        recycler.layoutManager = l
        // The input field is built in code and placed as the action bar's custom view instead of a
        // title.
        etStopInput = AppCompatEditText(this)
        etStopInput.setHint(R.string.stop)
        etStopInput.setBackgroundColor(Color.TRANSPARENT)
        etStopInput.setSingleLine()
        val layoutParams : ViewGroup.LayoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        etStopInput.layoutParams = layoutParams
        // Clears the title flag, then sets the options to show the custom view.
        supportActionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE)
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.customView = etStopInput

        handlerThread.start()

        handler = Handler(handlerThread.looper)

        val recentStops = AppStorage.getInstance().getRecentStops()
        recentStops.sortDescending()
        // Recent stops are sorted the same way as in addRecentStop and shown before any search.
        stopsSuggestionsAdapter = StopSuggestionAdapter(this,recentStops,null,this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if ( menu != null ) {
            menu.clear()
        }
        menuInflater.inflate(R.menu.search_menu, menu)
        clearMenuItem = menu!!.findItem(R.id.mm_clear)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when ( item.itemId ) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.mm_clear -> {
                // Setting empty text runs the watcher: afterTextChanged sees length 0 and clears
                // the suggestions, and onTextChanged hides this item.
                etStopInput.setText("")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Detached while paused so edits then schedule no search; reattached in onResume.
        etStopInput.removeTextChangedListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Drops any pending search before the looper stops.
        handler.removeCallbacksAndMessages(null)
        handlerThread.quit()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        etStopInput.addTextChangedListener(this)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.suggestions).setAdapter(stopsSuggestionsAdapter)
    }

    override fun afterTextChanged(text: Editable?) {
        if ( text != null ) {
            // For example, "Ca" clears the list, while "Cag" schedules a search.
            if (text.length < 3) {
                stopsSuggestionsAdapter.setStops(null)
            } else {
                // Typing "Cagl" quickly: the post made for "Cag" is removed by beforeTextChanged
                // before "l" lands, and a new one is due one second after "l".
                handler.postAtTime({
                    searchStops(this, text)
                }, delayToken, SystemClock.uptimeMillis() + 1000)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // Runs before every edit, so a burst of typing leaves only the last post alive.
        handler.removeCallbacksAndMessages(delayToken)
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        clearMenuItem.setVisible(charSequence != null && charSequence.length > 0)
    }

    override fun onStopSelected(stop: StopTime) {
        val result = Intent()
        // The caller reads the chosen stop as JSON from the "stop" extra.
        result.putExtra("stop", GsonWrapper.getOrCreateGson().toJson(stop))
        //save recent stop
        ThreadPoolHolder.getExecutor()?.submit {
            addRecentStop(stop)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }
}
