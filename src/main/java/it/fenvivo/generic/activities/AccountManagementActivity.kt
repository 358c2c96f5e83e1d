/*
 * Hosts the account screens in one container and routes their listener callbacks. Each request
 * swaps in the next fragment on the back stack, and each reply either pops back one step or ends
 * the session. The account fragment is the root, added only on a fresh start, so a restored
 * activity keeps its restored fragments. endSession clears the stored session before it returns
 * RESULT_OK to the caller that used startForResult.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import unnamed.AccountFragment
import unnamed.AppHelper
import unnamed.ChangeEmailFragment
import unnamed.ChangePasswordFragment
import unnamed.DeleteAccountFragment
import unnamed.UiHelper
import unnamed.UnconfirmedAccountFragment

/**
 * Account management of the signed-in user: the account screen, its personal details (the password
 * form, whose menu also leads to the email form) and deletion screens. The caller gets RESULT_OK once
 * the session has ended (logout or deletion).
 */
class AccountManagementActivity : BaseActivity(), AccountFragment.AccountListener,
    ChangeEmailFragment.ChangeEmailListener, ChangePasswordFragment.ChangePasswordListener,
    DeleteAccountFragment.AccountDeletionListener, UnconfirmedAccountFragment.UnconfirmedAccountListener {

    companion object {
        fun startForResult(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, AccountManagementActivity::class.java), requestCode)
        }
    }

    override fun getFragmentLayoutId(): Int = R.id.fragment_container

    override fun getToolbar(): Toolbar? = findViewById(R.id.toolbar)

    override fun shouldShowHomeButton(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // Only on first creation: after a restore the fragment manager has already put back the
        // screen that was shown, and adding here would replace it with the account screen.
        if (savedInstanceState == null) {
            replaceFragment(AccountFragment.newInstance(), false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == R.id.change_email) {
            // The email form is pushed on top under the back-stack name "ChangePasswordFragment",
            // so back returns to the password form that offered it.
            replaceFragment(ChangeEmailFragment.newInstance(), true, "ChangePasswordFragment")
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDetailsRequested() {
        replaceFragment(ChangePasswordFragment.newInstance(), true, "AccountFragment")
    }

    override fun onHelpRequested() {
        AppHelper.sendSupportEmail(this)
    }

    override fun onSupportRequested() {
        AppHelper.sendSupportEmail(this)
    }

    /** The push device is unregistered: the session ends here. */
    override fun onRetryRequested() {
        endSession()
    }

    /** The deletion request was accepted: the code it sent is typed in the deletion screen. */
    override fun onCancelled() {
        replaceFragment(DeleteAccountFragment.newInstance(), true, "AccountFragment")
    }

    override fun onAccountDeleted() {
        endSession()
    }

    override fun onPasswordChanged() {
        UiHelper.showToast(this, getString(R.string.title_change_password))
        // Pops one back-stack entry, so the screen that opened the form shows again.
        supportFragmentManager.popBackStack()
    }

    override fun onMessage(text: String) {
        UiHelper.showMessageDialog(this, text)
        supportFragmentManager.popBackStack()
    }

    override fun onClose() {
        supportFragmentManager.popBackStack()
    }

    /**
     * Clearing comes before finish, so when the caller receives RESULT_OK no token is stored any
     * more.
     */
    private fun endSession() {
        clearSession()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
