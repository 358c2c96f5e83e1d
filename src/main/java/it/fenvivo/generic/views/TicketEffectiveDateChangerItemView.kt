/*
 * Lets the user choose between this month and next month with two radio buttons under a title. The
 * choice goes in and out as the constants "this_month" and "next_month". setTitle() also writes
 * each radio button's content description as the title followed by the button's own text.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import unnamed.ViewUtils

class TicketEffectiveDateChangerItemView : FrameLayout
{
    lateinit var view : View


    companion object {
        const val JSON_THIS_MONTH = "this_month"
        const val JSON_NEXT_MONTH = "next_month"
    }

    constructor(context : Context) : super(context)
    {
        init(context, null)
    }

    // The only constructor passes null attrs, so the title can only come from theme defaults. This
    // path sets the title text directly rather than through setTitle(), so the radio buttons'
    // descriptions are not set here.
    private fun init(context : Context, attrs : AttributeSet?)
    {
        view = LayoutInflater.from(context).inflate(R.layout.layout_ticket_effective_date_changer_item, null)
        view.id = id
        addView(view)

        // The title is silenced for accessibility because setTitle() puts it in front of each
        // radio button's description.
        ViewUtils.setImportantForAccessibility(view.findViewById<AppCompatTextView>(R.id.title), View.IMPORTANT_FOR_ACCESSIBILITY_NO)

        val styledAttrs : TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TicketEffectiveDateChangerItemView, 0, 0)

        if (styledAttrs.hasValue(0))
        {
            val titleVal = styledAttrs.getText(styledAttrs.getIndex(0))
            view.findViewById<AppCompatTextView>(R.id.title)?.text = titleVal
        }

        styledAttrs.recycle()
    }

    fun getTitle() : CharSequence
    {
        return findViewById<AppCompatTextView>(R.id.title).text.toString()
    }

    // For example, the title "Start" and a button text "This month" give that button the
    // description "Start This month".
    fun setTitle(value: CharSequence)
    {
        findViewById<AppCompatTextView>(R.id.title).text = value
        findViewById<AppCompatRadioButton>(R.id.rbthismonth).contentDescription =
            "$value ${findViewById<AppCompatRadioButton>(R.id.rbthismonth).text}"
        findViewById<AppCompatRadioButton>(R.id.rbnextmonth).contentDescription =
            "$value ${findViewById<AppCompatRadioButton>(R.id.rbnextmonth).text}"
    }

    // Returns next_month whenever the this-month button is not checked, including when neither
    // button is checked.
    fun getValue() : CharSequence =
        if (findViewById<AppCompatRadioButton>(R.id.rbthismonth).isChecked) JSON_THIS_MONTH else JSON_NEXT_MONTH

    // The comparison uses the CharSequence's equals(), so only an exactly matching String is
    // accepted. Any other value, including a non-String with the same characters, throws
    // IllegalArgumentException.
    fun setValue(value : CharSequence)
    {
        when
        {
            value == JSON_THIS_MONTH -> findViewById<AppCompatRadioButton>(R.id.rbthismonth).isChecked = true
            value == JSON_NEXT_MONTH -> findViewById<AppCompatRadioButton>(R.id.rbnextmonth).isChecked = true
            else -> throw IllegalArgumentException("Il valore passato al campo 'value' non è valido!!")
        }

    }

}
