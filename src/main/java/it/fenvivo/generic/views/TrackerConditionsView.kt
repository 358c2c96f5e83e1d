/*
 * A frame layout that shows a conditions text with two embedded links and a checkbox to accept
 * them. The text comes from an HTML string resource formatted with the two URLs and is made
 * clickable. Callers observe acceptance through the checkbox listener.
 */
package it.fenvivo.generic.views

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R

class TrackerConditionsView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    init {
        this.addView(
            LayoutInflater.from(context)
                .inflate(R.layout.view_tracker_conditions, this, false)
        )

        findViewById<AppCompatTextView>(R.id.conditionsText).apply {
            // The overload taking flags only exists from Android N, so older versions use the
            // single-argument form.
            text = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Html.fromHtml(context.getString(R.string.tracker_conditions_html,"https://portal.example/infos/app/privacy/","https://portal.example/infos/app/terms_conditions/"))
            } else {
                Html.fromHtml(
                    context.getString(R.string.tracker_conditions_html,"https://portal.example/infos/app/privacy/","https://portal.example/infos/app/terms_conditions/"),
                    Html.FROM_HTML_MODE_LEGACY
                )
            }

            // Without this movement method the links render but do not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Passing null removes any listener previously set.
     */
    fun setOnCheckedChangedListener(listener: CompoundButton.OnCheckedChangeListener?) {
        findViewById<CheckBox>(R.id.conditionsCheckBox)
            .setOnCheckedChangeListener(listener)
    }
}
