/*
 * Shows an information dialog described by a string map whose "content" entry holds a JSON object
 * with a title, an HTML description, an icon URL and up to two actions. The map travels through
 * the fragment arguments as JSON and is read back in onCreate, which must run before onViewCreated
 * reads data. onViewCreated fills the views and turns each action into a closure through
 * createAction; onClick runs those closures, which call back into the host through
 * DialogActionListener.
 */
package unnamed

import it.fenvivo.generic.R

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import androidx.fragment.app.DialogFragment
import com.squareup.picasso.Picasso

class InfoDialogFragment : DialogFragment(), View.OnClickListener {

    interface DialogActionListener {
        fun onTrackerRequested()
        fun onScreenRequested(screenId: String)
    }

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var data: Map<String,String>
    private var listener: DialogActionListener? = null
    /**
     * Stays null unless onViewCreated finds a matching action, so a click on a button without one
     * does nothing.
     */
    private var primaryAction: (() -> Unit)? = null
    private var secondaryAction: (() -> Unit)? = null


    companion object {
        private const val KEY_MAP = "key.map"

        /**
         * The map is stored as one JSON string under KEY_MAP, and onCreate parses it back from the
         * same key.
         */
        fun newInstance(data: Map<String,String>): DialogFragment {
            val arguments = Bundle()
            arguments.putString(KEY_MAP, toJson(data))
            val dlg = InfoDialogFragment()
            dlg.arguments = arguments
            return dlg
        }
    }

    /**
     * The host Context must implement DialogActionListener; otherwise attaching throws
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DialogActionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    // ovveride onClick
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.btClose -> {
                dismiss()
            }
            R.id.btPrimaryAction -> {
                primaryAction?.invoke()
            }
            R.id.btSecondaryAction -> {
                secondaryAction?.invoke()
            }
        }

    }

    /**
     * Returns a closure instead of acting at once, so listener is read only at click time. An
     * unknown or empty actionType, which is what a missing action_type becomes, yields a no-op.
     */
    private fun createAction(actionType: String, args: JsonObject?): () -> Unit {
        when(actionType) {
            "open_tracker" -> {
                return {
                    listener?.onTrackerRequested()
                    dismiss()
                }
            }
            "open_screen" -> {
                return {
                    // Without a screen_id the listener is not called, but the dialog still closes.
                    if(args!=null && args.has("screen_id")) {
                        val screenId = args.get("screen_id").asString
                        listener?.onScreenRequested(screenId)
                    }
                    dismiss()
                }
            }
            "open_browser" -> {
                // With a url the browser is opened and the dialog stays open; without one the
                // click only dismisses.
                return {
                    if(args!=null && args.has("url")) {
                        val url = args.get("url").asString
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } else {
                        dismiss()
                    }
                }

            }
            "dismiss" -> {
                return {
                    dismiss()
                }
            }
            else -> {
                return {}
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomDialog)
        // Without the KEY_MAP argument there is nothing to show, so creation fails with
        // RuntimeException instead of leaving data unset.
        if(arguments!=null && arguments!!.containsKey(KEY_MAP)) {
            val str = arguments!!.getString(KEY_MAP)!!
            // The TypeToken keeps the generic Map<String,String> type, which a plain class literal
            // would lose to erasure.
            val typeToken = object : TypeToken<Map<String,String>>(){}.type
            data = fromJsonType<Map<String,String>>(str, typeToken)
        } else throw RuntimeException("Missing parameter!!")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a "content" entry the views keep their layout defaults, and the buttons get
        // listeners but no actions.
        if(data.containsKey("content")) {
            val json = data.get("content")
            val content = JsonParser.parseString(json).asJsonObject

            requireView().findViewById<AppCompatTextView>(R.id.tbTitle)
                    .setText(content.get("title")?.asString)

            val description = content.get("description")?.asString
            requireView().findViewById<AppCompatTextView>(R.id.tvContent)
                    .setText(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Html.fromHtml(description) else Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY))

            val icon = content.get("icon")?.asString
            if (!icon.isNullOrEmpty()) {
                val iw = requireView().findViewById<ImageView>(R.id.ivLogo)
                Picasso.with(context).load(icon).into(iw)
            }

            val actions = content.get("actions")?.asJsonArray
            actions?.let {
                // Only the first two array entries are used: index 0 drives the primary button and
                // index 1 the secondary. With three actions, for example, both buttons are shown
                // and the third action is dropped.
                if(it.size() > 0) {
                    var action = it.get(0).asJsonObject
                    requireView().findViewById<AppCompatButton>(R.id.btPrimaryAction)
                            .setVisibility(View.VISIBLE)
                    requireView().findViewById<AppCompatButton>(R.id.btPrimaryAction)
                            .setText(action.get("text")?.asString)
                    primaryAction = createAction(action.get("action_type")?.asString ?: "", action.get("args")?.asJsonObject)
                }
                if(it.size() > 1) {
                    var action = it.get(1).asJsonObject
                    requireView().findViewById<AppCompatButton>(R.id.btSecondaryAction)
                            .setVisibility(View.VISIBLE)
                    requireView().findViewById<AppCompatButton>(R.id.btSecondaryAction)
                            .setText(action.get("text")?.asString)
                    secondaryAction = createAction(action.get("action_type")?.asString ?: "", action.get("args")?.asJsonObject)
                }
            }

        }

        // Listeners are set on all three buttons whatever the content; onClick dispatches by view
        // id.
        requireView().findViewById<AppCompatImageButton>(R.id.btClose)
                .setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btPrimaryAction)
                .setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btSecondaryAction)
                .setOnClickListener(this)
    }
}
