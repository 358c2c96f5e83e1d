/*
 * Card row widget that inflates one layout and moves it between display states: a shown card, a
 * retry prompt, a loading spinner and a blank state with no actions. Initial texts may come from
 * XML attributes. After that, callers pick a state with showCard, showRetryState, showLoading or
 * hideActions, and each one rewrites the texts and the progress, retry and delete views it
 * touches. Click handlers for the retry and delete buttons are attached through the two setters.
 * They stay in place across state changes, because the state methods only toggle visibility and
 * enabled flags.
 */
package it.fenvivo.generic.views

import it.fenvivo.generic.R

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView

class CardInfoItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    lateinit var view: View

    init {
        initView(context, attrs)
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_card_info_item, this, false)

        view.let {
            // The inflated root takes the id this view had at construction, as read from attrs by
            // the FrameLayout constructor.
            it.id = id
            addView(it)
        }

        // Styleable indices are used directly: 2 fills the title, 1 the card number and 0 the
        // expiration; an unset index leaves the layout's own text.
        val a = context.obtainStyledAttributes(attrs, R.styleable.cardInfoItemView, 0, 0)

        if (a.hasValue(2)) {
            findViewById<AppCompatTextView>(R.id.titleText)?.text = a.getText(2)
        }

        if (a.hasValue(1)) {
            findViewById<AppCompatTextView>(R.id.cardNumberText)?.text = a.getText(1)
        }

        if (a.hasValue(0)) {
            findViewById<AppCompatTextView>(R.id.expirationText)?.text = a.getText(0)
        }

        a.recycle()
    }

    fun showCard(cardNumber: String, expiration: String) {
        findViewById<AppCompatTextView>(R.id.titleText).text = context.getText(R.string.text_credit_card_default_title)
        findViewById<AppCompatTextView>(R.id.cardNumberText).text = cardNumber
        findViewById<AppCompatTextView>(R.id.expirationText).text = expiration
        // Takes what follows the last asterisk, so "************1234" gives "1234"; with no
        // asterisk the whole number is kept.
        val chars = cardNumber.substringAfterLast("*")
        val accessibilitySpaceChar = StringBuilder()
        // Puts a space after every character so screen readers speak the digits one by one: "1234"
        // becomes "1 2 3 4 ".
        for (i in 0 until chars.length) accessibilitySpaceChar.append(chars[i]).append(" ")
        findViewById<AppCompatTextView>(R.id.cardNumberText).contentDescription =
            "${context.getString(R.string.text_credit_card_default_title)}${context.getString(R.string.text_accessibility_add_credit_card_card_ends_with, accessibilitySpaceChar)} ${context.getString(R.string.text_accessibility_add_credit_card_card_expiry)} $expiration"

        // Leaves the other states: spinner and retry are hidden, and only delete is shown and
        // clickable.
        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.retryButton).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.retryButton).isEnabled = false
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).visibility = View.VISIBLE
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).isEnabled = true
    }

    /**
     * Blanks all three texts and leaves retry as the only visible, enabled action.
     */
    fun showRetryState() {
        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.titleText).text = ""
        findViewById<AppCompatTextView>(R.id.cardNumberText).text = ""
        findViewById<AppCompatTextView>(R.id.expirationText).text = ""
        findViewById<AppCompatImageButton>(R.id.retryButton).visibility = View.VISIBLE
        findViewById<AppCompatImageButton>(R.id.retryButton).isEnabled = true
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).isEnabled = false
    }

    /**
     * Unlike the other states, this keeps the title; only number and expiration are blanked, and
     * every action is hidden.
     */
    fun hideActions() {
        findViewById<AppCompatTextView>(R.id.cardNumberText).text = ""
        findViewById<AppCompatTextView>(R.id.expirationText).text = ""
        findViewById<ProgressBar>(R.id.progress).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.retryButton).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.retryButton).isEnabled = false
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).isEnabled = false
    }

    /**
     * Hides and disables both buttons before showing the spinner, so neither can be clicked while
     * loading.
     */
    fun showLoading() {
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).isEnabled = false
        findViewById<AppCompatImageButton>(R.id.retryButton).visibility = View.INVISIBLE
        findViewById<AppCompatImageButton>(R.id.retryButton).isEnabled = false
        findViewById<AppCompatTextView>(R.id.titleText).text = ""
        findViewById<AppCompatTextView>(R.id.cardNumberText).text = ""
        findViewById<AppCompatTextView>(R.id.expirationText).text = ""
        findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
    }

    var title: String
        get() = findViewById<AppCompatTextView>(R.id.titleText).text.toString()
        set(value) {
            findViewById<AppCompatTextView>(R.id.titleText).text = value
        }

    /**
     * The listener stays attached, but the button only responds while showCard has it enabled.
     */
    fun setOnDeleteCardClickListener(listener: OnClickListener) {
        findViewById<AppCompatImageButton>(R.id.deleteCardButton).setOnClickListener(listener)
    }

    fun setOnRetryClickListener(listener: OnClickListener) {
        findViewById<AppCompatImageButton>(R.id.retryButton).setOnClickListener(listener)
    }

}
