// Stand-in for com.appeaser.sublimepickerlibrary (SublimePicker, not served by any registry): datepicker.SelectedDate.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

/** A picked date, or a range of dates (first and second date are the same for a single date). */
public class SelectedDate {
    private Calendar firstDate;
    /**
     * There is no getter for secondDate here; the library's SelectedDate has getSecondDate.
     */
    private Calendar secondDate;

    public SelectedDate(Calendar startDate, Calendar endDate) {
        this.firstDate = startDate;
        this.secondDate = endDate;
    }

    public SelectedDate(Calendar date) {
        this(date, date);
    }

    public Calendar getFirstDate() {
        return firstDate;
    }
}
