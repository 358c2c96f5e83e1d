package it.fenvivo.generic.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.VeryBaseActivity
import it.fenvivo.generic.scanner.MyZBarZXingScannerView
import unnamed.Logger
import unnamed.UiHelper
import androidx.appcompat.content.res.AppCompatResources

/**
 * Scans a QR or barcode with the camera and returns the text under "extra_qr" with RESULT_OK. It
 * finishes with RESULT_CANCELED at once when the device has no camera. The camera runs only
 * between onResume and onPause. An optional flash toggle is shown only on devices with a flash,
 * and with TalkBack on it announces its state by toast and content description.
 */
class ScanQrZbarZXingActivity : VeryBaseActivity(), MyZBarZXingScannerView.ResultHandler, View.OnClickListener {

    companion object {
        val TAG = ScanQrZbarZXingActivity::class.java.simpleName
    }

    /*
     *  Called when a barcode/qr code has been scanned
     */
    override fun handleResult(qrCode: String?) {
        // Setting the result and finishing are done under the activity lock, the same lock
        // finishWithCancel uses. A null code becomes an empty string, so the caller always
        // receives the extra.
        synchronized(this) {
            val returnIntent = Intent()
            returnIntent.putExtra("extra_qr", qrCode ?: "")
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    private fun finishWithCancel() {
        synchronized(this) {
            // The canceled result carries an empty intent, not null data.
            val returnIntent = Intent()
            setResult(Activity.RESULT_CANCELED, returnIntent)
            finish()
        }
    }

    private fun hasCamera(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_back -> {
                // gestito dalla back
                onBackPressed()
            }
            R.id.flash -> {
                // The checkbox state has already toggled when the click arrives, so isChecked is
                // the new flash state.
                val on = findViewById<AppCompatCheckBox>(R.id.flash).isChecked
                findViewById<MyZBarZXingScannerView>(R.id.zbarScanner).setFlash(on)
                if (UiHelper.isTalkBackEnabled(this)) {
                    if (on) {
                        Toast.makeText(this,
                                R.string.say_tap_button_to_switch_off_flash,
                                Toast.LENGTH_SHORT).show()
                        findViewById<AppCompatCheckBox>(R.id.flash).contentDescription =
                                getString(R.string.pla_switch_off_flash)
                    } else {
                        Toast.makeText(this,
                                R.string.say_tap_button_to_switch_on_flash,
                                Toast.LENGTH_SHORT).show()
                        findViewById<AppCompatCheckBox>(R.id.flash).contentDescription =
                                getString(R.string.pla_switch_on_flash)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)
        // The drawables are set before the camera check, so they are applied even when the screen
        // closes immediately.
        findViewById<AppCompatTextView>(R.id.text_help_qr)?.setCompoundDrawablesWithIntrinsicBounds(
                null, AppCompatResources.getDrawable(this, R.drawable.ic_qr_code), null, null)
        findViewById<AppCompatCheckBox>(R.id.flash)
                .setButtonDrawable(AppCompatResources.getDrawable(this, R.drawable.qr_flash_checkbox))
        // Without a camera, the scanner setup and all listener wiring are skipped.
        if (!hasCamera()) {
            finishWithCancel()
            return
        }
        // Turns off the laser line and makes the mask and border invisible, leaving only the
        // camera preview.
        findViewById<MyZBarZXingScannerView>(R.id.zbarScanner).run {
            setLaserEnabled(false)
            setMaskColor(Color.TRANSPARENT)
            setBorderColor(Color.TRANSPARENT)
        }
        // check flash available
        if (applicationContext.packageManager
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            // The description starts as the "switch on" text to match the flash being off, which
            // onResume enforces.
            findViewById<AppCompatCheckBox>(R.id.flash).visibility = View.VISIBLE
            findViewById<AppCompatCheckBox>(R.id.flash).contentDescription =
                    getString(R.string.pla_switch_on_flash)
            findViewById<AppCompatCheckBox>(R.id.flash).setOnClickListener(this)
        } else {
            Logger.log(TAG, "device doesn't support flash")
            findViewById<AppCompatCheckBox>(R.id.flash).visibility = View.GONE
        }
        findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
    }

    override fun onPause() {
        // Stops the camera when the screen loses focus; onResume restarts it.
        findViewById<MyZBarZXingScannerView>(R.id.zbarScanner)?.stopCamera()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Each resume re-attaches this activity as the result handler, starts the camera with -1,
        // turns the flash off and enables autofocus. The checkbox is not reset, so it can still
        // appear checked after a resume.
        findViewById<MyZBarZXingScannerView>(R.id.zbarScanner)?.let {
            it.setResultHandler(this)
            it.startCamera(-1)
            it.setFlash(false)
            it.setAutoFocus(true)
        }
        logScreenView("scansiona qr")
    }

    override fun onStart() {
        super.onStart()
        // With TalkBack on, a toast explains how to scan each time the screen starts.
        if (UiHelper.isTalkBackEnabled(this)) {
            Toast.makeText(this, R.string.say_tap_to_scan_qr, Toast.LENGTH_SHORT).show()
        }
    }


}
