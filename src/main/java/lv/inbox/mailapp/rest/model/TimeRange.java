/*
 * A daily time window from hour:minute to hour:minute. isInRange builds start, end and checked
 * times on today's date, and for a window that crosses midnight it moves the start back or the end
 * forward by one day.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class TimeRange implements Serializable  {
    private static final String TAG = TimeRange.class.getName();

    private final int fromHour;
    private final int fromMin;
    private final int toHour;
    private final int toMin;

    /**
     * With all fields zero, only 00:00 itself falls in range.
     */
    public TimeRange() {
        this(0, 0, 0, 0);
    }

    public TimeRange(int fromHour, int fromMin, int toHour, int toMin) {
        this.fromHour = fromHour;
        this.fromMin = fromMin;
        this.toHour = toHour;
        this.toMin = toMin;
    }

    public int getFromHour() {
        return fromHour;
    }

    public int getFromMin() {
        return fromMin;
    }

    public int getToHour() {
        return toHour;
    }

    public int getToMin() {
        return toMin;
    }

    /**
     * For 22:00–06:00, checking 23:30 moves the end to tomorrow's 06:00, so it is inside. Checking
     * 02:00 moves the start to yesterday's 22:00, so it is inside. Checking 12:00 compares
     * yesterday 22:00 to today 06:00, so it is outside.
     */
    public boolean isInRange(int hour, int min) {
        Calendar checked_date = getCalendarFromTime(hour, min);
        Calendar start_date = getStartDate(hour);
        Calendar end_date = getEndDate(hour);
        return start_date.getTimeInMillis() <= checked_date.getTimeInMillis()
                && checked_date.getTimeInMillis() <= end_date.getTimeInMillis();
    }

    @Override
    public String toString() {
       return padWithZero(getFromHour())+":"+padWithZero(getFromMin())+" - "+padWithZero(getToHour())+":"+padWithZero(getToMin());
    }

    private String padWithZero(int time) {
        String str = Integer.toString(time);
        // E.g. 5 gives "05" and 12 gives "12", so toString shows "08:05 - 17:30".
        return str.length() == 1 ? "0"+str : str;
    }

    /**
     * Only hour and minute are set; the date comes from the current time, and seconds and
     * milliseconds are 0, as in the start bound.
     */
    private Calendar getCalendarFromTime(int h, int m) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private Calendar getStartDate(int h) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, fromHour);
        c.set(Calendar.MINUTE, fromMin);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The window crosses midnight. An hour before fromHour belongs to the part after midnight,
        // so the start moves to yesterday.
        if( fromHour > toHour) {
            if( h < fromHour) {
                c.add(Calendar.DAY_OF_MONTH, -1);
            }
        }
        return c;
    }

    /**
     * Seconds and milliseconds keep the current time's values, so the end bound falls inside the
     * toMin minute. A checked time equal to the end minute therefore still counts as inside.
     */
    private Calendar getEndDate(int h) {
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, toHour);
        c.set(Calendar.MINUTE, toMin);
        if( fromHour > toHour ) {
            // An hour at or after fromHour belongs to the part before midnight, so the end moves
            // to tomorrow.
            if( h >= fromHour) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return c;
    }
}
