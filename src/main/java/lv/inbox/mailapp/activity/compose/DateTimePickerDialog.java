/*
 * Builds its view in code, with a date picker above a 24-hour time picker. OK joins the two into a
 * Date with seconds set to zero and passes it to the target fragment; Cancel calls onCancel.
 */
package lv.inbox.mailapp.activity.compose;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a time and hands them to the target fragment, which must implement
 * DateTimeDialogListener.
 */
public class DateTimePickerDialog extends DialogFragment {

    public interface DateTimeDialogListener {
        void onSuccess(Date date);

        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        DatePicker datePicker = new DatePicker(getActivity());
        TimePicker timePicker = new TimePicker(getActivity());
        timePicker.setIs24HourView(true);
        layout.addView(datePicker);
        layout.addView(timePicker);
        // The target fragment must be set and must implement DateTimeDialogListener; any other
        // type fails this cast when the dialog is created.
        DateTimeDialogListener listener = (DateTimeDialogListener) getTargetFragment();
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    Calendar calendar = Calendar.getInstance();
                    // DatePicker months are zero-based like Calendar's, so they pass straight
                    // through. Milliseconds keep the value from the current time.
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                    // The pickers are read when OK is tapped, so the Date reflects their final
                    // state.
                    listener.onSuccess(calendar.getTime());
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> listener.onCancel())
                .create();
    }
}
