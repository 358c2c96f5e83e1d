// Stand-in for com.appeaser.sublimepickerlibrary (SublimePicker, not served by any registry): recurrencepicker.SublimeRecurrencePicker.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

/** Holds the repeat options a date/time pick can come with. */
public class SublimeRecurrencePicker {
    /**
     * Only this enum exists here; the library's class is a view.
     */
    public enum RecurrenceOption { DOES_NOT_REPEAT, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM }
}
