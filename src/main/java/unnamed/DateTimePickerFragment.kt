/*
 * Builds an alert dialog with an optional date picker above a time picker that is always shown,
 * both preset from the SublimeOptions argument. OK sends the picked date (null when no date picker
 * was shown), hour and minute to callback, always as a pick that does not repeat. The Cancel
 * button, back and a touch outside all send onCancelled. The caller must set callback before a
 * button is pressed, or the result goes nowhere.
 */
package unnamed

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker
import java.util.Calendar

/** Dialog that picks a date and a time as set by the SublimeOptions in its "SUBLIME_OPTIONS" argument, and hands the pick to its callback. */
class DateTimePickerFragment : DialogFragment() {

    interface Callback {
        fun onDateTimeSelected(date: SelectedDate?, timeHour: Int, timeMin: Int, recurrenceOption: SublimeRecurrencePicker.RecurrenceOption?, recurrenceRule: String?)

        fun onCancelled()
    }

    var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        // With no arguments, or nothing under that key, default SublimeOptions are used.
        val options = arguments?.getParcelable<SublimeOptions>("SUBLIME_OPTIONS") ?: SublimeOptions()
        val content = LinearLayout(ctx)
        content.orientation = LinearLayout.VERTICAL

        var datePicker: DatePicker? = null
        // The date picker appears only when the display flags include the date-picker bit;
        // otherwise datePicker stays null and OK sends no date.
        if (options.getDisplayOptions() and SublimeOptions.ACTIVATE_DATE_PICKER != 0) {
            val date = options.getDateParams()
            datePicker = DatePicker(ctx)
            // date holds year, zero-based month and day, the order DatePicker.init takes; no
            // change listener is set because the values are read when OK is pressed.
            datePicker.init(date[0], date[1], date[2], null)
            val range = options.getDateRange()
            // Long.MIN_VALUE marks an unset bound, so that side of the picker stays open.
            if (range[0] != Long.MIN_VALUE) datePicker.minDate = range[0]
            if (range[1] != Long.MIN_VALUE) datePicker.maxDate = range[1]
            content.addView(datePicker)
        }
        val time = options.getTimeParams()
        val timePicker = TimePicker(ctx)
        timePicker.setIs24HourView(options.is24HourView())
        @Suppress("DEPRECATION")
        timePicker.currentHour = time[0]
        @Suppress("DEPRECATION")
        timePicker.currentMinute = time[1]
        content.addView(timePicker)

        val scroll = ScrollView(ctx)
        scroll.addView(content)
        return AlertDialog.Builder(ctx)
            .setView(scroll)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val selected = datePicker?.let {
                    // The calendar starts at the current moment and set() replaces only year,
                    // month and day, so its time-of-day fields keep the current time; the picked
                    // time travels separately as hour and minute.
                    val day = Calendar.getInstance()
                    day.set(it.year, it.month, it.dayOfMonth)
                    SelectedDate(day)
                }
                @Suppress("DEPRECATION")
                callback?.onDateTimeSelected(selected, timePicker.currentHour, timePicker.currentMinute,
                    SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> callback?.onCancelled() }
            .create()
    }

    /**
     * Runs for back or a touch outside, which cancel the dialog instead of pressing a button.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        callback?.onCancelled()
    }
}
