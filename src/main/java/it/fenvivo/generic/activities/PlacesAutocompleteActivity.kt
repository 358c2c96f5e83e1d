/*
 * Lets the user pick a place by typing a query, choosing from suggestions and recent picks, or
 * handing off to a map picker, and returns the choice to the caller as JSON under the "result"
 * extra. Text changes are debounced on a Handler: the loading indicator appears after a short
 * delay and the query is sent to SearchSuggestionAdapter after a longer one. Both callbacks share
 * one token, so each keystroke cancels the pending work. A selected suggestion that lacks
 * coordinates is completed through a place-details lookup before it is stored in the local box and
 * returned. A result coming back from the map picker is stored the same way and forwarded
 * unchanged.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.VeryBaseActivity
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.infomobile.TeseoPlaceResponse
import it.fenvivo.generic.utils.GsonWrapper
import kotlin.concurrent.thread
import unnamed.AppStorage
import unnamed.PlaceDetailRequest
import unnamed.PlaceRequest
import unnamed.PlaceResult
import unnamed.PlacesHolder
import unnamed.SearchResultStore
import unnamed.SearchSuggestionAdapter
import unnamed.StopBox
import unnamed.UiHelper
import unnamed.toJson2

/**
 * Acts as the text watcher for the custom action-bar input and as the listener for suggestion
 * clicks. The watcher is attached only between onResume and onPause.
 */
