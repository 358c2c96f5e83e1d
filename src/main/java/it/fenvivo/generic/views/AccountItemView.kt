/*
 * Compound row that inflates an account item layout into itself and exposes its title and value
 * texts as properties, optionally filled from XML attributes at construction. The value's content
 * description joins title and value, while the title alone is hidden from accessibility, so a
 * screen reader announces the pair once.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.content.res.TypedArray
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R
import unnamed.ViewUtils

class AccountItemView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    lateinit var view: View

    /**
     * Getters return plain strings, so any spans on the text are lost.
     */
    var title: CharSequence
        get() = findViewById<AppCompatTextView>(R.id.titleText)
            .text
            .toString()
        set(text) {
            findViewById<AppCompatTextView>(R.id.titleText)
                .setText(text)
        }
    var value: CharSequence
        get() = findViewById<AppCompatTextView>(R.id.valueText)
            .text
            .toString()
        set(text) {
            findViewById<AppCompatTextView>(R.id.valueText)
                .setText(text)
            // The description reads the title at the moment value is set, e.g. "Email" and "a@b"
            // give "Email a@b"; a later title change shows up only when value is set again.
            findViewById<AppCompatTextView>(R.id.valueText)
                .setContentDescription(findViewById<AppCompatTextView>(R.id.titleText).text.toString() + " " + text)
        }

    fun setValueMovementMethod(method: MovementMethod) {
        findViewById<AppCompatTextView>(R.id.valueText)?.movementMethod = method
    }

    fun initView(context: Context, attrs: AttributeSet?) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_account_item, this, false)
        // The inflated root takes this view's id, which the FrameLayout constructor has already
        // read from the XML attributes.
        view.id = id
        addView(view)

        ViewUtils.setImportantForAccessibility(view.findViewById<AppCompatTextView>(R.id.titleText), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.AccountItemView, 0, 0)

        // Setting title
        if (typedArray.hasValue(0)) {
            title = typedArray.getText(0)
        }

        // Setting value
        if (typedArray.hasValue(1)) {
            value = typedArray.getText(1)
        }
        typedArray.recycle()

    }

    init {
        initView(context, attrs)
    }
}
