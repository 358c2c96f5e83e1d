/*
 * Plans a journey between a departure and a destination point at a chosen time, then shows the
 * suggested itineraries in a bottom sheet. Tapping a field calls openPlacesSearch, which records
 * editTarget and launches the autocomplete screen. onActivityResult decodes the chosen
 * SearchResult, resolves its coordinates if they are missing, and applySearchResult stores it on
 * the side named by editTarget. Times come either from DateTimePickerFragment through
 * pickerCallback or from onTimeSet, and both go through evaluateTimeUi, which sets timeMillis. The
 * search button runs startSearch, whose task result comes back through onTaskFinished to
 * handleResponse; pickerOptions must be built in onCreate before any evaluateTimeUi call that
 * carries a time.
 */
package unnamed

import it.fenvivo.generic.R
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker
import com.google.android.material.bottomsheet.BottomSheetBehavior

import it.fenvivo.generic.MyApplication
import it.fenvivo.generic.activities.PlacesAutocompleteActivity
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.rest.response.infomobile.PathResponse
import it.fenvivo.generic.utils.GsonWrapper
import it.fenvivo.generic.views.SmartRecyclerView

import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.Future

/**
 * Subclasses supply the four abstract hooks that decide editability, time-switch layout,
 * auto-location and first-start restore. The host activity must implement PlannerListener, which
 * onAttach enforces by throwing.
 */
abstract class PlannerFragment : BaseFragment(), View.OnClickListener, TimePickerDialog.OnTimeSetListener, SuggestedPathAdapter.SuggestedPathListener {

    /**
     * Receives a route change whenever a point is set, swapped or applied, plus options and buy
     * requests from the matching buttons.
     */
    interface PlannerListener {
        fun onOptionsRequested()
        fun onRoutesChanged(departure: SearchResult, destination: SearchResult)
        fun onBuyRequested(departure: SearchResult, destination: SearchResult, rules: String?)
    }

    /**
     * Chosen departure time in epoch milliseconds. While it is null the search button stays
     * disabled and startSearch shows a no-data toast; the value -123L makes startSearch use the
     * current time instead.
     */
    private var timeMillis: Long? = null
    /**
     * Written only by startSearch, so it holds the time the last search was issued for, or null if
     * that search had no time.
     */
    private var calendar: Calendar? = null
    private var listener: PlannerListener? = null
    private lateinit var pickerOptions: SublimeOptions
    private var resultsView: SmartRecyclerView? = null
    private var adapter: SuggestedPathAdapter? = null
    private var searchResultBox: StopBox<SearchResult>? = null
    /**
     * Future of the running path task; cancelled before each new search and by cancelPendingWork.
     */
    private var pendingRequest: Future<*>? = null
    /**
     * Both points start as not-set placeholders and are never null, so the code tests isSet rather
     * than null.
     */
    private var departure: SearchResult = SearchResult.createNotSet()
    private var destination: SearchResult = SearchResult.createNotSet()

    /**
     * Set once, on the first fix with accuracy under 20 metres, and never reset to false in this
     * class.
     */
    @Volatile
    private var locationFixed = false

    /**
     * One-shot flag, cleared by onResume right before it starts the search.
     */
    private var resumeSearch = false

    /**
     * Null until onViewCreated; every state check uses a safe call, so before that the sheet
     * handling is skipped.
     */
    private var bottomSheet: BottomSheetBehavior<View>? = null

    /**
     * Makes sure the initial field fill, listener notification and restoreState run only on the
     * first onStart.
     */
    private var firstStart = true
    /**
     * Edit text that was clicked
     */
    private var editTarget = EditTarget.DESTINATION

