/*
 * A frame layout that shows a ticket title, a numeric quantity and decrement and increment
 * buttons. The title and value properties read and write the inflated text views directly, so the
 * displayed text is the only stored state. The buttons parse the shown value, step it within 1 to
 * 99 and write it back through the value setter, which also rebuilds the content description. The
 * view field must be assigned by initialize before any of these properties is touched.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R
import unnamed.ViewUtils

class TicketQuantityChangerItemView(context: Context) : FrameLayout(context) {

    init {
        // No attribute set is passed, so no XML attributes are read and the picker visibility
        // falls to its default of true.
        initialize(context, null)
    }

    var title: CharSequence
        get() {
            return view.findViewById<AppCompatTextView>(R.id.title).text.toString()
        }
        set(value) {
            view.findViewById<AppCompatTextView>(R.id.title).text = value

        }

    var value: CharSequence
        get() {
            return view.findViewById<AppCompatTextView>(R.id.value).text.toString()
        }
        set(value) {
            view.findViewById<AppCompatTextView>(R.id.value).text = value
            // The description joins the current title and the new value, e.g. title "Adults" and
            // value "2" give "Adults 2", so the title must be set before the value to be included.
            view.findViewById<AppCompatTextView>(R.id.value).contentDescription = view.findViewById<AppCompatTextView>(R.id.title).text.toString()+" "+value
        }

    /**
     * This initializer runs after the init block and writes the backing field directly without the
     * setter, so the visibility applied in initialize is kept.
     */
    var showQuantityPicker: Boolean = true
        set(value) {
            view.findViewById<LinearLayout>(R.id.quantityPickerLayout).visibility =
                if (value) View.VISIBLE else View.GONE
            field = value
        }

    private fun decrement(view: View) {
        val currentValue = Integer.parseInt(findViewById<AppCompatTextView>(R.id.value).text.toString())
        // The quantity never goes below 1.
        if (currentValue == 1) return
        value = (currentValue - 1).toString()
        findViewById<AppCompatTextView>(R.id.value).sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)

    }

    private fun increment(view: View) {
        val currentValue = Integer.parseInt(findViewById<AppCompatTextView>(R.id.value).text.toString())
        // The quantity never goes above 99.
        if (currentValue == 99) return
        value =
            (Integer.parseInt(findViewById<AppCompatTextView>(R.id.value).text.toString()) + 1).toString()
        findViewById<AppCompatTextView>(R.id.value).sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
    }

    fun initialize(context: Context, attrs: AttributeSet?) {
        // Inflating without a parent means the layout root's own layout params are ignored and
        // FrameLayout defaults are used by addView.
        view = LayoutInflater.from(context).inflate(R.layout.view_ticket_quantity_changer, null)
        view.id = this.id
        this.addView(view)

        ViewUtils.setAccessibilityHeading(view.findViewById<AppCompatTextView>(R.id.title), 2)
        view.findViewById<AppCompatImageButton>(R.id.decrementButton)
            .setOnClickListener { view -> decrement(view) }
        view.findViewById<AppCompatImageButton>(R.id.incrementButton)
            .setOnClickListener { view -> increment(view) }

        val ta = context.obtainStyledAttributes(attrs, R.styleable.TicketQuantityChangerItemView, 0, 0)

        // attribute indices: 0 = show quantity picker, 1 = title, 2 = value
        if (ta.hasValue(1)) {
            title = ta.getText(1).toString()
        }
        if (ta.hasValue(2)) {
            value = ta.getText(2).toString()
        }
        // The default of true means the setter always runs here, syncing the picker visibility
        // with the field.
        showQuantityPicker = ta.getBoolean(0, true)
        ta.recycle()
    }

    /**
     * Assigned in initialize; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var view: View
}
