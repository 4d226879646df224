/*
 * Shows a 24-hour TimePicker for a TimePickerPreference whose value is a count of minutes since
 * midnight. On open, the stored minutes are split into an hour and a minute. On OK, the picker's
 * time is joined back into minutes and saved if the change listener agrees.
 */
package lv.inbox.mailapp.activity.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Picks the time of a TimePickerPreference.
 */
public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private TimePicker picker;

    /**
     * The key is stored under ARG_KEY, which is where the base class looks it up in
     * getPreference().
     */
    public static TimePreferenceDialogFragmentCompat newInstance(String key) {
        TimePreferenceDialogFragmentCompat fragment = new TimePreferenceDialogFragmentCompat();
        Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        picker = new TimePicker(context);
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int minutes = ((TimePickerPreference) getPreference()).getMinutes();
        // Example: 545 minutes gives hour 545 / 60 = 9 and minute 545 % 60 = 5.
        picker.setCurrentHour(minutes / 60);
        picker.setCurrentMinute(minutes % 60);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        TimePickerPreference preference = (TimePickerPreference) getPreference();
        // Example: 9:05 gives 9 * 60 + 5 = 545. With hours 0 to 23 and minutes 0 to 59, the result
        // always lies in 0 to 1439.
        int minutes = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
        // A listener that returns false vetoes the change, and the preference keeps its old
        // minutes.
        if (preference.callChangeListener(minutes)) {
            preference.setMinutes(minutes);
        }
    }
}
