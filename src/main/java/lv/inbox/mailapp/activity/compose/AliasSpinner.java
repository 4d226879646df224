/*
 * A Spinner subclass whose two-argument constructor uses reflection to reach the private dropdown
 * popup of Spinner and read its height. The other constructors only call the superclass.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class AliasSpinner extends Spinner {

    private static final String TAG = AliasSpinner.class.getName();

    public AliasSpinner(Context context) {
        super(context);
    }

    public AliasSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every failure here is logged and then ignored, so the view is still built. Failures
        // include a missing field, an access error, or a popup that is not a ListPopupWindow.
        try {
            // Reach the spinner's internal dropdown popup via reflection
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);
            ListPopupWindow mPopup = (ListPopupWindow) popup.get(this);
            mPopup.getHeight();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public AliasSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
