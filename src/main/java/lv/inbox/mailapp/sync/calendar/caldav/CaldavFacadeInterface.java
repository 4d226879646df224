/*
 * Describes a CalDAV facade that works on one account. A Factory builds one from the account and a
 * calendar-provider client. The facade can then list the server's calendars, sync them into the
 * provider, or drop them. The calendar sync adapter and the reset service each create a new facade
 * for every run and catch any Exception it throws.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;

import java.net.URISyntaxException;
import java.util.List;

/**
 * The account's calendars on the CalDAV server and their copies in the calendar provider.
 */
public interface CaldavFacadeInterface {

    /**
     * The reset service acquires the client itself and releases it once the facade call returns.
     */
    interface Factory {
        CaldavFacadeInterface create(Account account, ContentProviderClient client) throws URISyntaxException;
    }

    CalendarList getCalendarList(Context context) throws Exception;

    /** Makes the provider's calendars of the account those the server holds. */
    void syncCalendars(Context context) throws Exception;

    /** Drops the account's calendars from the provider; the next sync brings them back. */
    void resetCalendars() throws Exception;

    class ServerCalendar {
        public final String href;
        public final String displayName;

        public ServerCalendar(String href, String displayName) {
            this.href = href;
            this.displayName = displayName;
        }
    }

    class CalendarList {
        private final List<ServerCalendar> calendars;

        /**
         * Keeps the list it is given, not a copy, so later changes to that list show through
         * getCalendarList.
         */
        public CalendarList(List<ServerCalendar> calendars) {
            this.calendars = calendars;
        }

        public List<ServerCalendar> getCalendarList() {
            return calendars;
        }
    }
}
