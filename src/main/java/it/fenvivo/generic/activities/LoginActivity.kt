/*
 * Hosts the sign-in flow. It starts on a LoginFragment and swaps fragments in response to
 * callbacks from the login, welcome, recovery, confirmation, registration and message fragments.
 * The activity result is RESULT_OK only from onLoginCompleted. Back at the root, cancel and skip
 * all finish with RESULT_CANCELED. allowSkip is read once in onCreate and passed into every
 * LoginFragment and WelcomeFragment it builds.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import unnamed.AccountNotConfirmedFragment
import unnamed.AppStorage
import unnamed.LoginFragment
import unnamed.MessageDialogFragment
import unnamed.PasswordRecoveryFragment
import unnamed.RegisterFragment
import unnamed.UiHelper
import unnamed.WelcomeFragment

class LoginActivity : BaseActivity(), WelcomeFragment.WelcomeListener, LoginFragment.LoginListener,
                      PasswordRecoveryFragment.PasswordRecoveryListener, AccountNotConfirmedFragment.ConfirmationListener,
                      MessageDialogFragment.MessageDialogListener, RegisterFragment.RegisterListener {

    companion object {
        private const val KEY_ALLOW_SKIP = "key_allow_skip"
        private const val KEY_UNAUTHORIZED = "key_unauthorized"

        /**
         * Both starters always put false under KEY_UNAUTHORIZED, so an activity launched through
         * them never shows the unauthorized dialog.
         */
        fun start(ctx: Context, allowSkip: Boolean, @Suppress("UNUSED_PARAMETER") allow: Boolean) {
            val intent = Intent(ctx, LoginActivity::class.java)
            intent.putExtra(KEY_ALLOW_SKIP, allowSkip)
            intent.putExtra(KEY_UNAUTHORIZED, false)
            ctx.startActivity(intent)
        }

        fun startLoginForResult(activity: Activity, allowSkip: Boolean,
                                requestCode: Int, @Suppress("UNUSED_PARAMETER") allow: Boolean = false) {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra(KEY_ALLOW_SKIP, allowSkip)
            intent.putExtra(KEY_UNAUTHORIZED, false)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var allowSkip = false
    private var unauthorized = false

    override fun getFragmentLayoutId(): Int {
        return R.id.fragment_container
    }

    override fun getToolbar(): Toolbar? {
        return findViewById(R.id.toolbar)
    }

    override fun shouldShowHomeButton(): Boolean {
        // The home arrow appears only when there is a back stack entry for onBackPressed to pop.
        return supportFragmentManager.backStackEntryCount > 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // A zero value with the title mask clears only the show-title flag and leaves the other
        // display options unchanged.
        supportActionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE)
        allowSkip = intent?.getBooleanExtra(KEY_ALLOW_SKIP, false) ?: false
        unauthorized = intent?.getBooleanExtra(KEY_UNAUTHORIZED, false) ?: false
        showFragment(LoginFragment.newInstance(allowSkip), false)
    }

    override fun onPostResume() {
        super.onPostResume()
        updateActionBar()
        // This is checked on every post-resume, so while the flag is set the dialog is shown again
        // each time the activity returns to the front.
        if (unauthorized && !isFinishing) {
            UiHelper.showResAppDialog(this, R.string.error_unauthorized, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // With fragments on the stack, back pops one; at the root it closes the whole flow as
        // cancelled.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onContinue() {
        showFragment(WelcomeFragment.newInstance(allowSkip), false)
    }

    override fun onLoginCompleted() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onLoginError(message: String) {
        // Resets to a fresh login form without stacking it, then puts the message on the back
        // stack. Its "tag.pop_back" OK pops only the message and leaves the form in place.
        showFragment(LoginFragment.newInstance(allowSkip), false)
        showFragment(MessageDialogFragment.newInstance("tag.pop_back", message), true)
    }

    override fun onEmailNotVerified(email: String) {
        replaceFragment(AccountNotConfirmedFragment.newInstance(email), true, "LoginFragment")
    }

    override fun onLogin() {
        showFragment(LoginFragment.newInstance(allowSkip), false)
    }

    override fun onForgotPasswordRequested() {
        replaceFragment(PasswordRecoveryFragment.newInstance(), true, "LoginFragment")
    }

    override fun onMessage(message: String) {
        replaceFragment(MessageDialogFragment.newInstance("tag.pop_entire_stack", message), true, "ForgotPasswordFragment")
    }

    override fun showMessage(message: String) {
        showFragment(MessageDialogFragment.newInstance("tag.pop_back", message), false)
    }

    override fun onOkClicked(tag: String) {
        // The message closes with the screen it reports on, or with every screen above the first.
        when (tag) {
            "tag.pop_back" -> onBackPressed()
            "tag.pop_entire_stack" -> supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onSecondButton(tag: String, bundle: Bundle?) {
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start of the activity, not just when it is first created.
        AppStorage.getInstance().markMandatoryLoginSeen()
    }

    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Skipping ends the same way as cancelling: a cancelled result and the activity closed.
     */
    override fun onSkipRequested() = onCancel()

    override fun onRegisterRequested() {
        replaceFragment(RegisterFragment.newInstance(), true, "LoginFragment")
    }

}