    /**
     * Time picker callback
     */
    private val pickerCallback: DateTimePickerFragment.Callback = object : DateTimePickerFragment.Callback {
        // The picker's Calendar month is zero-based, so one is added here and evaluateTimeUi
        // subtracts it again; March gives MONTH 2, which is passed as 3. A null date falls back to
        // today.
        override fun onDateTimeSelected(date: SelectedDate?, timeHour: Int, timeMin: Int, recurrenceOption: SublimeRecurrencePicker.RecurrenceOption?, recurrenceRule: String?) {
            val day: Int
            val month: Int
            val year: Int
            if (date != null) {
                day = date.firstDate[Calendar.DAY_OF_MONTH]
                month = date.firstDate[Calendar.MONTH] + 1
                year = date.firstDate[Calendar.YEAR]
            } else {
                val now = Calendar.getInstance()
                day = now[Calendar.DAY_OF_MONTH]
                month = now[Calendar.MONTH] + 1
                year = now[Calendar.YEAR]
            }
            // A minute of 60 is turned into 0 with the hour left as it is, so 14:60 becomes 14:00.
            val phony = if (timeMin == 60) 0 else timeMin
            logEvent("scegli_orario_pianifica")
            evaluateTimeUi(timeHour, phony, year, month, day)
        }

        override fun onCancelled() {
            // No-op
        }
    }

    abstract fun canEditFields(): Boolean

    abstract fun isTimeSwitchVisible(): Boolean

    abstract fun isAutoLocateEnabled(): Boolean

    /**
     * Called once, on the first start of the fragment
     */
    abstract fun restoreState()

    fun getTimeMillis(): Long? {
        return timeMillis
    }

    fun setTimeMillis(timeMillis: Long?) {
        this.timeMillis = timeMillis
    }

    fun getCalendar(): Calendar? {
        return calendar
    }

    fun getDeparture(): SearchResult {
        return departure
    }

    fun getDestination(): SearchResult {
        return destination
    }

    override fun getScreenName(): String
        = "pianifica"

    fun setResumeSearch(resume: Boolean) {
        resumeSearch = resume
    }

    /**
     * Swap departure location with destination location reciprocally
     */
    fun swapLocations() {
        // Set points are passed through SearchResult's constructor and unset ones are replaced by
        // fresh not-set results before the two sides trade places.
        val dep = if (departure.isSet) SearchResult(departure) else SearchResult.createNotSet()
        val dest = if (destination.isSet) SearchResult(destination) else SearchResult.createNotSet()
        departure = dest
        destination = dep
        // Both fields are redrawn because each side's text now belongs to the other edit box.
        updateDepartureField()
        updateDestinationField()
        notifyListener()
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return true
    }

    override fun getRootLayout(): CoordinatorLayout {
        // Throws if the view is gone or has no coordinator, so it may only be called while the
        // view exists.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun cancelPendingWork() {
        cancelPendingRequest()
    }

    /**
     * Update the state of the search button, when everything is ok to perform a search
     */
    fun updateSearchButton() {
        // The button is enabled only when both points are set and a time has been chosen.
        view?.findViewById<AppCompatButton>(R.id.searchButton)?.isEnabled = destination.isSet && departure.isSet && timeMillis != null
    }

    /**
     * Update the user interface to match provided date.
     */
    fun evaluateTimeUi(hourOfDay: Int? = null, minute: Int? = null, year: Int? = null, month: Int? = null, day: Int? = null) {
        // The month is one-based. Called with no arguments, it only refreshes the label to "now"
        // or "defined". A time in the past shows a toast and returns without changing timeMillis;
        // for example, at 10:30 today a choice of 10:15 is rejected, while 10:45 is stored and
        // shown in the "today" format.
        val hasTime = hourOfDay != null && minute != null
        val now = Calendar.getInstance()
        // Seconds and milliseconds are zeroed on both calendars, so they are compared minute by
        // minute and picking the current minute is accepted, since after() is false when the two
        // are equal.
        now[Calendar.SECOND] = 0
        now[Calendar.MILLISECOND] = 0
        val chosen = Calendar.getInstance()
        chosen[Calendar.SECOND] = 0
        chosen[Calendar.MILLISECOND] = 0
        if (hasTime) {
            chosen[Calendar.HOUR_OF_DAY] = hourOfDay!!
            chosen[Calendar.MINUTE] = minute!!
        }
        val sameDay: Boolean
        if (year != null && month != null && day != null) {
            // chosen still holds today's date at this point, so sameDay means the given date is
            // today; only a different date is written into chosen.
            sameDay = year == chosen[Calendar.YEAR] && month - 1 == chosen[Calendar.MONTH] && day == chosen[Calendar.DAY_OF_MONTH]
            if (!sameDay) {
                chosen[Calendar.YEAR] = year
                chosen[Calendar.MONTH] = month - 1
                chosen[Calendar.DAY_OF_MONTH] = day
            }
        } else {
            sameDay = true
        }
        if (hasTime) {
            if (now.after(chosen)) {
                Toast.makeText(attachedContext!!, R.string.old_datetime_selected, Toast.LENGTH_SHORT).show()
                return
            }
            setTimeMillis(chosen.timeInMillis)
            // Writing the choice back into pickerOptions makes the picker open on the last
            // accepted time and date next time.
            pickerOptions.setTimeParams(hourOfDay!!, minute!!, true)
            pickerOptions.setDateParams(chosen)
            if (sameDay) {
                view?.findViewById<AppCompatTextView>(R.id.timeText)!!.text = getString(R.string.planner_time_today, hourOfDay, minute)
            } else {
                // Another day is shown with the day and month as passed in, the month already
                // one-based.
                view?.findViewById<AppCompatTextView>(R.id.timeText)!!.text = getString(R.string.planner_time_date, day, month, hourOfDay, minute)
            }
        } else {
            // With no time passed, the label says "now" until a time has been stored, and
            // "defined" afterwards.
            if (getTimeMillis() == null) {
                view?.findViewById<AppCompatTextView>(R.id.timeText)!!.text = getString(R.string.planner_time_now)
            } else {
                view?.findViewById<AppCompatTextView>(R.id.timeText)!!.setText(R.string.planner_time_defined)
            }
        }
        updateSearchButton()
    }

