/*
 * Shows one itinerary in a bottom sheet. A header holds the departure and arrival times and a
 * strip of walk and bus indications, and below it a RecyclerView lists the legs from the
 * subclass's getItinerary(). The host context must implement ItineraryListener. Draw and buy
 * requests are forwarded to it, and a leg selection logs an event first. The back key and the
 * toolbar home item collapse the sheet only while it is expanded. A scroll listener, added in
 * onResume and removed in onPause, lifts the header above the list whenever the list is scrolled
 * away from its top.
 */
package it.fenvivo.generic.fragments

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.views.BusIndicationView
import it.fenvivo.generic.views.IndicationView
import it.fenvivo.generic.views.WalkIndicationView
import unnamed.ArrivalTextFormatter
import unnamed.ColorMode
import unnamed.ColorResolver
import unnamed.ColorUtils
import unnamed.Itinerary
import unnamed.ItineraryAdapter
import unnamed.PlannerLeg
import unnamed.TimeFormatter
import unnamed.UiHelper
import unnamed.ViewUtils

abstract class ItineraryFragment : BaseFragment(), View.OnClickListener, ItineraryAdapter.LegSelectionListener {
    var itineraryListener: ItineraryListener? = null
    private val sheetCallback = SheetCallback()
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * While the list can still scroll toward its top, the header sits 5 above the list's elevation
     * so it casts a shadow over it. At the top it drops back to the list's own elevation.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (recyclerView.canScrollVertically(SCROLL_UP)) {
                ViewUtils.setElevation(view?.findViewById<View>(R.id.layout_header), ViewUtils.getElevation(view?.findViewById<View>(R.id.recycler_legs)) + 5f)
            } else {
                ViewUtils.setElevation(view?.findViewById<View>(R.id.layout_header), ViewUtils.getElevation(view?.findViewById<View>(R.id.recycler_legs)))
            }
        }
    }

    override fun getRootLayout(): CoordinatorLayout? {
        // The !! throws if the view has not been created yet or has no coordinator.
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    /**
     * Invoked only from onClick when the action button is pressed.
     */
    abstract fun onCloseRequested()

    /**
     * Read on every onResume to build a new ItineraryAdapter, so it must be ready whenever the
     * fragment resumes.
     */
    abstract fun getItinerary(): Itinerary

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching throws if the host does not implement ItineraryListener. Otherwise the host is
        // kept as the listener until onDetach.
        if (context !is ItineraryListener) {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
        itineraryListener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the toolbar home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_itinerary, container, false)

        // Focusable in touch mode so the requestFocus below succeeds and the focused root receives
        // the back key through its key listener.
        rootView.isFocusable = true
        rootView.isFocusableInTouchMode = true

        // Next lines will handle Back button event onKey
        rootView.requestFocus()
        rootView.setOnKeyListener { view, keyCode, keyEvent -> handleBackKey(view, keyCode, keyEvent) }

        val layoutManager = LinearLayoutManager(getAttachedContext())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.findViewById<RecyclerView>(R.id.recycler_legs).layoutManager = layoutManager

        // The sheet is lifted 10 above the action button so it draws over it.
        ViewUtils.setElevation(rootView.findViewById<LinearLayout>(R.id.bottom_sheet), ViewUtils.getElevation(rootView.findViewById<AppCompatButton>(R.id.actionButton)) + 10f)

        // Collapsed is the resting state, the one the back key and home item return to. Because
        // the sheet is not hideable, it can never be swiped away.
        sheetBehavior = BottomSheetBehavior.from(rootView.findViewById<LinearLayout>(R.id.bottom_sheet))
        sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
        sheetBehavior!!.isHideable = false
        sheetBehavior!!.skipCollapsed = false
        sheetBehavior!!.setBottomSheetCallback(sheetCallback)

        rootView.findViewById<AppCompatButton>(R.id.actionButton).setOnClickListener(this)

        return rootView
    }

    /**
     * Only the action button is handled; other ids and a null view do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.actionButton -> onCloseRequested()
        }
    }

    /**
     * Does nothing after onDetach, because the listener is cleared there.
     */
    fun drawItinerary(itinerary: Itinerary, adjustMap: Boolean = true) {
        itineraryListener?.onItineraryRequested(itinerary, adjustMap)
    }

    /**
     * The event is logged even when no listener is attached to receive the forwarded selection.
     */
    override fun onLegSelected(departure: SearchResult, destination: SearchResult, searchToken: String?) {
        logEvent("acquista_pianifica")
        itineraryListener?.onBuyRequested(departure, destination, searchToken)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Marks the timing text as an assertive live region, so accessibility services announce it
        // when its text changes.
        ViewUtils.setAccessibilityLiveRegion(this.view?.findViewById<AppCompatTextView>(R.id.text_timing), View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE)
        UiHelper.applyAccessibilityHeading(this.view?.findViewById<ViewGroup>(R.id.layout_path_scroll)!!, View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE)

        // With TalkBack on, the path strip and timing text are neither focusable nor clickable.
        // renderItinerary also skips adding indication views in that case, so the strip gets no
        // children.
        if (UiHelper.isTalkBackEnabled(appContext!!)) {
            this.view!!.findViewById<HorizontalScrollView>(R.id.layout_path_scroll).run {
                isFocusable = false
                isClickable = false
            }
            this.view!!.findViewById<LinearLayout>(R.id.layout_path).run {
                isFocusable = false
                isClickable = false
            }
            this.view!!.findViewById<AppCompatTextView>(R.id.text_timing).run {
                isFocusable = false
                isClickable = false
            }
        }
    }

    override fun onDetach() {
        // Cleared before super, so later drawItinerary or onLegSelected calls stop reaching a
        // detached host.
        itineraryListener = null
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // A fresh adapter replaces the old one on every resume, built from whatever getItinerary()
        // returns now.
        view?.findViewById<RecyclerView>(R.id.recycler_legs)?.addOnScrollListener(scrollListener)
        view!!.findViewById<RecyclerView>(R.id.recycler_legs).adapter = ItineraryAdapter(getAttachedContext()!!, getItinerary(), this)
    }

    override fun onPause() {
        // Removing the listener here pairs with the add in onResume, so only one registration
        // exists while resumed.
        view?.findViewById<RecyclerView>(R.id.recycler_legs)?.removeOnScrollListener(scrollListener)
        super.onPause()
    }

    /**
     * Handles back key click and, if the sheet is visible, collapses it.
     * @param v the view
     * @param keyCode the keyCode
     * @param event the event to handle
     * @return true if the sheet has been collapsed, false otherwise
     */
    private fun handleBackKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Only the key-up of back is consumed; the key-down of the same press returns false.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // check if the sheet is visible and expanded -> in that case collapse it instead of going back
            if (sheetBehavior != null && sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                return true
            }
        }
        // Other keys, and back while the sheet is not expanded, are left to the default handling.
        return false
    }

    /**
     * Always opts in to the base fragment's app-status check.
     */
    override fun shouldCheckAppStatus(): Boolean? {
        return true
    }

    /**
     * The home arrow collapses an expanded sheet and consumes the item; every other case goes to
     * super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle toolbar back arrow button
        if (item.itemId == android.R.id.home && sheetBehavior != null && sheetBehavior!!.state == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior!!.state = BottomSheetBehavior.STATE_COLLAPSED
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun renderItinerary(itinerary: Itinerary) {
        // Both startTime and endTime must be non-null, or !! throws before any leg is drawn.
        view?.findViewById<AppCompatTextView>(R.id.text_timing)?.text = getString(R.string.departure_arrival_timing, TimeFormatter.formatTime(itinerary.startTime!!), TimeFormatter.formatTime(itinerary.endTime!!))

        itinerary.legs?.forEachIndexed { i, leg ->
            val indicationView: IndicationView = if (leg.isWalk) {
                WalkIndicationView(getAttachedContext()!!).also {
                    // A null duration counts as 0, which the branch below turns into 1.
                    val rawDuration: Int = leg.duration ?: 0
                    // rounds to the nearest unit, with a minimum of 1
                    val duration: Int = if (rawDuration >= 60) {
                        // Divides by 60 and adds one only when the remainder is over 30, so an
                        // exact half rounds down. For example, 90 gives 1, 150 gives 2, 151 gives
                        // 3, and anything under 60, 0 included, gives 1.
                        var value = rawDuration / 60
                        if (rawDuration % 60 > 30) value++
                        value
                    } else 1
                    it.findViewById<AppCompatTextView>(R.id.text_walk_minutes).text = duration.toString()
                }
            } else {
                // The label comes from the route name and long name, and the icon from the route
                // type. The leg's route color, lightened, tints the bus background.
                BusIndicationView(getAttachedContext()!!).also {
                    it.setBus(ArrivalTextFormatter.format(
                            getAttachedContext()!!,
                            leg.route,
                            leg.routeLongName
                    ))
                    it.setBusIcon(PlannerLeg.getTransportIcon(leg.routeType))
                    val color = ColorResolver.parseColor(
                            getAttachedContext()!!,
                            leg.routeColor
                    )
                    // The !! throws if layout_bus has no background drawable.
                    it.findViewById<ConstraintLayout>(R.id.layout_bus).background!!.setColorFilter(
                            ColorUtils.createColorFilter(color, ColorMode.LIGHTEN)
                    )
                }
            }
            indicationView.setIndicating(i > 0)
            if (!UiHelper.isTalkBackEnabled(appContext!!)) {
                // Appends after any children already in layout_path. With TalkBack on, the view is
                // built but never added.
                view!!.findViewById<LinearLayout>(R.id.layout_path).addView(indicationView)
            }
        }
    }

    companion object {
        /**
         * A negative direction for canScrollVertically checks for content above, toward the list's
         * top.
         */
        private const val SCROLL_UP = -1
    }

    /**
     * The listener for this fragment.
     */
    interface ItineraryListener {
        /**
         * called when the user requests to buy an itinerary from the current searchToken.
         * @param departure the departure
         * @param destination the destination
         * @param searchToken the search token
         */
        fun onBuyRequested(departure: SearchResult, destination: SearchResult, searchToken: String?)

        /**
         * called when an itinerary is requested to be drawn.
         * @param itinerary the itinerary to draw
         * @param adjustMap if the map should adjust or not
         */
        fun onItineraryRequested(itinerary: Itinerary, adjustMap: Boolean = true)
    }
}
