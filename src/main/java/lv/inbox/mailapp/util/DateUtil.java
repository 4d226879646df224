/*
 * Formats message dates through android.text.format.DateFormat, which follows the device's locale
 * and its 12/24-hour setting.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

public class DateUtil {

    /**
     * Short form for lists: the time for today's mail, else the date.
     */
    public static String dateToString(Date date, Context context) {
        // isToday compares against the current day in the device's time zone, so mail from just
        // before midnight switches from a time to a date once midnight passes.
        if (DateUtils.isToday(date.getTime())) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * Date and time, for the message header.
     */
    public static String dateToLongString(Date date, Context context) {
        // Joins the long date and the time with one space.
        return DateFormat.getLongDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
