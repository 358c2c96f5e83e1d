/*
 * Stacks two fragments on a fresh start: first the change-email form as the base, with no
 * back-stack entry, then the unconfirmed-account notice pushed above it.
 */
package it.fenvivo.generic.activities

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import unnamed.ChangeEmailFragment
import unnamed.UiHelper
import unnamed.UnconfirmedAccountFragment

/**
 * Asks the signed-in user to confirm the account's email (resend of the confirmation mail). The
 * notice lies over the form to change the address: closing it (continue, or the new-mail link)
 * uncovers the form, and back from the form leaves.
 */
class EmailVerificationActivity : BaseActivity(), UnconfirmedAccountFragment.UnconfirmedAccountListener,
    ChangeEmailFragment.ChangeEmailListener {

    override fun getFragmentLayoutId(): Int = R.id.fragment_container

    override fun getToolbar(): Toolbar? = findViewById(R.id.toolbar)

    override fun shouldShowHomeButton(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        if (savedInstanceState == null) {
            // Added first and without a back-stack entry, so back from this form finishes the
            // activity.
            replaceFragment(ChangeEmailFragment.newInstance(), false)
            // On the back stack, so the popBackStack in onClose uncovers the form beneath it.
            replaceFragment(UnconfirmedAccountFragment.newInstance(), true)
        }
    }

    override fun onMessage(message: String) {
        // The message is shown over the current fragment, and nothing is popped.
        UiHelper.showMessageDialog(this, message)
    }

    override fun onClose() {
        supportFragmentManager.popBackStack()
    }
}
