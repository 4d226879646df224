/*
 * Stores a time of day in a preference as minutes since midnight and shows it as HH:MM in the
 * summary.
 */
package lv.inbox.mailapp.activity.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.Locale;

/**
 * A time of day, persisted as int minutes since midnight (Prefs.getQuietTime reads it so).
 */
public class TimePickerPreference extends DialogPreference {

    private int minutes;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is missing or not an integer reads as 0, i.e. midnight.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Takes the stored value when there is one, else the default; setMinutes then writes it
        // back and sets the summary.
        setMinutes(getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 0));
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
        persistInt(minutes);
        // E.g. 605 minutes gives 605 / 60 = 10 and 605 % 60 = 5, shown as "10:05"; values are not
        // checked against a day's range.
        setSummary(String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60));
    }
}
