/*
 * Shows a purchased ticket: it adds the ticket's QR code and detail rows to the view built by the
 * parent's onCreateView, and picks one of three button layouts depending on whether the ticket is
 * expired, validated or still to validate. Each scan button goes through checkCameraAndStart,
 * which stores the chosen action in pendingAction, makes sure camera permission is granted and
 * opens the scanner. onActivityResult then passes the scanned code to startValidation, which picks
 * the task type from pendingAction. Task callbacks are routed by tag to handleValidateResponse,
 * which gives visual and sound feedback, or to handleTicketResponse. Audio settings changed by
 * playSound are put back after playback ends or when the screen stops.
 */
package unnamed

import it.fenvivo.generic.R
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

import it.fenvivo.generic.activities.ScanQrZbarZXingActivity
import it.fenvivo.generic.fragments.base.BaseFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.views.LinearLayoutWithSeparator
import it.fenvivo.generic.views.TicketDetailItemView

import java.util.EnumMap
import java.util.concurrent.Future

class TicketDetailFragment : ProductDetailFragment(), View.OnClickListener {

    /**
     * Handle of the running validation task; startValidation cancels it through cancelValidate
     * before storing a new one, so an earlier validation is cancelled first.
     */
    private var requestTask: Future<*>? = null
    /**
     * Handle of the delete task; deleteTicket cancels it through cancelLoad before starting
     * another.
     */
    private var loadTask: Future<*>? = null
    /**
     * Player for the current feedback sound, created by playSound and released and cleared in
     * onStop.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Action code from the last button press, one of the companion constants, or -1 before any
     * press. It outlives the permission request and the scanner round trip, and startValidation
     * reads it to choose the kind of validation.
     */
    private var pendingAction: Int = -1
    /**
     * Restore of speakerphone and alarm volume still owed for the current sound; the completion
     * listener clears it, so onStop does not schedule a second restore.
     */
    private var pendingAudioRestore: (() -> Unit)? = null

    override fun getScreenName(): String {
        return "biglietto acquistato"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The parent builds the base view, and this method fills its contentContainer,
        // detailsContainer and buttonsContainer. If the parent returns null, every lookup below is
        // skipped through the safe calls and null is returned.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        view?.findViewById<FrameLayout>(R.id.contentContainer)?.addView(
            LayoutInflater.from(attachedContext!!).inflate(R.layout.layout_ticket_detail_content, container, false)
        )

