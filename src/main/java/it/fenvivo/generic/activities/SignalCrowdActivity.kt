/*
 * Hosts a form fragment for one itinerary and closes the screen after a confirmation. The
 * companion launchers turn the itinerary and both endpoints into JSON strings and pass the
 * departure Calendar as a serializable extra. onCreate reads these back and hands them to
 * SignalCrowdFragment.newInstance. When the fragment calls onSignalSent, a MessageDialogFragment
 * tagged "tag.finish" takes its place, and that dialog's OK button ends the activity through
 * onOkClicked.
 */
package it.fenvivo.generic.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.SignalCrowdFragment
import it.fenvivo.generic.model.planner.SearchResult
import it.fenvivo.generic.utils.hasExtras
import unnamed.Itinerary
import unnamed.MessageDialogFragment
import unnamed.toJson
import java.util.Calendar

class SignalCrowdActivity : BaseActivity(), SignalCrowdFragment.SignalCrowdFragmentListener,
    MessageDialogFragment.MessageDialogListener {

    override fun getNavigationIconRes(): Int? {
        return R.drawable.i_frecciabianca_arrow
    }

    override fun getToolbar(): Toolbar? {
        return findViewById(R.id.toolbar)
    }

    override fun getFragmentLayoutId(): Int {
        return R.id.content_fragment
    }

    override fun shouldShowHomeButton(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_feedback)

        // verify extras
        val intent = this.intent
        // Both launchers write these four extras, so starting the activity any other way throws
        // here; the id to update is optional and is not checked.
        if (intent == null || !intent.hasExtras("extra.end", "extra.itinerary", "extra.start", "extra.departure_time")) {
            throw RuntimeException("Missing parameters!!")
        }

        // The non-null assertions rely on the check above having passed; the strings stay as JSON
        // here and are handed to the fragment as they are.
        val it = this.intent!!.getStringExtra("extra.itinerary")!!
        val start = this.intent!!.getStringExtra("extra.start")!!
        val end = this.intent!!.getStringExtra("extra.end")!!
        val departure = this.intent!!.getSerializableExtra("extra.departure_time") as Calendar
        // This is null when the launcher got a null or empty id, so the fragment receives null in
        // both cases.
        val id = this.intent!!.getStringExtra("extra.itinerary_id_to_update")
        this.replaceFragment(SignalCrowdFragment.newInstance(it, start, end, departure, id), false)
    }

    override fun onResume() {
        super.onResume()
        val sp = this.supportActionBar
        // Setting an empty title on every resume keeps the toolbar text blank.
        sp?.setTitle("")
    }

    override fun onSignalSent() {
        val msg = getString(R.string.trip_reported_will_receive_notification)
        val okGoScreen = MessageDialogFragment.newInstance("tag.finish",
                msg,
                null,
                null,
                null,
                getString(R.string.ok_button_feedback_itinerary))
        // The confirmation is put in place of the form in the content container rather than shown
        // over it.
        this.replaceFragment(okGoScreen, true, "SignalCrowdFragment")
    }

    /** The confirmation's OK ("tag.finish") closes the screen. */
    override fun onOkClicked(tag: String) {
        if (tag == "tag.finish") finish()
    }

    override fun onSecondButton(tag: String, bundle: Bundle?) {
    }

    override fun isRootScreen(): Boolean {
        return true
    }

    companion object {
        /**
         * This starts the screen without waiting for a result; launchForResult below builds the
         * same intent but starts it with a request code.
         */
        fun launch(ctx: Context, itinerary: Itinerary, start: SearchResult, end: SearchResult, departureTime: Calendar, itineraryId: String? = null) {
            val intent = Intent(ctx, SignalCrowdActivity::class.java)
            intent.putExtra("extra.itinerary", toJson(itinerary))
            intent.putExtra("extra.start", toJson(start))
            intent.putExtra("extra.end", toJson(end))
            intent.putExtra("extra.departure_time", departureTime)
            // takeIf drops an empty id, so "" adds no extra while "abc" adds one.
            itineraryId?.takeIf { it.isNotEmpty() }?.let {
                intent.putExtra("extra.itinerary_id_to_update", it)
            }
            ctx.startActivity(intent)
        }

        fun launchForResult(activity: BaseActivity, requestCode: Int, itinerary: Itinerary, start: SearchResult, end: SearchResult, departureTime: Calendar, itineraryId: String?) {
            val intent = Intent(activity, SignalCrowdActivity::class.java)
            intent.putExtra("extra.itinerary", toJson(itinerary))
            intent.putExtra("extra.start", toJson(start))
            intent.putExtra("extra.end", toJson(end))
            intent.putExtra("extra.departure_time", departureTime)
            itineraryId?.takeIf { it.isNotEmpty() }?.let {
                intent.putExtra("extra.itinerary_id_to_update", it)
            }
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