    fun applySearchResult(result: SearchResult) {
        // editTarget was set by openPlacesSearch before the autocomplete screen opened, so the
        // result lands on the side the user tapped.
        if (editTarget == EditTarget.DEPARTURE) {
            departure = result
            updateDepartureField()
        } else {
            destination = result
            updateDestinationField()
        }
        notifyListener()
        updateSearchButton()
    }

    fun updateDepartureField() {
        val sb = StringBuilder()
        // With TalkBack on, the field text starts with a spoken "departure" label, because the
        // form containers are hidden from accessibility in onViewCreated.
        if (UiHelper.isTalkBackEnabled(appContext!!)) {
            sb.append(getString(R.string.planner_dep))
            sb.append(" ")
        }
        // A my-position result shows the localized label rather than its display text.
        if (departure.isMyPosition) {
            sb.append(getString(R.string.my_position))
        } else {
            sb.append(departure.displayText)
        }
        view?.findViewById<AppCompatEditText>(R.id.departureEdit)?.setText(sb.toString())
    }

    fun updateDestinationField() {
        val sb = StringBuilder()
        if (UiHelper.isTalkBackEnabled(appContext!!)) {
            sb.append(getString(R.string.planner_dest))
            sb.append(" ")
        }
        if (destination.isMyPosition) {
            sb.append(getString(R.string.my_position))
        } else {
            sb.append(destination.displayText)
        }
        view?.findViewById<AppCompatEditText>(R.id.destinationEdit)?.setText(sb.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 121 is handled. The "result" extra holds the
        // SearchResult as JSON, and the !! throws if it decodes to null.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            val json = data?.getStringExtra("result")
            val gson = GsonWrapper.getOrCreateGson()
            val result = gson.fromJson(json, SearchResult::class.java)!!
            // Resolve the place position if needed
            if (!result.isMyPosition && result.position == null) {
                // A place without coordinates that has a non-empty place id is fetched
                // asynchronously. Once the position and viewport are filled in, it is persisted
                // when a box is available and then applied. The return keeps it from being applied
                // before its coordinates arrive.
                result.placeId?.takeIf { it.isNotEmpty() }?.let { placeId ->
                    val request = PlaceRequest(placeId)
                    PlacesHolder.placesClient.fetchPlace(request) { response ->
                        val place = response.place
                        result.position = place.latLng
                        result.viewport = place.viewport
                        if (getSearchResultBox() != null) {
                            SearchResultStore.persistResult(getSearchResultBox()!!, result)
                        }
                        applySearchResult(result)
                    }
                    return
                }
            }
            // Choosing my position needs a valid session; otherwise a login is requested and the
            // result is dropped.
            if (result.isMyPosition && !isSessionValid) {
                requestLogin()
                return
            }
            applySearchResult(result)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is the host context itself and is released in onDetach, so every call to it
        // uses a safe call.
        if (context is PlannerListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnPlannerFragmentInteractionListener")
        }
    }

    override fun onClick(v: View?) {
        // The field, swap and time taps first close an expanded results sheet and use up that tap,
        // so a second tap is needed to act on them.
        when (v?.id) {
            R.id.swapButton -> {
                if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet!!.state = BottomSheetBehavior.STATE_HIDDEN
                    return
                }
                if (canEditFields()) {
                    logEvent("inverti_coordinate")
                    // The swap icon toggles between 0 and 180 degrees over 200 ms, so each swap
                    // visibly flips it.
                    if (view?.findViewById<AppCompatImageButton>(R.id.swapButton)!!.rotation == 0f) {
                        view?.findViewById<AppCompatImageButton>(R.id.swapButton)!!.animate().rotation(180f).setDuration(200).start()
                    } else {
                        view?.findViewById<AppCompatImageButton>(R.id.swapButton)!!.animate().rotation(0f).setDuration(200).start()
                    }
                    swapLocations()
                }
            }
            R.id.destinationEdit -> {
                if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet!!.state = BottomSheetBehavior.STATE_HIDDEN
                    return
                }
                if (canEditFields()) {
                    openPlacesSearch(EditTarget.DESTINATION)
                }
            }
            R.id.departureEdit -> {
                if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet!!.state = BottomSheetBehavior.STATE_HIDDEN
                    return
                }
                if (canEditFields()) {
                    openPlacesSearch(EditTarget.DEPARTURE)
                }
            }
            R.id.timeText -> {
                if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet!!.state = BottomSheetBehavior.STATE_HIDDEN
                    return
                }
                showTimePicker()
            }
            R.id.searchButton -> {
                // The checks run in order: departure set, destination set, and then, only when a
                // point is my position, location enabled, valid session, and a known last
                // location.
                if (!departure.isSet) {
                    if (isAddedAndStarted) {
                        Toast.makeText(attachedContext!!, R.string.planner_select_departure, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                if (!destination.isSet) {
                    if (isAddedAndStarted) {
                        Toast.makeText(attachedContext!!, R.string.planner_select_destination, Toast.LENGTH_SHORT).show()
                    }
                    return
                }
                // The current position is needed when one of the points is "my position"
                if (departure.isMyPosition || destination.isMyPosition) {
                    if (!isLocationEnabled) {
                        baseActivity?.showLocationSettingsDialog()
                        return
                    }
                    if (!isSessionValid) {
                        requestLogin()
                        return
                    }
                    if (lastLocation == null) {
                        if (isAddedAndStarted) {
                            Toast.makeText(attachedContext!!, R.string.position_not_available, Toast.LENGTH_SHORT).show()
                        }
                        return
                    }
                }
                logEvent("cerca_itinerari")
                startSearch()
            }
            R.id.optionsButton -> listener?.onOptionsRequested()
            // The buy request always passes null rules from here.
            R.id.buyButton -> listener?.onBuyRequested(departure, destination, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The date range runs from now to the same moment in year 2099, so past dates cannot be
        // picked. The picker opens on the time page with both pages active.
        setHasOptionsMenu(true)
        val now = Calendar.getInstance()
        run {
            pickerOptions = SublimeOptions()
            pickerOptions.setToggleRangeWithoutLongPress(false)
            pickerOptions.setAnimateLayoutChanges(true)
            pickerOptions.setCanPickDateRange(false)
            pickerOptions.setDateParams(now)
            pickerOptions.setPickerToShow(SublimeOptions.Picker.TIME_PICKER)
            pickerOptions.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER or SublimeOptions.ACTIVATE_TIME_PICKER)
            pickerOptions.setTimeParams(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE], true)
            val start = now.timeInMillis
            now[Calendar.YEAR] = 2099
            pickerOptions.setDateRange(start, now.timeInMillis)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_planner, container, false)
        // The root view takes focus so that its key listener receives the back key.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Back closes the results sheet when it is expanded
        view.setOnKeyListener(object : View.OnKeyListener {
            // Back is consumed only on key-up while the sheet is expanded; otherwise false lets
            // normal back handling go on.
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    if (bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) {
                        bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
                        return true
                    }
                }
                return false
            }
        })
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Notify listener with current Location Search
     */
    fun notifyListener() {
        listener?.onRoutesChanged(departure, destination)
    }

    override fun onLocationChanged(location: Location) {
        // Listeners are notified once when the first accurate fix arrives. With auto-locate on,
        // every update sets the departure to my position while it is unset; setDeparture may
        // instead request login, leaving it unset.
        if (!locationFixed && location.hasAccuracy() && location.accuracy < 20) {
            locationFixed = true
            notifyListener()
        }
        if (isAutoLocateEnabled() && !departure.isSet) {
            val result = SearchResult.createCurrentPosition()
            setDeparture(result)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // The home item only closes an expanded sheet here; in any other state it falls
            // through to the default handling.
            android.R.id.home -> {
                val state = bottomSheet?.state
                if (state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.planner_title)
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.planner_title)
        // The adapter kept from the last response is attached again, so results come back after
        // the fragment resumes.
        if (adapter != null) {
            resultsView?.recyclerView?.adapter = adapter
        }
        if (resumeSearch) {
            resumeSearch = false
            startSearch()
        }
    }

    override fun onStart() {
        super.onStart()
        // The fields are filled from the current points before restoreState, so any points
        // restoreState sets through the setters redraw them again.
        if (firstStart) {
            firstStart = false
            updateDepartureField()
            updateDestinationField()
            notifyListener()
            restoreState()
        }
        // The options button follows a stored setting on every start, and is hidden with INVISIBLE
        // so the layout keeps its space.
        if (AppStorage.getInstance().showPlannerOptions) {
            view?.findViewById<AppCompatButton>(R.id.optionsButton)!!.visibility = View.VISIBLE
            view?.findViewById<AppCompatButton>(R.id.optionsButton)!!.setEnabled(true)
        } else {
            view?.findViewById<AppCompatButton>(R.id.optionsButton)!!.visibility = View.INVISIBLE
            view?.findViewById<AppCompatButton>(R.id.optionsButton)!!.setEnabled(false)
        }
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // This path passes only a time, so evaluateTimeUi treats the date as today.
        evaluateTimeUi(hourOfDay, minute)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        val manager = LinearLayoutManager(attachedContext!!)
        manager.orientation = LinearLayoutManager.VERTICAL
        view?.findViewById<SmartRecyclerView>(R.id.resultsList)?.recyclerView?.layoutManager = manager
        // With TalkBack on, a new list with its own layout manager is added to resultsContainer
        // and used in place of the list inside the bottom sheet, which is then never filled.
        if (UiHelper.isTalkBackEnabled(appContext!!)) {
            // With TalkBack enabled the results list is placed in the frame layout
            val newRv = SmartRecyclerView(attachedContext!!)
            newRv.setBackgroundColor(Color.WHITE)
            val lm = LinearLayoutManager(attachedContext!!)
            lm.orientation = LinearLayoutManager.VERTICAL
            newRv.recyclerView.layoutManager = lm
            view?.findViewById<FrameLayout>(R.id.resultsContainer)!!.addView(newRv)
            resultsView = newRv
        } else {
            resultsView = v.findViewById(R.id.resultsList)
        }
        resultsView?.setEmptyView(R.layout.view_smart_empty)
        // The sheet starts hidden and skips the collapsed state, so it only ever moves between
        // expanded and hidden.
        bottomSheet = BottomSheetBehavior.from<View>(view?.findViewById<View>(R.id.bottomSheet)!!)
        bottomSheet!!.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheet!!.setHideable(true)
        bottomSheet!!.skipCollapsed = true
        view?.findViewById<AppCompatTextView>(R.id.timeText)!!.setCompoundDrawablesWithIntrinsicBounds(DrawableLoader.getDrawable(appContext!!, R.drawable.ic_calendar_today_black_24dp), null, DrawableLoader.getDrawable(appContext!!, R.drawable.ic_keyboard_arrow_down_black_24dp), null)
        view?.findViewById<AppCompatButton>(R.id.optionsButton)!!.setOnClickListener(this)
        view?.findViewById<AppCompatButton>(R.id.searchButton)!!.setOnClickListener(this)
        view?.findViewById<AppCompatTextView>(R.id.timeText)!!.setOnClickListener(this)
        view?.findViewById<AppCompatEditText>(R.id.destinationEdit)!!.setOnClickListener(this)
        view?.findViewById<AppCompatEditText>(R.id.departureEdit)!!.setOnClickListener(this)
        view?.findViewById<AppCompatImageButton>(R.id.swapButton)!!.setOnClickListener(this)
        view?.findViewById<AppCompatButton>(R.id.buyButton)!!.setOnClickListener(this)
        // Runs with no time here, so the label shows "now" or "defined" and the search button
        // state is set once the views exist.
        evaluateTimeUi()
        if (isTimeSwitchVisible()) {
            view?.findViewById<View>(R.id.timeSwitchLayout)!!.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.timeLabelLayout)!!.visibility = View.GONE
        } else {
            view?.findViewById<View>(R.id.timeSwitchLayout)!!.visibility = View.GONE
            view?.findViewById<View>(R.id.timeLabelLayout)!!.visibility = View.VISIBLE
        }
        // Fields that cannot be edited are dimmed to 0.3 alpha; their clicks still reach onClick,
        // which then does nothing.
        if (canEditFields()) {
            view?.findViewById<AppCompatEditText>(R.id.departureEdit)!!.alpha = 1.0f
            view?.findViewById<AppCompatEditText>(R.id.destinationEdit)!!.alpha = 1.0f
            view?.findViewById<AppCompatImageButton>(R.id.swapButton)!!.alpha = 1.0f
        } else {
            view?.findViewById<AppCompatEditText>(R.id.departureEdit)!!.alpha = 0.3f
            view?.findViewById<AppCompatEditText>(R.id.destinationEdit)!!.alpha = 0.3f
            view?.findViewById<AppCompatImageButton>(R.id.swapButton)!!.alpha = 0.3f
        }
        if (AppStorage.getInstance().isTicketsTripBased) {
            view?.findViewById<AppCompatButton>(R.id.buyButton)!!.visibility = View.VISIBLE
        } else {
            view?.findViewById<AppCompatButton>(R.id.buyButton)!!.visibility = View.GONE
        }

        // Exclude these views from accessibility
        ViewUtils.setImportantForAccessibility(view?.findViewById<View>(R.id.formContainer), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        // These containers are hidden from accessibility because TalkBack reads the field text,
        // which carries its own spoken prefix.
        ViewUtils.setImportantForAccessibility(view?.findViewById<View>(R.id.timeContainer), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        ViewUtils.setImportantForAccessibility(view?.findViewById<View>(R.id.iconsContainer), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    fun getSearchResultBox(): StopBox<SearchResult>? {
        // Built lazily. When the application has no box store it stays null and the lookup is
        // tried again on the next call.
        if (searchResultBox == null) {
            val boxStore = MyApplication.boxStore
            searchResultBox = if (boxStore == null) null else boxStore!!.boxFor(SearchResult::class.java)
        }
        return searchResultBox
    }

    fun cancelPendingRequest() {
        cancelFuture(pendingRequest)
    }

    /**
     * Only this task tag is handled; it shows the loading state when the path task starts.
     */
    override fun onTaskStarted(taskTag: String) {
        when (taskTag) {
            "yPp" -> showLoading()
        }
    }

    override fun onTaskFinished(taskTag: String, response: Response?, statusCode: Int) {
        super.onTaskFinished(taskTag, response, statusCode)
        when (taskTag) {
            "yPp" -> handleResponse(taskTag, response)
        }
    }

    fun handleResponse(taskTag: String, response: Response?) {
        // The finally block hides the loading state on every path, including the early returns.
        try {
            if (response == null) {
                showTaskError(false)
                return
            }
            // A null or empty itinerary list still gets an adapter, an empty one, so the empty
            // view shows. With TalkBack on, the count is spoken through a toast instead of
            // expanding the sheet.
            if (response.isSuccess) {
                val srv = response as PathResponse?
                val paths = srv!!.getPlan()?.itineraries
                adapter = if (paths != null && !paths!!.isEmpty()) {
                    SuggestedPathAdapter(attachedContext!!, paths, this)
                } else {
                    SuggestedPathAdapter(attachedContext!!, ArrayList(), this)
                }
                resultsView?.recyclerView?.adapter = adapter
                if (UiHelper.isTalkBackEnabled(appContext!!)) {
                    val count = paths?.size ?: 0
                    val message = resources.getQuantityString(R.plurals.n_itineraries_found, count, count)
                    if (isAddedAndStarted) {
                        Toast.makeText(attachedContext!!, message, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (bottomSheet == null) {
                        return
                    }
                    bottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            } else if (response.isUnauthorized) {
                // An unauthorized response logs out; other failures show a generic error, or the
                // server's message in a dialog when there is one.
                logout()
            } else if (!response.hasErrorMessage()) {
                showTaskError(false)
            } else if (isAddedAndStarted) {
                UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            }
        } finally {
            hideLoading()
        }
    }

    override fun onRetryTask(taskTag: String, errorCode: Int) {
        // Nothing to do
    }

    fun setDeparture(result: SearchResult) {
        // Same login gate as in onActivityResult; unlike swapLocations, this also refreshes the
        // search button.
        if (result.isMyPosition && !isSessionValid) {
            requestLogin()
            return
        }
        departure = result
        updateDepartureField()
        updateSearchButton()
        notifyListener()
    }

    fun setDestination(result: SearchResult) {
        if (result.isMyPosition && !isSessionValid) {
            requestLogin()
            return
        }
        destination = result
        updateDestinationField()
        updateSearchButton()
        notifyListener()
    }

    /**
     * This method is the entry point for new Search
     */
    fun startSearch() {
        // A running request is cancelled first, so only the latest search can deliver results. For
        // example, a stored 09:00 tomorrow becomes a Calendar at that instant, while null shows a
        // toast and starts nothing.
        cancelPendingRequest()
        calendar = if (timeMillis == null) {
            null
        } else if (timeMillis == -123L) {
            Calendar.getInstance()
        } else {
            Calendar.getInstance().apply {
                timeInMillis = getTimeMillis()!!
            }
        }
        if (calendar != null) {
            // My-position points take their coordinates from the last known location at search
            // time. If there is none, the previous position stays, and the !! below throws if it
            // was never set.
            if (departure.isMyPosition) {
                lastLocation?.let {
                    getDeparture().position = GeoUtils.toLatLng(it)
                }
            }
            if (destination.isMyPosition) {
                lastLocation?.let {
                    getDestination().position = GeoUtils.toLatLng(it)
                }
            }
            pendingRequest = startTask(PathRequest(appContext!!, departure.position!!, destination.position!!, calendar!!), false)
        } else {
            if (isAddedAndStarted) {
                Toast.makeText(attachedContext!!, R.string.generic_no_data, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showTimePicker() {
        val fragment = DateTimePickerFragment()
        fragment.callback = pickerCallback
        val args = Bundle()
        val options = pickerOptions
        // The options travel under the "SUBLIME_OPTIONS" argument key, and the dialog is shown
        // only while the fragment is added and started.
        args.putParcelable("SUBLIME_OPTIONS", options)
        fragment.arguments = args
        if (isAddedAndStarted) {
            fragment.show(childFragmentManager, "BasePlannerFragment")
        }
    }

    fun openPlacesSearch(target: Int) {
        editTarget = target
        // The flag passed to the autocomplete screen is true unless the side being edited
        // currently holds my position.
        val onlyCharacters = if (target == EditTarget.DEPARTURE) !departure.isMyPosition else !destination.isMyPosition
        PlacesAutocompleteActivity.startFrom(attachedContext!!, this, true, onlyCharacters)
    }

    /**
     * Int constants compared with == against editTarget; openPlacesSearch accepts any Int, and any
     * value other than DEPARTURE is treated as the destination.
     */
    private interface EditTarget {
        companion object {
            val DEPARTURE = 'L'.toInt()
            val DESTINATION = 93
        }
    }

    companion object {
        /**
         * Both companion functions ignore their code argument and do nothing.
         */
        fun updateCheckMode(code: Int) {
            // Intentionally empty
        }

        fun updateRouteMode(code: Int) {
            // Intentionally empty
        }
    }
}
