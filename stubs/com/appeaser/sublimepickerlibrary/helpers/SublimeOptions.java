// Stand-in for com.appeaser.sublimepickerlibrary (SublimePicker, not served by any registry): helpers.SublimeOptions.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/** What a date/time picker dialog shows: which pickers, the preset date and time, the selectable date range. */
public class SublimeOptions implements Parcelable {

    /** The picker shown first. */
    public enum Picker { DATE_PICKER, TIME_PICKER, REPEAT_OPTION_PICKER, INVALID }

    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;
    public static final int ACTIVATE_RECURRENCE_PICKER = 0x04;

    private int displayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER | ACTIVATE_RECURRENCE_PICKER;
    private Picker pickerToShow = Picker.DATE_PICKER;
    private int startYear = -1, startMonth = -1, startDayOfMonth = -1;
    private int hourOfDay = -1, minute = -1;
    private boolean is24HourView;
    private long minDate = Long.MIN_VALUE, maxDate = Long.MIN_VALUE;
    private boolean animateLayoutChanges;
    private boolean canPickDateRange;
    private boolean toggleRangeWithoutLongPress;

    public SublimeOptions() {
    }

    protected SublimeOptions(Parcel in) {
        displayOptions = in.readInt();
        pickerToShow = Picker.valueOf(in.readString());
        startYear = in.readInt();
        startMonth = in.readInt();
        startDayOfMonth = in.readInt();
        hourOfDay = in.readInt();
        minute = in.readInt();
        is24HourView = in.readByte() != 0;
        minDate = in.readLong();
        maxDate = in.readLong();
        animateLayoutChanges = in.readByte() != 0;
        canPickDateRange = in.readByte() != 0;
        toggleRangeWithoutLongPress = in.readByte() != 0;
    }

    /**
     * Any int is stored here; the library's setDisplayOptions throws IllegalArgumentException for
     * bits outside the three ACTIVATE_ flags.
     */
    public SublimeOptions setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
        return this;
    }

    public int getDisplayOptions() {
        return displayOptions;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        this.pickerToShow = picker;
        return this;
    }

    public SublimeOptions setDateParams(Calendar calendar) {
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH);
        startDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        return this;
    }

    /** The preset date as {year, month (0-based), day of month}; today when none was set. */
    public int[] getDateParams() {
        if (startYear == -1) {
            Calendar now = Calendar.getInstance();
            return new int[]{now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)};
        }
        return new int[]{startYear, startMonth, startDayOfMonth};
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourView = is24HourView;
        return this;
    }

    /** The preset time as {hour of day, minute}; now when none was set. */
    public int[] getTimeParams() {
        if (hourOfDay == -1) {
            Calendar now = Calendar.getInstance();
            return new int[]{now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)};
        }
        return new int[]{hourOfDay, minute};
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    public SublimeOptions setDateRange(long minDate, long maxDate) {
        this.minDate = minDate;
        this.maxDate = maxDate;
        return this;
    }

    /** {min, max} in epoch ms; Long.MIN_VALUE where unset. */
    public long[] getDateRange() {
        return new long[]{minDate, maxDate};
    }

    public SublimeOptions setAnimateLayoutChanges(boolean animateLayoutChanges) {
        this.animateLayoutChanges = animateLayoutChanges;
        return this;
    }

    public SublimeOptions setCanPickDateRange(boolean canPickDateRange) {
        this.canPickDateRange = canPickDateRange;
        return this;
    }

    public SublimeOptions setToggleRangeWithoutLongPress(boolean toggleRangeWithoutLongPress) {
        this.toggleRangeWithoutLongPress = toggleRangeWithoutLongPress;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(displayOptions);
        dest.writeString(pickerToShow.name());
        dest.writeInt(startYear);
        dest.writeInt(startMonth);
        dest.writeInt(startDayOfMonth);
        dest.writeInt(hourOfDay);
        dest.writeInt(minute);
        dest.writeByte((byte) (is24HourView ? 1 : 0));
        dest.writeLong(minDate);
        dest.writeLong(maxDate);
        dest.writeByte((byte) (animateLayoutChanges ? 1 : 0));
        dest.writeByte((byte) (canPickDateRange ? 1 : 0));
        dest.writeByte((byte) (toggleRangeWithoutLongPress ? 1 : 0));
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