        val qrCodeWriter = QRCodeWriter()
        // The QR side length is 140dp converted to pixels, for example 420 px at a density of 3.0.
        // It is used for both width and height, so the matrix is square.
        val size: Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140.0f, resources.displayMetrics).toInt()

        try {
            val hintMap = EnumMap<EncodeHintType, Any>(
                EncodeHintType::class.java
            )
            hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"
            // A margin of 0 removes the quiet zone the encoder would otherwise add, so the code
            // fills the whole bitmap.
            hintMap[EncodeHintType.MARGIN] = 0

            // Requires purchase and its qrCodeString to be set. A WriterException is logged by the
            // catch below and leaves the image empty, while the rest of the screen is still built.
            val result = qrCodeWriter.encode(purchase!!.qrCodeString!!, BarcodeFormat.QR_CODE, size, size, hintMap)

            val width = result.width
            val height = result.height
            // Row-major buffer: the pixel at (x, y) sits at y * width + x, which matches what
            // setPixels expects when the stride equals width.
            val pixels = IntArray(width * height)
            var y = 0
            while (y < height) {
                val offset = y * width
                var x = 0
                while (x < width) {
                    // Set modules become black and clear modules white, so every pixel in the
                    // bitmap is opaque.
                    pixels[offset + x] = if (result.get(x, y)) Color.BLACK else Color.WHITE
                    ++x
                }
                ++y
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            view?.findViewById<FrameLayout>(R.id.contentContainer)
                ?.findViewById<AppCompatImageView>(R.id.qrCodeImage)?.setImageBitmap(bitmap)
        } catch (e: WriterException) {
            Logger.logException(e)
        }

        // Detail rows are added only for a usable purchase. Each row appears only when its data is
        // present, and rows are appended in this order: holder, route, expiration, last
        // validation.
        if (purchase!!.isUsable()) {
            if (!purchase!!.name.isNullOrEmpty() && !purchase!!.surname.isNullOrEmpty()) {
                val userView = TicketDetailItemView(attachedContext!!)
                userView.setTitle(getString(R.string.label_ticket_holder))
                userView.setValue(purchase!!.name.toString() + " " + purchase!!.surname)
                view?.findViewById<LinearLayoutWithSeparator>(R.id.detailsContainer)?.addView(userView)
            }
            if (purchase!!.desiredDeparture != null && purchase!!.desiredDestination != null) {
                val desiredDestinationView = TicketDetailItemView(attachedContext!!)
                desiredDestinationView.setTitle(getString(R.string.label_desired_route))
                desiredDestinationView.setValue(
                    getString(
                        R.string.desired_route_format,
                        purchase!!.desiredDeparture!!.stopName,
                        purchase!!.desiredDestination!!.stopName
                    )
                )
                view?.findViewById<LinearLayoutWithSeparator>(R.id.detailsContainer)?.addView(desiredDestinationView)
            }
            if (purchase!!.expirationInfo != null) {
                val expirationView = TicketDetailItemView(attachedContext!!)
                // The title and value come straight from the purchase instead of string resources;
                // both must be non-null whenever expirationInfo is set.
                expirationView.setTitle(purchase!!.expirationInfo!!.key!!)
                expirationView.setValue(purchase!!.expirationInfo!!.value!!)
                view?.findViewById<LinearLayoutWithSeparator>(R.id.detailsContainer)?.addView(expirationView)
            }
            if (!purchase!!.validations.isNullOrEmpty()) {
                // Only the last entry in the validations list is shown.
                val validation = purchase!!.validations!!.last()
                val timestampView = TicketDetailItemView(attachedContext!!)
                timestampView.setTitle(getString(R.string.label_validated_on))
                // A date that cannot be formatted gives an empty value instead of hiding the row.
                timestampView.setValue(DateUtils.formatDate(validation.date, "dd/MM/yyyy HH:mm") ?: "")
                view?.findViewById<LinearLayoutWithSeparator>(R.id.detailsContainer)?.addView(timestampView)
            }
        }

        val buttonView: View
        // Expired is checked first, so a ticket flagged as both expired and validated gets only
        // the delete button. Because the flags are compared with true, a null flag falls through
        // to the next case.
        if (purchase?.expired == true) {
            buttonView = LayoutInflater.from(attachedContext!!).inflate(R.layout.layout_ticket_buttons_expired, container, false)
            buttonView.findViewById<AppCompatButton>(R.id.deleteButton)?.setOnClickListener(this)
        } else if (purchase?.validated == true) {
            buttonView = LayoutInflater.from(attachedContext!!).inflate(R.layout.layout_ticket_buttons_validated, container, false)
            buttonView.findViewById<AppCompatButton>(R.id.changeBusButton)?.setOnClickListener(this)
            buttonView.findViewById<AppCompatButton>(R.id.checkoutButton)?.setOnClickListener(this)
        } else {
            buttonView = LayoutInflater.from(attachedContext!!).inflate(R.layout.layout_ticket_buttons_validate, container, false)
            buttonView.findViewById<AppCompatButton>(R.id.validateButton)?.setOnClickListener(this)

            // Before validity starts, the validate button stays visible but disabled, and its
            // label shows the start date as day/month, for example 05/03.
            if (!purchase!!.hasValidityStarted()) {
                buttonView.findViewById<AppCompatButton>(R.id.validateButton)?.isEnabled = false
                val validityStart = DateUtils.formatDate(purchase!!.validityStartsAt, "dd/MM")
                buttonView.findViewById<AppCompatButton>(R.id.validateButton)?.text =
                    getString(R.string.valid_from_format, validityStart)
            }
        }

        view?.findViewById<FrameLayout>(R.id.buttonsContainer)?.addView(buttonView)

        return view
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Because this is compared with true, a null transferable adds no transfer item.
        if (purchase!!.transferable == true) {
            val shareMenuItem = menu.add(Menu.FIRST, R.id.menu_transfer_ticket, Menu.NONE, R.string.action_transfer_ticket)
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            shareMenuItem.setIcon(R.drawable.ic_menu_transfer)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_transfer_ticket) {
            // The current purchase is handed to the listener, and the parent's handler still runs
            // because its result is returned.
            listener?.onPurchaseSelected(purchase!!)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each scan button only records its action and starts the permission and scan flow, while
     * delete asks for confirmation first.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.checkoutButton -> checkCameraAndStart(ActionCheckout)
            R.id.changeBusButton -> checkCameraAndStart(ActionChange)
            R.id.validateButton -> checkCameraAndStart(ActionValidation)
            R.id.deleteButton -> {
                // The dialog opens only while the fragment is added and started; at any other
                // moment the tap does nothing.
                if (isAddedAndStarted()) {
                    UiHelper.showTwoButtonDialog(
                        attachedContext!!,
                        getString(R.string.app_name),
                        resources.getQuantityString(R.plurals.delete_tickets_confirm, 1),
                        false,
                        { _, _ -> deleteTicket() },
                        null
                    )
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 789 is the request code used by requestCameraPermission. When permission is granted, the
        // stored action is retried through checkCameraAndStart, which now passes its permission
        // check. When it is denied, nothing happens and pendingAction keeps its value.
        if (requestCode == 789) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingAction != -1) {
                    checkCameraAndStart(pendingAction)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled scan or any other request code is ignored, and super is not called.
        if (requestCode == ActivityScanQr && resultCode == Activity.RESULT_OK) {
            showLoading()
            // A missing extra becomes an empty code, which is still passed to startValidation.
            val qrCode = data?.getStringExtra("extra_qr") ?: ""
            startValidation(qrCode)
        }
    }

    /**
     * Maps pendingAction to a task: checkout uses a purchase validation, change of bus uses a QR
     * validation, and validation or any other value, including -1, uses a code validation. All
     * three receive the purchase id and the scanned code.
     */
    fun startValidation(qrCode: String) {
        cancelValidate()
        requestTask = startTaskLazy(
            {
                when (pendingAction) {
                    ActionCheckout -> ValidateTask.createPurchaseValidation(
                        appContext!!,
                        purchase!!.id!!,
                        qrCode
                    )
                    ActionChange -> ValidateTask.createQrValidation(
                        appContext!!,
                        purchase!!.id!!,
                        qrCode
                    )
                    else -> ValidateTask.createCodeValidation(
                        appContext!!,
                        purchase!!.id!!,
                        qrCode
                    )
                }
            },
            true
        )
    }

    override fun onResume() {
        super.onResume()
        UiHelper.setActivityTitleRes(lifecycleActivity, R.string.title_ticket)
    }

    override fun onStop() {
        // The player is released when the screen stops, which also cuts off any sound still
        // playing, so the saved audio state is restored here instead.
        mediaPlayer?.release()
        mediaPlayer = null
        pendingAudioRestore?.invoke()
        pendingAudioRestore = null
        super.onStop()
    }

    override fun onTaskStarted(tag: String) {
        super.onTaskStarted(tag)
        when (tag) {
            // Both the validation task and the task tagged "1pmr" show the loading indicator while
            // they run.
            ValidateTask.getTag() -> showLoading()
            "1pmr" -> showLoading()
        }
    }

    override fun onTaskFinished(tag: String, response: Response?, requestCode: Int) {
        super.onTaskFinished(tag, response, requestCode)
        when (tag) {
            // Responses are routed by tag; tags not matched here are left to the parent's handler.
            ValidateTask.getTag() -> handleValidateResponse(tag, response)
            "1pmr" -> handleTicketResponse(tag, response)
        }
    }

    fun checkCameraAndStart(action: Int) {
        // Stored before the permission check so that the action survives a permission request and
        // is known when the scan result comes back.
        pendingAction = action

        if (PermissionChecker.checkPermission(
                attachedContext!!,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // When the system says a rationale should be shown, the permission request waits until
            // the user confirms the rationale dialog.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                UiHelper.showResAppDialogWithListener(
                    attachedContext!!,
                    R.string.camera_permission_rationale,
                    false,
                    { _, _ -> requestCameraPermission() })
            } else {
                requestCameraPermission()
            }

            // Scanning is not started here; it resumes from onRequestPermissionsResult after
            // permission is granted.
            return
        }

        // Only checkout is gated by alerts, and only the first alert's message is shown.
        // Confirming opens the scanner, cancelling ends the flow, and if the fragment is not added
        // and started nothing opens.
        if (pendingAction == ActionCheckout && !purchase!!.alerts.isNullOrEmpty()) {
            val alert = purchase!!.alerts!![0]
            if (isAddedAndStarted()) {
                UiHelper.showTwoButtonDialog(
                    attachedContext!!,
                    getString(R.string.app_name),
                    alert.message!!,
                    false,
                    { _, _ -> startActivityForResult(Intent(attachedContext!!, ScanQrZbarZXingActivity::class.java), ActivityScanQr) },
                    null
                )
            }

            return
        }

        startActivityForResult(Intent(attachedContext!!, ScanQrZbarZXingActivity::class.java), ActivityScanQr)
    }

    private fun requestCameraPermission() {
        // This request code must match the one checked in onRequestPermissionsResult.
        requestPermissions(arrayOf(Manifest.permission.CAMERA), 789)
    }

    fun playSound(resId: Int, onCompletion: () -> Unit) {
        // If the audio service is unavailable, nothing plays and onCompletion is never called.
        val audioManager = appContext!!.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return

        // The prior speakerphone state is captured so scheduleAudioRestore can switch it back off
        // afterwards.
        val isSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        if (!isSpeakerPhoneOn) {
            audioManager.isSpeakerphoneOn = true
        }

        // The alarm volume is saved before it is changed, so it can be restored once playback is
        // over.
        val originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)

        // Without a wired headset the alarm stream goes to its maximum; with one, the alarm stream
        // takes the current music stream volume index.
        if (!audioManager.isWiredHeadsetOn) {
            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0
            )
        } else {
            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                0
            )
        }

        // If the raw resource cannot be opened, this returns without playing and without calling
        // onCompletion.
        val fileDescriptor = resources.openRawResourceFd(resId) ?: return
        // Set before playback starts, so that onStop can still restore the settings if the screen
        // stops before the sound completes.
        pendingAudioRestore = { scheduleAudioRestore(isSpeakerPhoneOn, audioManager, originalVolume, onCompletion) }
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.apply {
            setOnCompletionListener {
                // The restore runs from the completion callback, or from onStop if playback is
                // cut off before the end.
                pendingAudioRestore = null
                scheduleAudioRestore(isSpeakerPhoneOn, audioManager, originalVolume, onCompletion)
            }
            setDataSource(fileDescriptor.fileDescriptor, fileDescriptor.startOffset, fileDescriptor.length)
            // The descriptor is closed as soon as setDataSource has received it.
            fileDescriptor.close()

            // On API 21 and later the alarm usage is set through AudioAttributes, and older
            // versions use the alarm stream type; both target the alarm volume adjusted above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
            } else {
                @Suppress("DEPRECATION")
                setAudioStreamType(AudioManager.STREAM_ALARM)
            }

            // prepare is synchronous and blocks the calling thread until the player is ready, and
            // start must come after it.
            prepare()
            start()
        }
    }

    // Restores the previous speakerphone state and alarm volume one second after playback ends.
    private fun scheduleAudioRestore(speakerPhoneOn: Boolean, audioManager: AudioManager, volume: Int, onCompletion: () -> Unit) {
        Handler().postDelayed({
            // The speakerphone is switched back off only if it was off before; if it was already
            // on, it is left on.
            if (!speakerPhoneOn) {
                audioManager.isSpeakerphoneOn = speakerPhoneOn
            }
            // The alarm volume saved before playback is restored, and only then is onCompletion
            // called.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0)
            onCompletion.invoke()
        }, 1000)
    }

    fun handleTicketResponse(tag: String, response: Response?) {
        // A null response or an unrecognised failure goes to invalidateProgressDialog(false).
        // Success returns to home, unauthorized logs out, and an error message is shown in a
        // dialog if the fragment is added and started.
        if (response == null) {
            invalidateProgressDialog(false)
        } else if (response.isSuccess) {
            listener?.onBackToHome()
        } else if (response.isUnauthorized) {
            logout()
        } else if (response.hasErrorMessage()) {
            if (isAddedAndStarted()) {
                UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
            }
        } else {
            invalidateProgressDialog(false)
        }
    }

    fun handleValidateResponse(tag: String, response: Response?) {
        // The finally block hides the loading indicator whichever branch runs, including when a
        // branch throws.
        try {
            if (response != null) {
                if (response.isSuccess) {
                    if (isAddedAndStarted()) {
                        Toast.makeText(attachedContext!!, R.string.ticket_validated_ok, Toast.LENGTH_LONG).show()
                    }

                    // onLoginRequired is called only after the success sound ends and the
                    // one-second restore delay passes; if playSound returns early, it is not
                    // called at all.
                    playSound(R.raw.sound_validation_ok, {
                        listener?.onLoginRequired()
                    })
                } else if (response.isUnauthorized) {
                    logout()
                } else if (response.hasErrorMessage()) {
                    if (isAddedAndStarted()) {
                        UiHelper.showMessageDialog(attachedContext!!, response.errorMessage!!)
                    }
                    // The error sound has no follow-up action.
                    playSound(R.raw.sound_validation_error, {})
                } else {
                    // A failure without a message, like a null response below, passes true and the
                    // tag to invalidateProgressDialog.
                    invalidateProgressDialog(true, tag)
                }
            } else {
                invalidateProgressDialog(true, tag)
            }
        } finally {
            hideLoading()
        }
    }

    fun cancelLoad() {
        cancelFuture(loadTask)
    }

    fun cancelValidate() {
        cancelFuture(requestTask)
    }

    fun deleteTicket() {
        // Any running delete task is cancelled first, and the new task receives only this
        // purchase's id, spread from a one-element array.
        cancelLoad()
        val context = appContext!!
        val ids = arrayOf(purchase!!.id!!)
        loadTask = startTask(
            TicketDeleteTask(context, *ids),
            false
        )
    }

    companion object {
        /**
         * Action codes stored in pendingAction; they are only compared with each other and with
         * -1, so any distinct values that are not -1 work.
         */
        private const val ActionCheckout = 100
        private const val ActionChange = 500
        private const val ActionValidation = 900
        /**
         * Request code for the scanner activity, matched in onActivityResult.
         */
        private const val ActivityScanQr = 123
    }
}
