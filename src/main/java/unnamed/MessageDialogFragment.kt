/*
 * Shows a message screen configured only through its arguments. newInstance packs an ok tag, the
 * message and an optional title, image URL, second-button data and first-button text into a
 * Bundle. onCreate reads them back, and onCreateView fills the inflated layout from those fields.
 * The host context must implement MessageDialogListener; it is captured in onAttach and cleared in
 * onDetach. Presses on either button or the home item are reported back to it with the matching
 * tag.
 */
package unnamed

import it.fenvivo.generic.R

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import it.fenvivo.generic.fragments.SecondButtonData
import it.fenvivo.generic.fragments.base.BaseFragment

class MessageDialogFragment : BaseFragment(), View.OnClickListener {

    override fun shouldCheckAppStatus() = false

    override fun onRetryTask(taskTag: String, errorCode: Int) {

    }

    override fun cancelPendingWork() {

    }

    /**
     * Call only after the view exists and holds R.id.coordinator; otherwise the !! throws instead
     * of returning null.
     */
    override fun getRootLayout(): CoordinatorLayout? {
        return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
    }

    override fun getScreenName(): String {
        return ""
    }

    private var listener: MessageDialogListener? = null

    private lateinit var message: String
    private var title: String = ""
    private var imageUrl: String = ""
    /**
     * Readable by other classes but assigned only in onCreate, from the required KEY_OK_TAG
     * argument.
     */
    var okTag: String = ""
        private set
    private var firstButtonText: String = ""

    /**
     * These stay null unless the arguments carry SecondButtonData; onCreateView hides the second
     * button while its text is null or empty.
     */
    private var secondButtonText: String? = null
    private var secondButtonTag: String? = null
    private var secondButtonBundle: Bundle? = null


    interface MessageDialogListener {
        fun onSecondButton(tag: String, bundle: Bundle?)
        fun onOkClicked(tag: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement MessageDialogListener throws, so listener
        // is non-null between onAttach and onDetach.
        if (context is MessageDialogListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onClick(view: View?) {
        when {
            // The second button gets this click listener only when its text is non-empty, which
            // requires SecondButtonData, so secondButtonTag was set from that data; the !! still
            // throws if the data's tag is null.
            view?.id == R.id.secondButton -> {
                if (listener != null) {
                    listener?.onSecondButton(secondButtonTag!!, secondButtonBundle)
                }
            }
            view?.id == R.id.firstButton -> {
                listener?.onOkClicked(okTag)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always stores both keys, so this only fires for a fragment given arguments
        // some other way.
        if (!hasArguments(KEY_MESSAGE, KEY_OK_TAG))
            throw RuntimeException("Missing parameter!!")

        message = arguments!!.getString(KEY_MESSAGE)!!
        okTag = arguments!!.getString(KEY_OK_TAG)!!
        // Optional keys are absent when newInstance received null or empty values, which leaves
        // the empty-string defaults in place.
        if (arguments!!.containsKey(KEY_TITLE)) {
            title = arguments!!.getString(KEY_TITLE)!!
        }
        if (arguments!!.containsKey(KEY_IMAGE_URL)) {
            imageUrl = arguments!!.getString(KEY_IMAGE_URL)!!
        }
        if (arguments!!.containsKey(KEY_SECOND_BUTTON_DATA_TAG)){
            val data = arguments!!.getParcelable<SecondButtonData>(KEY_SECOND_BUTTON_DATA_TAG)!!
            secondButtonBundle = data.args
            secondButtonTag = data.tag
            secondButtonText = data.text
        }
        if (arguments!!.containsKey(KEY_FIRST_BUTTON_TEXT)){
            firstButtonText = arguments!!.getString(KEY_FIRST_BUTTON_TEXT)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_message_layout, container, false)

        v.findViewById<AppCompatTextView>(R.id.messageText).text = message
        if (title.isNotEmpty()) {
            v.findViewById<AppCompatTextView>(R.id.titleText).text = title
        }


        // With no image URL a bundled drawable is shown, a different one below Lollipop; otherwise
        // Picasso loads the URL into the same view.
        if (imageUrl.isEmpty()) {
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP -> getAppContext()!!.let {
                    v.findViewById<AppCompatImageView>(R.id.image).setImageDrawable(DrawableLoader.getDrawable(it, R.drawable.ic_app_launcher))
                }
                else -> getAppContext()!!.let {
                    v.findViewById<AppCompatImageView>(R.id.image).setImageDrawable(DrawableLoader.getDrawable(it, R.drawable.ic_app_launcher_logo))
                }
            }
        } else {
            Picasso.with(getAttachedContext()).load(imageUrl).into(v.findViewById<AppCompatImageView>(R.id.image))
        }


        if(secondButtonText.isNullOrEmpty()){
            v.findViewById<AppCompatButton>(R.id.secondButton).visibility = View.GONE
        }else{
            v.findViewById<AppCompatButton>(R.id.secondButton).visibility = View.VISIBLE
            v.findViewById<AppCompatButton>(R.id.secondButton).setText(secondButtonText)
            v.findViewById<AppCompatButton>(R.id.secondButton).setOnClickListener(this)
        }

        // Without custom text the first button keeps the label from the layout, but it always gets
        // the click listener below.
        if (firstButtonText.isNotEmpty()){
            v.findViewById<AppCompatButton>(R.id.firstButton).text = firstButtonText
        }

        v.findViewById<AppCompatButton>(R.id.firstButton).setOnClickListener(this)
        return v
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops clicks or the home item from calling into a host that is no
        // longer attached.
        listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item acts like the first button and reports okTag.
        if (item.itemId == android.R.id.home) {
            listener?.onOkClicked(okTag)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The activity title is set to the message text on every resume.
        UiHelper.setActivityTitleText(lifecycleActivity, message)
    }

    companion object {

        private const val KEY_MESSAGE = "key_message"
        private const val KEY_TITLE = "key_title"
        private const val KEY_IMAGE_URL = "key_image_url"
        private const val KEY_OK_TAG = "key_ok_tag"
        private const val KEY_FIRST_BUTTON_TEXT = "key_first_button_text"
        private const val KEY_SECOND_BUTTON_DATA_TAG = "key_second_button_data_tag"

        /**
         * Empty strings count as absent: newInstance("tagA", "Hi", title = "") stores only the ok
         * tag and message, so onCreate leaves title empty and the title view keeps its layout
         * text.
         */
        fun newInstance(okTag: String,
                        message: String,
                        title: String? = null,
                        imageUrl: String? = null,
                        secondButtonData: SecondButtonData? =null,
                        firstButtonText: String?= null)
                : Fragment {
            val args = Bundle()
            args.putString(KEY_OK_TAG, okTag)
            args.putString(KEY_MESSAGE, message)
            if (!title.isNullOrEmpty()) {
                args.putString(KEY_TITLE, title)
            }
            if (!imageUrl.isNullOrEmpty()) {
                args.putString(KEY_IMAGE_URL, imageUrl)
            }
            secondButtonData?.let {
                args.putParcelable(KEY_SECOND_BUTTON_DATA_TAG, it)
            }
            if (!firstButtonText.isNullOrEmpty()){
                args.putString(KEY_FIRST_BUTTON_TEXT, firstButtonText)
            }

            return MessageDialogFragment().withArguments(args)
        }
    }
}
