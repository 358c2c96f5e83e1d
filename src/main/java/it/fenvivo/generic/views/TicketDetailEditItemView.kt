/*
 * Shows a labelled, editable field built from an inflated layout that holds a title TextView and
 * an EditText. Title, value and hint can come from styled attributes at construction or from the
 * setters. Each accessor looks up its child by id on every call. setValue() also writes a content
 * description that joins the title and the value.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import unnamed.ViewUtils

class TicketDetailEditItemView : FrameLayout
{
    lateinit var view : View


    constructor(context : Context) : super(context)
    {
        init(context, null)
    }

    constructor(context : Context, attrs : AttributeSet?) : super(context, attrs)
    {
        init(context, attrs)
    }

    private fun init(context : Context, attrs : AttributeSet?)
    {
        // The inflated root takes this frame's id, so it shares that id with this wrapper.
        view = LayoutInflater.from(context).inflate(R.layout.layout_ticket_detail_edit_item, this, false)
        view.id = id
        addView(view)

        // The title is hidden from accessibility because setValue() folds its text into the
        // field's content description.
        ViewUtils.setImportantForAccessibility(view.findViewById<AppCompatTextView>(R.id.title), View.IMPORTANT_FOR_ACCESSIBILITY_NO)

        val styledAttrs : TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TicketDetailEditItemView, 0, 0)

        // Attribute 0 is read through getIndex(0), while 1 (value) and 2 (hint) are read by fixed
        // index. The title is applied before the value, so the value's content description already
        // includes it.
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

        if (styledAttrs.hasValue(2))
        {
            val valueVal = styledAttrs.getText(2)
            findViewById<AppCompatEditText>(R.id.et_value)?.hint = valueVal
        }

        styledAttrs.recycle()
    }

    fun setValueEnaled(enabled : Boolean)
    {
        findViewById<AppCompatEditText>(R.id.et_value)?.isEnabled = enabled
    }

    fun setError(value : CharSequence)
    {
        findViewById<AppCompatEditText>(R.id.et_value).error = value
    }

    // Returns an empty string when the field has no error.
    fun getError() : CharSequence
    {
        return findViewById<AppCompatEditText>(R.id.et_value).error ?: ""
    }

    fun getTitle() : CharSequence
    {
        return this.findViewById<AppCompatTextView>(R.id.title).text.toString()
    }

    fun setTitle(value : CharSequence)
    {
        this.findViewById<AppCompatTextView>(R.id.title).text = value
    }

    // Builds a new String from the field's current Editable text.
    fun getValue() : CharSequence
    {
        return "${this.findViewById<AppCompatEditText>(R.id.et_value).text}"
    }

    fun getValueHint() : CharSequence
    {
        return this.findViewById<AppCompatEditText>(R.id.et_value).hint ?: ""
    }

    fun setValueHint(value : CharSequence)
    {
        this.findViewById<AppCompatEditText>(R.id.et_value).hint = value
    }

    // The content description is title plus space plus value, for example "Name Rossi". It is only
    // refreshed here: later typing or setTitle() leaves it unchanged.
    fun setValue(value : CharSequence)
    {
        this.findViewById<AppCompatEditText>(R.id.et_value).apply()
        {
            setText(value)
            contentDescription = "${this@TicketDetailEditItemView.findViewById<AppCompatTextView>(R.id.title).text} $value"

        }
    }

    fun getInputType() : Int
    {
        return this.findViewById<AppCompatEditText>(R.id.et_value).inputType
    }

    fun setInputType(value : Int)
    {
        this.findViewById<AppCompatEditText>(R.id.et_value).inputType = value
    }

}
