/*
 * Lets the user pick an hour and minute in a dialog and stores the result as epoch milliseconds.
 * The dialog view is built from the stored value, and closing with OK writes a new one back. The
 * picker field links the two steps, so onCreateDialogView must run before onDialogClosed reads it.
 */
package com.cydevex.pixelpulse;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Dialog preference storing a time of day, chosen with a time picker. It is persisted as a long,
 * today's date at the chosen hour and minute; readers use only its time of day.
 */
public class TimePreference extends DialogPreference {

    private TimePicker timePicker;

    public TimePreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        Calendar time = Calendar.getInstance();
        // With nothing stored yet, the current time is the default, so the picker opens at now.
        time.setTimeInMillis(getPersistedLong(time.getTimeInMillis()));
        timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(time.get(Calendar.MINUTE));
        return timePicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            time.set(Calendar.MINUTE, timePicker.getMinute());
            // Seconds and milliseconds are zeroed, so picking 22:00 stores exactly 22:00:00.000
            // today; a cancel stores nothing and keeps the old value.
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            persistLong(time.getTimeInMillis());
        }
    }
}
