/*
 * Problem report form. The arguments bundle made by newInstance carries the agency, route,
 * direction, headsign and an optional position. onViewCreated shows the route and headsign, and
 * the send button checks the message and starts one ProblemReportRequest. Only the report tag
 * drives the spinner and the outcome, and a success hands a confirmation text to the attached
 * host.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.R
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import java.util.concurrent.Future

/**
 * Report of a problem on a trip or line, opened from the trip detail menu: the user writes a message, which is sent
 * (ProblemReportRequest) with the agency, route, trip, headsign and the user's position; the host then shows the
 * confirmation and goes back.
 */
class TripResultSearchFragment : BaseFragment(), View.OnClickListener {

    interface Listener {
        fun showPopBackMessage(message: String)
    }

    /**
     * Set in onAttach and cleared in onDetach, so a reply that arrives after detach is not passed
     * on.
     */
    private var listener: Listener? = null
    /**
     * Handle of the running send, cancelled before each new send and by cancelPendingWork.
     */
    private var reportFuture: Future<*>? = null

    override fun getScreenName(): String = "segnala problema"

    override fun getRootLayout(): CoordinatorLayout? = view?.findViewById(R.id.coordinator)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that doesn't implement Listener fails at attach time.
        if (context is Listener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement TripResultSearchFragment.Listener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_problem_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // Joins the agency and route names with " - ", skipping missing or empty ones. For
        // example, an empty agency and route "12" give just "12".
        view.findViewById<AppCompatTextView>(R.id.tv_report_route).text =
            listOfNotNull(args.getString(KEY_AGENCY_NAME), args.getString(KEY_ROUTE_NAME)).filter { it.isNotEmpty() }.joinToString(" - ")
        view.findViewById<AppCompatTextView>(R.id.tv_report_headsign).text = args.getString(KEY_HEADSIGN)
        view.findViewById<AppCompatButton>(R.id.btn_send_report).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_report)
    }

    override fun onClick(v: View?) {
        // requireView throws if the view is gone. The retry path also comes through here.
        val messageView = requireView().findViewById<AppCompatEditText>(R.id.et_report_message)
        // Trimmed, so a message of only spaces counts as empty.
        val message = messageView.text.toString().trim()
        if (message.isEmpty()) {
            // The error is shown on the field itself, and nothing is sent.
            messageView.error = getString(R.string.problem_report_hint)
            return
        }
        sendReport(message)
    }

    private fun sendReport(message: String) {
        // Cancelling first keeps only one send running when the button is tapped twice.
        cancelPendingWork()
        val args = requireArguments()
        // Presence is checked because Bundle.getDouble returns 0.0 for a missing key, which would
        // otherwise look like a real coordinate.
        val lat = if (args.containsKey(KEY_LAT)) args.getDouble(KEY_LAT) else null
        val lng = if (args.containsKey(KEY_LNG)) args.getDouble(KEY_LNG) else null
        // A missing route id or headsign becomes an empty string; a missing agency or direction
        // becomes 0, as Bundle.getInt returns.
        reportFuture = launchTask(
            ProblemReportRequest(
                requireContext(), message, args.getInt(KEY_AGENCY_ID), args.getString(KEY_ROUTE_ID) ?: "",
                args.getInt(KEY_DIRECTION_ID), args.getString(KEY_HEADSIGN) ?: "", lat, lng
            ), true
        )
    }

    override fun cancelPendingWork() {
        cancelFuture(reportFuture)
    }

    override fun onTaskStarted(taskTag: String) {
        super.onTaskStarted(taskTag)
        if (taskTag == REPORT_TASK_TAG) showLoading()
    }

    override fun onTaskFinished(taskTag: String, response: Response?, page: Int) {
        super.onTaskFinished(taskTag, response, page)
        // Other tasks get only the base-class handling.
        if (taskTag != REPORT_TASK_TAG) return
        hideLoading()
        when {
            response == null -> showConnectionError(true, taskTag)
            // On success the localized confirmation goes to the host; this fragment takes no
            // further step itself.
            response.isSuccess -> listener?.showPopBackMessage(getString(R.string.problem_report_sent))
            response.isUnauthorized -> logout()
            // Shown only while the fragment is added and started; otherwise it is dropped.
            response.hasErrorMessage() -> if (isAddedAndStarted) UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            else -> showGenericError(true, taskTag)
        }
    }

    override fun onRetryTask(taskTag: String, page: Int) {
        // A retry re-runs the check and the send with the current text, so a field emptied in the
        // meantime stops it.
        onClick(null)
    }

    companion object {
        /** Task tag of ProblemReportRequest. */
        private const val REPORT_TASK_TAG = "xxKA9C"
        private const val KEY_AGENCY_ID = "key_agency_id"
        private const val KEY_AGENCY_NAME = "key_agency_name"
        private const val KEY_ROUTE_ID = "key_route_id"
        private const val KEY_ROUTE_NAME = "key_route_name"
        private const val KEY_DIRECTION_ID = "key_direction_id"
        private const val KEY_HEADSIGN = "key_headsign"
        private const val KEY_LAT = "key_lat"
        private const val KEY_LNG = "key_lng"

        fun newInstance(agencyId: Int, agencyName: String, routeId: String, routeName: String,
                        directionId: Int, headsign: String, lat: Double?, lng: Double?): Fragment {
            val args = Bundle()
            args.putInt(KEY_AGENCY_ID, agencyId)
            args.putString(KEY_AGENCY_NAME, agencyName)
            args.putString(KEY_ROUTE_ID, routeId)
            args.putString(KEY_ROUTE_NAME, routeName)
            args.putInt(KEY_DIRECTION_ID, directionId)
            args.putString(KEY_HEADSIGN, headsign)
            // The position is stored only when both values are given, so sendReport sees both
            // coordinates or neither.
            if (lat != null && lng != null) {
                args.putDouble(KEY_LAT, lat)
                args.putDouble(KEY_LNG, lng)
            }
            return TripResultSearchFragment().withArguments(args)
        }
    }
}