class PlacesAutocompleteActivity : VeryBaseActivity(), TextWatcher,
        SearchSuggestionAdapter.SuggestionListener {
    companion object {

        private const val EXTRA_SHOW_SELECT_ON_MAP = "key_show_select_on_map"
        private const val EXTRA_SHOW_YOUR_LOCATION = "key_show_your_location"

        /**
         * Both flags default to true in onCreate when the extras are absent.
         */
        fun createIntent(context: Context,
                         showSelectOnMap: Boolean,
                         showYourLocation: Boolean): Intent =
                Intent(context, PlacesAutocompleteActivity::class.java).apply {
                    putExtra(EXTRA_SHOW_SELECT_ON_MAP, showSelectOnMap)
                    putExtra(EXTRA_SHOW_YOUR_LOCATION, showYourLocation)
                }

        /**
         * Launches through the fragment, so the fragment receives the result. Request code 121 is
         * the same one used for the map picker below.
         */
        fun startFrom(ctx: Context, fragment: Fragment,
                      showSelectOnMap: Boolean, showYourLocation: Boolean) {
            fragment.startActivityForResult(createIntent(ctx, showSelectOnMap, showYourLocation),
                    121)
        }

    }

    private lateinit var adapter: SearchSuggestionAdapter
    private var resultBox: StopBox<SearchResult>? = null
    private var showSelectOnMap: Boolean = true
    private var showYourLocation: Boolean = true
    private lateinit var etPlaceInput: AppCompatEditText
    private lateinit var clearMenuItem: MenuItem
    /**
     * Tags every delayed callback posted on handler, so removeCallbacksAndMessages(handlerToken)
     * cancels the pending showLoading and filterAdapter calls together.
     */
    private val handlerToken = 111
    /**
     * Assigned from the TalkBack check in onCreate. When it is true, afterTextChanged ignores
     * typing, and queries run only through the keyboard search action.
     */
    private var networkAvailable: Boolean = false
    /**
     * Filled once in onCreate from the stored results, sorted by SearchResult's own ordering, and
     * passed to the adapter.
     */
    private val recentResults: ArrayList<SearchResult> = ArrayList<SearchResult>()
    private val handler: Handler = Handler()
    /**
     * Registered in onResume and removed in onPause. With TalkBack on, it announces the suggestion
     * count as a toast after each data change.
     */
    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            if (UiHelper.isTalkBackEnabled(applicationContext)) {
                adapter.run {
                    val count = getSearchResultCount()
                    Toast.makeText(this@PlacesAutocompleteActivity,
                            resources.getQuantityString(R.plurals.pla_items_num, count, count),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The adapter calls this to open the map picker. Its result comes back through
     * onActivityResult, which forwards it and finishes this screen.
     */
    override fun onSearchCleared() {
        startActivityForResult(Intent(this@PlacesAutocompleteActivity, SelectOnMapActivity::class.java),
                121)
    }

    /**
     * A result is returned at once when it has a position and either no place id or an existing
     * viewport. Otherwise its details are fetched first, which requires a non-null placeId.
     */
    override fun onResultSelected(result: SearchResult) {
        if (result.position != null && (result.placeId.isNullOrEmpty() || result.viewport != null)) {
            resultBox?.let { SearchResultStore.persistResult(it, result) }
            returnResult(result)
            return
        }

        // With this storage flag set, details come from PlaceDetailRequest on a worker thread. If
        // the response is null or unsuccessful, nothing is returned and the screen stays open.
        if (AppStorage.getInstance().usesGsPlaces()) {
            thread {
                val response = PlaceDetailRequest(applicationContext,
                        result.placeId!!).execute()
                if (response != null && response.isSuccess) {
                    val placeDetail = (response as TeseoPlaceResponse).data!!
                    result.viewport = placeDetail.geometry!!.viewport!!.toLatLngBounds()!!
                    result.position = placeDetail.geometry!!.location!!.toLatLng()!!
                    resultBox?.let { SearchResultStore.persistResult(it, result) }
                    returnResult(result)
                }
            }
        } else {
            // The callback assigns position and viewport even when placeResult is null, so they
            // may become null. The result is still persisted and returned.
            PlacesHolder.placesClient.fetchPlace(PlaceRequest(result.placeId!!)
            ) { placeResult: PlaceResult? ->

                result.position = placeResult?.place?.latLng
                result.viewport = placeResult?.place?.viewport
                resultBox?.let { SearchResultStore.persistResult(it, result) }
                returnResult(result)
            }
        }
    }

    override fun onMoreClick() {
        returnResult(SearchResult.createCurrentPosition())
    }

    private fun showLoading() {
        findViewById<ContentLoadingProgressBar>(R.id.progressBar).show()
    }

    private fun hideLoading() {
        findViewById<ContentLoadingProgressBar>(R.id.progressBar).hide()
    }

    /**
     * Sends the query and hides the progress bar on the next adapter change. Each call registers
     * an additional observer.
     */
    private fun filterAdapter(text: Editable) {
        adapter.updateQuery(text)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                runOnUiThread { hideLoading() }
            }
        })
    }

    /**
     * An empty field cancels pending work and clears the query immediately. Non-empty text
     * schedules filtering 1500 ms later. For example, keys typed at 0 ms and 300 ms trigger a
     * single query at about 1800 ms, because the second beforeTextChanged cancels the first post.
     */
    override fun afterTextChanged(s: Editable?) {
        if (s == null) {
            return
        }
        if (networkAvailable) {
            return
        }
        if (s.isEmpty()) {
            handler.removeCallbacksAndMessages(handlerToken)

            adapter.updateQuery(s)

            runOnUiThread { hideLoading() }

        } else {
            handler.postAtTime({ filterAdapter(s) }, handlerToken,
                    SystemClock.uptimeMillis() + 1500)
        }
    }

    /**
     * Marks the result as set before serializing it, so the caller receives isSet = true.
     */
    private fun returnResult(result: SearchResult) {
        result.isSet = true
        val returnIntent = Intent()
        returnIntent.putExtra("result", result.toJson2())
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    /**
     * Runs before every edit, so a fresh 500 ms loading delay replaces any pending loading or
     * filtering callback.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        handler.removeCallbacksAndMessages(handlerToken)
        handler.postAtTime({ showLoading() }, handlerToken,
                SystemClock.uptimeMillis() + 500)
    }

    /**
     * Any result, including a cancel with null data, finishes this screen with the same code and
     * data. Non-null data is parsed as a SearchResult and persisted first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val result = GsonWrapper.getOrCreateGson().fromJson<SearchResult>(
                    data.getStringExtra("result"), SearchResult::class.java)
            resultBox?.let { SearchResultStore.persistResult(it, result) }
        }
        setResult(resultCode, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_places_autocomplete)

        setSupportActionBar(findViewById<View>(R.id.toolbar) as? Toolbar)

        intent?.let {
            showSelectOnMap = it.getBooleanExtra(EXTRA_SHOW_SELECT_ON_MAP, true)
            showYourLocation = it.getBooleanExtra(EXTRA_SHOW_YOUR_LOCATION, true)
        }
        // If no box store exists, resultBox stays null, there are no recent results, and no result
        // is ever persisted.
        resultBox = MyApplication.boxStore?.boxFor(SearchResult::class.java)
        resultBox?.let {
            recentResults.addAll(it.all)
            recentResults.sortDescending()
        }

        findViewById<RecyclerView>(R.id.listViewSuggest).layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        etPlaceInput = LayoutInflater.from(this).inflate(R.layout.places_autocomplete_edit_text, null)
                as AppCompatEditText
        etPlaceInput.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        // The keyboard search action queries immediately with trimmed text, bypassing the
        // debounce.
        etPlaceInput.setOnEditorActionListener(TextView.OnEditorActionListener { view: TextView, i: Int, event: KeyEvent? ->
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                adapter.updateQuery(view.text.trim())
                return@OnEditorActionListener true
            }
            return@OnEditorActionListener false
        })
        // Hides the title and shows the input field as the custom view in its place.
        supportActionBar?.apply {
            setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE) // there is another editText
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(etPlaceInput)
        }
        // Created after the intent flags and recent results are loaded, because it receives both.
        adapter = SearchSuggestionAdapter(this, showSelectOnMap, showYourLocation,
                recentResults, this)
        networkAvailable = UiHelper.isTalkBackEnabled(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        menuInflater.inflate(R.menu.menu_places_autocomplete, menu)
        // clearMenuItem is first assigned here. onTextChanged reads it, so the menu must exist
        // before text changes arrive.
        clearMenuItem = menu!!.findItem(R.id.mm_clear)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mm_clear -> {
                // Setting empty text goes through the watcher: pending callbacks are cancelled and
                // the query is cleared.
                etPlaceInput.setText("")
            }
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Detaching the watcher here and reattaching it in onResume keeps edits from scheduling work
     * while paused.
     */
    override fun onPause() {
        etPlaceInput.removeTextChangedListener(this)
        adapter.unregisterAdapterDataObserver(adapterObserver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        etPlaceInput.addTextChangedListener(this)
        findViewById<RecyclerView>(R.id.listViewSuggest).adapter = adapter
        supportActionBar?.run {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        adapter.registerAdapterDataObserver(adapterObserver)
        UiHelper.setActivityTitleRes(this, R.string.pla_choose_position)
        logScreenView("scegli posizione testuale")
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The clear action is visible only while the field has text.
        clearMenuItem.isVisible = s != null && s.isNotEmpty()
    }


}
