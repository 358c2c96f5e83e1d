/*
 * A bottom sheet that leads the user from a list of stops to one stop's times, then hands the
 * chosen stop, trip and times to the host activity. The stops arrive as JSON in the arguments and
 * are parsed in onCreate. onResume shows the stops list once, a selected stop pushes the times
 * fragment onto the child back stack, and the back key pops that stack before dismissing. Child
 * fragments reach the sheet through HostCallbacks, wired in onAttachFragment. Before calling the
 * host, onRouteStopTimes needs stored tracking consent and, on Android 10 and later, the activity
 * recognition permission.
 */
package unnamed

import android.widget.CheckBox
import it.fenvivo.generic.views.TrackerConditionsView

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.reflect.TypeToken
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.model.infomobile.Stop

class TrackerHomeDialogFragment : BaseBottomSheetFragment(),
    StopsListFragment.StopSelectionListener,
    StopTimesFragment.StopTimesListener, HostCallbacks {
    private var activity: BaseActivity? = null
    private var listener: OnTrackerParamsSelectedListener? = null
    /**
     * Lets onResume load the stops list only on the first resume of this instance; later resumes
     * keep the current child.
     */
    private var pendingLoad = true
    var stops: ArrayList<Stop>? = null
    /**
     * Read from the arguments in onCreate, false when absent, and passed on to the stops list.
     */
    var haveToRequestStops: Boolean = false
    var selectedStop: Stop? = null
    var stopTimes: ArrayList<StopTime2>? = null
    var trip: Trip3? = null

    /**
     * The host context must implement this, or onAttach throws.
     */
    interface OnTrackerParamsSelectedListener {
        fun onTrackerParamsSelected(
            stop: Stop,
            trip: Trip3,
            stopTimes: ArrayList<StopTime2>
        )
    }

    override fun isDismissible(): Boolean {
        return true
    }

    /**
     * Reports this sheet's tag to a BaseActivity host on every dismissal, whatever caused it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity != null)
            activity!!.onFragmentTagSelected("TrackerHomeDialogFragment")
    }

    /**
     * Replaces whatever child is in llContainer. The four animations are enter, exit, pop-enter
     * and pop-exit, so a pushed child slides in from the right and back out on pop. The back key
     * can pop only children added to the stack; the initial list is not added, so back on the list
     * dismisses the sheet.
     */
    fun showChildFragment(
        fragment: BottomSheetDialogFragment,
        anim: Boolean = false,
        addToStack: Boolean = false,
        stackName: String? = null
    ) {
        val transaction = childFragmentManager.beginTransaction()
        if (anim) transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
        transaction.replace(R.id.llContainer, fragment)
        if (addToStack) transaction.addToBackStack(stackName)
        transaction.commit()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is OnTrackerParamsSelectedListener)
            throw RuntimeException("$context must implement OnTrackerParamsSelectedListener")
        this.listener = context
        context.getApplicationContext()

        // A host that is not a BaseActivity leaves this null: the session and logout callbacks
        // then fall back, and requestHostAction throws.
        this.activity = context as? BaseActivity
    }

    /**
     * Children that implement ChildFragmentCallback receive this sheet as their HostCallbacks when
     * attached, so they can reach updateTitles and the session methods.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is ChildFragmentCallback)
            childFragment.setHostCallbacks(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null && arguments!!.containsKey(
                "key_stops"
            )
        ) {
            // newInstance writes this key only for non-null stops, so the value is present when
            // the key exists. The TypeToken subclass keeps the generic list type for parsing.
            val stops = arguments!!.getString("key_stops")!!
            this.stops = fromJsonType<ArrayList<Stop>?>(
                stops, StopListTypeToken().type
            )
        }
        haveToRequestStops = if (arguments != null) arguments!!.getBoolean(
            "key_have_to_request_stops", false
        ) else false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(
            R.layout.fragment_tracker_home_dialog, container, false
        )
        val dd = getDialog()
        if (dd != null) dd.setOnKeyListener { dialog: DialogInterface?, keyCode: Int, event: KeyEvent?
            ->
            this.onDialogKey(
                dialog, keyCode, event
            )
        }
        rootView.findViewById<AppCompatImageButton>(
            R.id.btnClose
        ).setOnClickListener(View.OnClickListener { v: View? -> this.onCloseClicked(v) })
        // The opt-in of the sheet: accepting the conditions is the consent to share the trips.
        rootView.findViewById<CheckBox>(R.id.conditionsCheckBox).isChecked = AppStorage.getInstance().trackingConsent == true
        rootView.findViewById<TrackerConditionsView>(R.id.trackerConditions)
            .setOnCheckedChangedListener { _, checked -> AppStorage.getInstance().trackingConsent = checked }
        return rootView
    }

    /**
     * Consumes every key event. Only the release of back acts: it pops one child from the back
     * stack and dismisses the sheet when nothing was popped, for example on the stops list.
     */
    private fun onDialogKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK
                    && event!!.action == KeyEvent.ACTION_UP) && !childFragmentManager.popBackStackImmediate()
        ) dismiss()
        return true
    }

    private fun onCloseClicked(v: View?) {
        dismiss()
    }

    /**
     * The times fragment is pushed with animation under the stops list's tag, so back returns to
     * the list.
     */
    override fun onStopSelected(stop: Stop) {
        this.selectedStop = stop
        showChildFragment(
            StopTimesFragment.Companion.newInstance(stop), true, true,
            StopsListFragment.getLogTag()
        )
    }

    /**
     * The trip and times are stored before any check, so onRequestPermissionsResult can hand them
     * over later.
     */
    override fun onRouteStopTimes(trip: Trip3, stopTimes: ArrayList<StopTime2>) {
        this.stopTimes = stopTimes
        this.trip = trip
        // Without the accepted conditions nothing is handed to the host.
        if (AppStorage.getInstance().trackingConsent != true) return
        // Activity recognition is a runtime permission from Android 10 (API 29); earlier versions
        // go straight to the host.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val granted = ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.ACTIVITY_RECOGNITION
            )
            if (granted != PackageManager.PERMISSION_GRANTED) {
                val rationale = shouldShowRequestPermissionRationale(
                    Manifest.permission.ACTIVITY_RECOGNITION
                )
                // When a rationale is due, the request waits until the user confirms the dialog.
                // In both branches the host is called from onRequestPermissionsResult, not here.
                if (rationale) {
                    // mostra dialog di spiegazione
                    if (isAdded) {
                        UiHelper.showResAppDialogWithListener(
                            context!!,
                            R.string.activity_recognition_rationale,
                            false
                        ) { dialog: DialogInterface?, which: Int
                            ->
                            this.onPermissionRationaleConfirmed(
                                dialog, which
                            )
                        }
                    }
                    return
                }
                if (isAdded) requestPermissions(
                    arrayOf<String>(Manifest.permission.ACTIVITY_RECOGNITION),
                    560
                )
                return
            }
        }
        // Reached with consent and permission; selectedStop was set by onStopSelected, which
        // opened the times fragment.
        if (listener != null) listener!!.onTrackerParamsSelected(selectedStop!!, this.trip!!, this.stopTimes!!)
        dismiss()
    }

    private fun onPermissionRationaleConfirmed(d: DialogInterface?, which: Int) {
        if (isAdded) requestPermissions(
            arrayOf<String>(Manifest.permission.ACTIVITY_RECOGNITION), 560
        )
    }

    /**
     * Request code 560 ties this result to the requests made in onRouteStopTimes and
     * onPermissionRationaleConfirmed; other codes are ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            560 -> {
                if (listener != null) listener!!.onTrackerParamsSelected(selectedStop!!, trip!!, stopTimes!!)
                dismiss()
            }

            else -> {}
        }
    }

    override fun onResume() {
        super.onResume()
        synchronized(java.lang.Boolean.valueOf(pendingLoad)) {
            if (pendingLoad) {
                pendingLoad = false
                // the opt-in preference is read, but the stops list is shown either way
                if (AppStorage.Companion.getInstance().hasToken()) {
                    AppStorage.Companion.getInstance().trackingConsent == true
                }
                // Passes the stops parsed in onCreate, possibly null, together with the flag from
                // the arguments.
                showChildFragment(
                    StopsListFragment.Companion.newInstance(
                        stops, haveToRequestStops
                    )
                )
            }
        }
    }

    /**
     * Sets the header title and description for the child named by childTag; an unknown tag leaves
     * them unchanged. It must run while the view exists, since a null view fails the cast.
     */
    override fun updateTitles(childTag: String) {
        if (childTag == "TrackerOptInDialogFragment") {
            (view?.findViewById<View>(R.id.tvTitle) as AppCompatTextView).setText(
                getString(R.string.tracker_opt_in_title)
            )
            (view?.findViewById<View>(R.id.tvDesc) as AppCompatTextView).setText(
                getString(R.string.tracker_opt_in_description)
            )
        } else if (childTag == StopsListFragment.getLogTag()) {
            (view?.findViewById<View>(R.id.tvTitle) as AppCompatTextView).setText(
                getString(R.string.title_trip_assistant)
            )
            (view?.findViewById<View>(R.id.tvDesc) as AppCompatTextView).setText(
                getString(R.string.tracker_stops_description)
            )
        } else if (childTag == StopTimesFragment.TAG) {
            (view?.findViewById<View>(
                R.id.tvTitle
            ) as AppCompatTextView).text = selectedStop?.name
            (view?.findViewById<View>(R.id.tvDesc) as AppCompatTextView).setText(
                getString(R.string.tracker_times_description)
            )
        }
    }

    /**
     * Without a BaseActivity host, the session counts as invalid.
     */
    override fun isSessionValid(): Boolean {
        return if (activity == null) false else activity!!.isSessionValid()
    }

    /**
     * Dismisses the sheet even when there is no BaseActivity to forward the logout to.
     */
    override fun onLogout() {
        if (activity != null) activity!!.onLogout()
        this.dismiss()
    }

    override fun requestHostAction() {
        activity!!.requestHostAction()
    }

    private class StopListTypeToken : TypeToken<ArrayList<Stop>?>()

    companion object {
        /**
         * Stops go into the arguments as a JSON string, so they are kept with the fragment's
         * arguments and parsed back in onCreate; null stops write no key.
         */
        fun newInstance(
            stops: ArrayList<Stop>?,
            haveToRequestStops: Boolean = false
        ): BottomSheetDialogFragment {
            val bundle = Bundle()
            if (stops != null) bundle.putString("key_stops", toJson(stops))
            bundle.putBoolean("key_have_to_request_stops", haveToRequestStops)
            val fragment: BottomSheetDialogFragment = TrackerHomeDialogFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
