/*
 * Runs the onboarding pager of five pages (0–4), then asks for location permissions and sends the
 * user on to login or the main screen. The button above the pager advances page by page, and Skip
 * jumps straight to the permission step. The permission step marks onboarding as seen. If both
 * location permissions are held it routes at once; otherwise it waits for the result under request
 * code 123. Routing opens login (request 700) or the main activity, and the login result also ends
 * in the main activity, which finishes this one.
 */
package it.fenvivo.generic.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.CirclePageIndicator
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.VeryBaseActivity
import unnamed.AppStorage
import unnamed.Logger
import unnamed.PermissionHelper
import unnamed.TabPagerAdapter

class OnboardingActivity : VeryBaseActivity(), ViewPager.OnPageChangeListener,
        View.OnClickListener {

    companion object

    /**
     * Null until onCreate builds it over the support fragment manager.
     */
    var pagerAdapter: TabPagerAdapter? = null

    fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Login is shown only when there is no token and mandatory login has not been seen; a user
     * with a token goes to main even if login was never seen.
     */
    fun routeToNextScreen() {
        if (!AppStorage.getInstance().hasToken() && !AppStorage.getInstance()
                .isManadatoryLoginSeen()) {
            openLogin(false)
        } else {
            openMainActivity()
        }
    }

    fun requestLocationPermissions() {
        // Set before the permission check, so onboarding counts as seen whatever the user answers.
        AppStorage.getInstance().setOnboardingSeen(true)
        if (PermissionHelper.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                PermissionHelper.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            routeToNextScreen()
        } else {
            // Code 123 is matched in onRequestPermissionsResult, which routes on whether the
            // permissions were granted or denied.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION), 123)
        }
    }

    fun openLogin(sendResult: Boolean) {
        // Code 700 is matched in onActivityResult, which opens the main activity whatever the
        // result code.
        LoginActivity.startLoginForResult(this, true, 700, sendResult)
    }

    fun updatePageTitle(current: Int) {
        // Positions 0–3 have their own titles; any other position, including the last page 4, gets
        // the rewarded title.
        val title: String = when (current) {
            0 -> getString(R.string.got_it_title)
            1 -> getString(R.string.carbon_count_title)
            2 -> getString(R.string.share_and_earn_title)
            3 -> getString(R.string.big_impact_title)
            else -> getString(R.string.rewarded_title)
        }
        findViewById<AppCompatTextView>(R.id.txt_tile).text = title
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 700) {
            openMainActivity()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.action_whats_next -> {
                val current = findViewById<ViewPager>(R.id.pager).currentItem
                // 4 is the last page index, so from page 2 the button moves to 3, while on page 4
                // it starts the permission step.
                if (current < 4) {
                    findViewById<ViewPager>(R.id.pager).setCurrentItem(current + 1)
                } else {
                    requestLocationPermissions()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        setSupportActionBar(findViewById(R.id.toolbar))
        // Clears the title flag and hides home and up, so the toolbar shows no title or
        // navigation; the page title goes in txt_tile instead.
        supportActionBar?.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        if (pagerAdapter == null) {
            pagerAdapter = TabPagerAdapter(supportFragmentManager)
        }
        findViewById<ViewPager>(R.id.pager).adapter = pagerAdapter
        findViewById<CirclePageIndicator>(R.id.titles).setViewPager(findViewById(R.id.pager))
        findViewById<AppCompatButton>(R.id.action_whats_next).setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.onboarding, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_skip -> {
                try {
                    // A skip from the last page is not logged. A logging failure is recorded and
                    // still lets the permission step run.
                    if (findViewById<ViewPager>(R.id.pager).currentItem != 4)
                        logEvent("skip_onboarding")
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                requestLocationPermissions()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Keeps the title in step with swipes as well as button taps.
     */
    override fun onPageSelected(position: Int) {
        updatePageTitle(position)
    }

    override fun onPause() {
        // Paired with the add in onResume, so page callbacks arrive only while the activity is
        // resumed.
        findViewById<ViewPager>(R.id.pager).removeOnPageChangeListener(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 123) {
            routeToNextScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<ViewPager>(R.id.pager).addOnPageChangeListener(this)
        logScreenView("onboarding")
    }

    override fun onStart() {
        super.onStart()
        // Sets the title for the page already showing, because the page listener is only attached
        // later, in onResume.
        updatePageTitle(findViewById<ViewPager>(R.id.pager).currentItem)
    }

}
