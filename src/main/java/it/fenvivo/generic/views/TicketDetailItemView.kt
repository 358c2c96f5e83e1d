/*
 * Shows a read-only title/value pair inflated from a layout that holds two TextViews. Title and
 * value come from styled attributes at construction or from the setters. setValue() writes a
 * content description that joins the title and the value, so screen readers hear them together.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import unnamed.ViewUtils

class TicketDetailItemView : FrameLayout
{
    lateinit var view: View

    constructor(context : Context) : super(context)
    {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?)
    {
        // The layout is inflated without a parent, so the root's XML layout params are not applied
        // and addView gives it this frame's default params; it also takes this frame's id.
        view = LayoutInflater.from(context).inflate(R.layout.layout_ticket_detail_item, null)
        view.id = id
        addView(view)

        // The title is excluded from accessibility because its text is repeated in the value's
        // content description.
        ViewUtils.setImportantForAccessibility(view.findViewById<AppCompatTextView>(R.id.title), View.IMPORTANT_FOR_ACCESSIBILITY_NO)

        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.TicketDetailItemView, 0, 0)

        if (styledAttrs.hasValue(0))
        {
            val titleVal = styledAttrs.getText(styledAttrs.getIndex(0))
            setTitle(titleVal)
        }

        if (styledAttrs.hasValue(1))
        {
            val valueVal = styledAttrs.getText(1)
            setValue(valueVal)
        }

        styledAttrs.recycle()
    }

    fun setValueMovementMethod(method: MovementMethod)
    {
        findViewById<AppCompatTextView>(R.id.value)?.movementMethod = method
    }

    fun getTitle() : CharSequence
    {
        return this.findViewById<AppCompatTextView>(R.id.title).text.toString()
    }

    fun setTitle(value : CharSequence)
    {
        this.findViewById<AppCompatTextView>(R.id.title).text = value
    }

    // toString() drops any spans set on the value text.
    fun getValue() : CharSequence
    {
        return this.findViewById<AppCompatTextView>(R.id.value).text.toString()
    }

    // The description is built from the title at call time, for example "Date 12/03" for the title
    // "Date" and the value "12/03". It is not refreshed when the title changes later.
    fun setValue(value : CharSequence)
    {
        this.findViewById<AppCompatTextView>(R.id.value).apply()
        {
            setText(value)
            contentDescription = "${this@TicketDetailItemView.findViewById<AppCompatTextView>(R.id.title).text} $value"
        }

    }
}
