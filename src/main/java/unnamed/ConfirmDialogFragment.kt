/*
 * Confirmation screen that shows a message with an optional title, image and OK button label, all
 * passed as arguments by `newInstance`. `onCreate` reads those arguments, and the message and tag
 * are required. `onCreateView` binds them to the layout, and `onResume` puts the message in the
 * activity title. The host activity must implement `OnConfirmListener` or `onAttach` throws, and
 * tapping OK sends the tag back through `onConfirmClicked`.
 */
package unnamed

import it.fenvivo.generic.R

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import it.fenvivo.generic.fragments.base.BaseFragment

class ConfirmDialogFragment : BaseFragment(), View.OnClickListener {

    override fun getScreenName(): String
        = ""

    private lateinit var message: String
    private var title: String = ""
    private var imageId: Int = 0
    private var okTag: String = ""
    private var firstButtonText: String = ""

    private var listener: OnConfirmListener? = null
    /**
     * Throws if there is no view yet or the layout has no coordinator, because of the non-null
     * assertion.
     */
    override fun getRootLayout(): CoordinatorLayout
        = view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!

    override fun shouldCheckAppStatus(): Boolean
        = false

    interface OnConfirmListener {
        fun onConfirmClicked(tag: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnConfirmListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }


    /**
     * Only the OK button is handled; after `onDetach` clears the listener, clicks are dropped.
     */
    override fun onClick(view: View?) {
        val id: Int? = view?.id
        if (id == R.id.okButton) {
            if (listener != null) {
                listener!!.onConfirmClicked(okTag)
            }
        }
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Message and tag are required, while title, image and button text are optional and keep
        // their defaults when absent.
        if (!hasArguments(KEY_MESSAGE, KEY_OK_TAG)) {
            throw RuntimeException("Missing parameter!!")
        }

        val bundle = arguments
        message = bundle!!.getString(KEY_MESSAGE)!!
        okTag = bundle.getString(KEY_OK_TAG)!!
        if (bundle.containsKey(KEY_TITLE)) {
            title = bundle.getString(KEY_TITLE)!!
        }
        // `newInstance` always stores an image id, so for fragments built there this key is always
        // present.
        if (bundle.containsKey(KEY_IMAGE_ID)) {
            imageId = bundle.getInt(KEY_IMAGE_ID)
        }
        if (bundle.containsKey(KEY_FIRST_BUTTON_TEXT)) {
            firstButtonText = bundle.getString(KEY_FIRST_BUTTON_TEXT)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_dialog_confirm, container, false)
        (view.findViewById<AppCompatTextView>(R.id.messageText)).text = message

        // An empty title leaves whatever text the layout defines.
        if(title.length > 0) {
            (view.findViewById<AppCompatTextView>(R.id.titleText)).text = title
        }

        // An image id of 0 selects the default `img_300` drawable; any other value is loaded as a
        // drawable resource.
        if(imageId == 0) {
            (view.findViewById<AppCompatImageView>(R.id.imageView)).setImageDrawable(
                DrawableLoader.getDrawable(appContext!!, R.drawable.img_300))
        }
        else {
            (view.findViewById<AppCompatImageView>(R.id.imageView)).setImageDrawable(
                DrawableLoader.getDrawable(appContext!!, imageId))
        }

        if(firstButtonText.isNotEmpty()) {
            (view.findViewById<AppCompatButton>(R.id.okButton)).text = firstButtonText
        }

        (view.findViewById<AppCompatButton>(R.id.okButton)).setOnClickListener(this)

        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        super.onResume()
        // The activity title is set to the message, not to `title`.
        UiHelper.setActivityTitleText(lifecycleActivity, message)
    }

    override fun onRetryTask(taskTag: String, requestCode: Int) {
    }

    override fun cancelPendingWork() {
    }

    companion object {
        private const val KEY_MESSAGE = "key_message"
        private const val KEY_OK_TAG = "key_ok_tag"
        private const val KEY_TITLE = "key_title"
        private const val KEY_IMAGE_ID = "key_image_id"
        private const val KEY_FIRST_BUTTON_TEXT = "key_first_button_text"

        /**
         * Title and button text are stored only when non-empty, so `newInstance("del", "Sure?",
         * null, 0, "")` stores just the tag, the message and image id 0.
         */
        fun newInstance(tag: String, message: String, title: String?, imageId: Int, firstButtonText: String?): Fragment {
            val args = Bundle()
            args.putString(KEY_OK_TAG, tag)
            args.putString(KEY_MESSAGE, message)
            if (title != null && title.isNotEmpty()) {
                args.putString(KEY_TITLE, title)
            }
            args.putInt(KEY_IMAGE_ID, imageId)
            if (firstButtonText != null && firstButtonText.isNotEmpty()) {
                args.putString(KEY_FIRST_BUTTON_TEXT, firstButtonText)
            }
            val fragment = ConfirmDialogFragment()
            return fragment.withArguments(args)
        }
    }
}
