// Stands in for the camera QR scanner view (ZBar/ZXing camera preview, a device part): keeps its settings and the result handler, shows no preview.
package it.fenvivo.generic.scanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MyZBarZXingScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface ResultHandler {
        fun handleResult(qrCode: String?)
    }

    var resultHandler: ResultHandler? = null
        private set
    var isCameraStarted: Boolean = false
        private set
    var isFlashOn: Boolean = false
        private set
    var isAutoFocusOn: Boolean = false
        private set
    var isLaserEnabled: Boolean = true
        private set
    var maskColor: Int = 0
        private set
    var borderColor: Int = 0
        private set

    fun setResultHandler(handler: ResultHandler?) {
        resultHandler = handler
    }

    /**
     * Ignores cameraId and only sets the flag; unlike the camera scanner it imitates, it opens no
     * camera, so resultHandler is never called.
     */
    fun startCamera(cameraId: Int) {
        isCameraStarted = true
    }

    fun stopCamera() {
        isCameraStarted = false
    }

    fun setFlash(on: Boolean) {
        isFlashOn = on
    }

    fun setAutoFocus(on: Boolean) {
        isAutoFocusOn = on
    }

    fun setLaserEnabled(enabled: Boolean) {
        isLaserEnabled = enabled
    }

    fun setMaskColor(color: Int) {
        maskColor = color
    }

    fun setBorderColor(color: Int) {
        borderColor = color
    }
}
