/*
 * Compound stat tile with an icon, a title and a value that can be swapped for a progress bar
 * while it loads. XML attributes read at construction fill the texts and icon, can tint the value
 * with the hint color, make it bold, and turn loading off. With loading off, the value is shown at
 * once and showLoading does nothing. Click listeners set on this view go to the inflated child.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.text.method.MovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R
import unnamed.PermissionChecker
import unnamed.ViewUtils

class ActivityStatView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {
    lateinit var view: View
    /**
     * Set from attribute index 0 in initView; when false, showLoading leaves the value visible.
     */
    var canLoad = true

    var title: CharSequence
        get() = findViewById<AppCompatTextView>(R.id.titleText).text.toString()
        set(text) {
            findViewById<AppCompatTextView>(R.id.titleText).text = text
        }
    var value: CharSequence
        get() = findViewById<AppCompatTextView>(R.id.valueText).text.toString()
        set(text) {
            findViewById<AppCompatTextView>(R.id.valueText).text = text
            // As in the title/value pair elsewhere, the title current at this moment is baked into
            // the description.
            findViewById<AppCompatTextView>(R.id.valueText).contentDescription =
                findViewById<AppCompatTextView>(R.id.titleText).text.toString() + " " + text
        }

    fun setValueMovementMethod(method: MovementMethod) {
        findViewById<AppCompatTextView>(R.id.valueText)?.movementMethod = method
    }

    fun initView(context: Context, attrs: AttributeSet?) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_activity_stat, this, false)
        view.id = id
        addView(view)

        ViewUtils.setImportantForAccessibility(view.findViewById<AppCompatTextView>(R.id.titleText), View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.ActivityStatView, 0, 0)

        // Setting title
        if (typedArray.hasValue(3)) {
            title = typedArray?.getText(3) ?: ""
        }

        // Setting value
        if (typedArray.hasValue(5)) {
            value = typedArray?.getText(5) ?: ""
        }

        if (typedArray.hasValue(4)) {

            // The attribute adds the hint color only when true; false leaves the layout's color.
            if (typedArray.getBoolean(4, false)) {
                findViewById<AppCompatTextView>(R.id.valueText).setTextColor(
                    PermissionChecker.getColor(context, R.color.color_hint)
                )
            }
        }

        // Setting icon
        if (typedArray.hasValue(1)) {
            val icon = typedArray?.getDrawable(1)
            findViewById<AppCompatImageView>(R.id.iconImage).setImageDrawable(icon)
        }

        // Setting value visibility
        if (typedArray.hasValue(0)) {
            // When the attribute is absent, the default true is kept and the initial visibility is
            // whatever the layout defines.
            canLoad = typedArray.getBoolean(0, true)

            // Without loading, the value is shown right away
            if (!canLoad) {
                showContent()
            }
        }

        // Set bold values
        if (typedArray.hasValue(2)) {
            val value = typedArray.getBoolean(2, false)
            if (value) {
                // Bold is derived from the current typeface so its family is kept; false resets to
                // Typeface.DEFAULT, which drops any family set in the layout.
                findViewById<AppCompatTextView>(R.id.valueText).setTypeface(
                    findViewById<AppCompatTextView>(
                        R.id.valueText
                    ).getTypeface(), Typeface.BOLD
                )
            } else {
                findViewById<AppCompatTextView>(R.id.valueText).setTypeface(Typeface.DEFAULT);
            }
        }

        typedArray.recycle()

    }

    /**
     * Works regardless of canLoad, so it ends a loading state in every case.
     */
    fun showContent() {
        findViewById<ProgressBar>(R.id.loadingProgress).visibility = GONE
        findViewById<AppCompatTextView>(R.id.valueText).visibility = VISIBLE
    }

    fun showLoading() {
        if (canLoad) {
            findViewById<ProgressBar>(R.id.loadingProgress).visibility = VISIBLE
            findViewById<AppCompatTextView>(R.id.valueText).visibility = GONE
        }
    }

    init {
        initView(context, attrs)
    }

    /**
     * The listener goes on the inflated child rather than this frame, so it fires for touches the
     * child handles.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        view.setOnClickListener(l)
    }
}
