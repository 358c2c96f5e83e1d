/*
 * Title and value row that inflates its layout, hides the title from accessibility and folds it
 * into the value's content description instead. It is built from code only, so it reads its styled
 * attributes with a null attribute set.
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

class ShopDetailItemView(context: Context): FrameLayout(context) {

    lateinit var view: View

    init {
        initView(context, null)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_shop_detail_item, this, false)

        view.let {
            it.id = id
            addView(it)
        }

        // The title is not read on its own, because setValue repeats it in the value's
        // description.
        ViewUtils.setImportantForAccessibility(view.findViewById<AppCompatTextView>(R.id.titleText), View.IMPORTANT_FOR_ACCESSIBILITY_NO)


        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.shopDetailItemView, 0, 0)



        if (typedArray.hasValue(0)) {
            val text = typedArray.getText(typedArray.getIndex(0))
            setTitle(text)
        }

        if (typedArray.hasValue(1)) {
            val text = typedArray.getText(1)
            setValue(text)
        }

        typedArray.recycle()
    }

    fun setTitle(value: CharSequence) {
        findViewById<AppCompatTextView>(R.id.titleText).text = value
    }

    /**
     * Returns a String copy, so any spans in the shown text are dropped; getValue does the same.
     */
    fun getTitle(): CharSequence {
        return findViewById<AppCompatTextView>(R.id.titleText).text.toString()
    }

    /**
     * Call setTitle first, since the description copies the title as it stands at this moment;
     * title "Hours" and value "9-18" give "Hours 9-18".
     */
    fun setValue(value: CharSequence) {
        findViewById<AppCompatTextView>(R.id.valueText).text = value
        findViewById<AppCompatTextView>(R.id.valueText).contentDescription = "${findViewById<AppCompatTextView>(R.id.titleText).text} $value"
    }

    fun setValueMovementMethod(method: MovementMethod) {
        findViewById<AppCompatTextView>(R.id.valueText)?.movementMethod = method
    }

    fun getValue(): CharSequence {
        return findViewById<AppCompatTextView>(R.id.valueText).text.toString()
    }

}
