/*
 * Hosts the tracker home dialog, opened as soon as the activity is created, and finishes when the
 * fragment tag "TrackerHomeDialogFragment" is reported. It has no toolbar, no home button and no
 * fragment layout id of its own.
 */
package it.fenvivo.generic.activities

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity

/**
 * Shortcut activity for the tracker, closed once the tracker home dialog reports back
 */
class ShortcutTrackerActivity : BaseActivity() {

    companion object {
    }

    override fun getFragmentLayoutId(): Int {
        return 0
    }

    override fun getToolbar(): Toolbar? {
        return null
    }

    override fun shouldShowHomeButton(): Boolean {
        return false
    }

    override fun onFragmentTagSelected(fragmentTag: String) {
        // Any other tag leaves the activity open.
        if ( fragmentTag.equals("TrackerHomeDialogFragment") ) {
            //finish activity
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shortcut_tracker)
        // Only below Android O is the orientation locked to portrait.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            //lock orientation to portrait
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        showTrackerHomeDialog()
    }

}
