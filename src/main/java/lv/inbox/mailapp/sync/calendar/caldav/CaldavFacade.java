/*
 * Keeps the calendar provider's calendar list for one account in line with the server.
 * getCalendarList sends a PROPFIND, and parse turns the multistatus XML into ServerCalendar
 * entries. syncCalendars then matches these to local rows by href: matched rows get the new
 * display name, unknown hrefs are inserted and local leftovers are deleted. Every write goes
 * through asSyncAdapter URIs under the account's name and type.
 */
package lv.inbox.mailapp.sync.calendar.caldav;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.inbox.auth.AuthenticationHelper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lists the account's calendars with a CalDAV PROPFIND on {calendar endpoint}/{account}/ and keeps
 * one calendar per server calendar in the calendar provider (_SYNC_ID = its href).
 */
public class CaldavFacade implements CaldavFacadeInterface {
    private static final String DAV = "DAV:";
    private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";
    /**
     * Asks only for each resource's display name and resource type; the type tells calendars apart
     * from other collections.
     */
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:displayname/><d:resourcetype/></d:prop></d:propfind>";

    private final Context context;
    private final URI endpoint;
    private final OkHttpClient client;
    private final AuthenticationHelper authenticationHelper;
    private final Account account;
    private final ContentProviderClient provider;

    public CaldavFacade(Context context, URI endpoint, OkHttpClient client, AuthenticationHelper authenticationHelper,
                        Account account, ContentProviderClient provider) {
        this.context = context;
        this.endpoint = endpoint;
        this.client = client;
        this.authenticationHelper = authenticationHelper;
        this.account = account;
        this.provider = provider;
    }

    @Override
    public CalendarList getCalendarList(Context context) throws Exception {
        // The URL is the endpoint, the URL-encoded account name and a trailing slash. A bearer
        // token is fetched blocking on every call. Depth 1 covers the account collection and its
        // direct children.
        Request request = new Request.Builder()
                .url(endpoint.toString() + "/" + Uri.encode(account.name) + "/")
                .header("Authorization", "Bearer " + authenticationHelper.getAccessTokenBlocking(account))
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(MediaType.parse("application/xml; charset=utf-8"), PROPFIND))
                .build();
        // try-with-resources closes the response; a non-2xx status throws before the body is read.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("PROPFIND " + response.code());
            return new CalendarList(parse(response.body().string()));
        }
    }

    /** The calendar collections of a multistatus answer. */
    static List<ServerCalendar> parse(String xml) throws Exception {
        List<ServerCalendar> calendars = new ArrayList<>();
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new StringReader(xml));
        // text holds the last text seen since the latest start tag, so at an end tag it is that
        // element's content, or null for an empty element.
        String href = null, name = null, text = null;
        boolean calendar = false;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                text = null;
                // Each DAV response resets the values, so nothing carries over from one entry to
                // the next.
                if (DAV.equals(p.getNamespace()) && "response".equals(p.getName())) {
                    href = null;
                    name = null;
                    calendar = false;
                } else if (CALDAV.equals(p.getNamespace()) && "calendar".equals(p.getName())) {
                    calendar = true;
                }
            } else if (e == XmlPullParser.TEXT) {
                text = p.getText();
            } else if (e == XmlPullParser.END_TAG && DAV.equals(p.getNamespace())) {
                if ("href".equals(p.getName())) href = text;
                else if ("displayname".equals(p.getName())) name = text;
                else if ("response".equals(p.getName()) && calendar && href != null) {
                    calendars.add(new ServerCalendar(href, name != null ? name : href));
                }
            }
        }
        return calendars;
    }

    /**
     * The calendar provider accepts calendar inserts only from callers flagged as a sync adapter,
     * with the account name and type in the URI.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * Selects only the rows of this account.
     */
    private static final String MINE = Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?";

    @Override
    public void syncCalendars(Context context) throws Exception {
        List<ServerCalendar> remote = getCalendarList(context).getCalendarList();
        Map<String, Long> local = new HashMap<>();
        // Maps each local row's _SYNC_ID (the server href) to its _ID; a null cursor leaves the
        // map empty.
        try (Cursor c = provider.query(Calendars.CONTENT_URI, new String[]{Calendars._ID, Calendars._SYNC_ID},
                MINE, new String[]{account.name, account.type}, null)) {
            while (c != null && c.moveToNext()) local.put(c.getString(1), c.getLong(0));
        }
        for (ServerCalendar calendar : remote) {
            ContentValues values = new ContentValues();
            values.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.displayName);
            // remove both finds the match and marks the row as still present on the server.
            Long id = local.remove(calendar.href);
            if (id != null) {
                // Existing rows only get their display name updated.
                provider.update(asSyncAdapter(Calendars.CONTENT_URI), values, Calendars._ID + "=?", new String[]{id.toString()});
                continue;
            }
            values.put(Calendars.ACCOUNT_NAME, account.name);
            values.put(Calendars.ACCOUNT_TYPE, account.type);
            values.put(Calendars._SYNC_ID, calendar.href);
            values.put(Calendars.NAME, calendar.href);
            values.put(Calendars.OWNER_ACCOUNT, account.name);
            // Every new calendar gets the same fixed color and owner access, and is synced and
            // visible.
            values.put(Calendars.CALENDAR_COLOR, Color.rgb(0x15, 0x65, 0xC0));
            values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            values.put(Calendars.SYNC_EVENTS, 1);
            values.put(Calendars.VISIBLE, 1);
            provider.insert(asSyncAdapter(Calendars.CONTENT_URI), values);
        }
        // Rows left here matched no server href, a null _SYNC_ID included, and are deleted.
        for (Long gone : local.values()) {
            provider.delete(asSyncAdapter(Calendars.CONTENT_URI), Calendars._ID + "=?", new String[]{gone.toString()});
        }
    }

    @Override
    public void resetCalendars() throws Exception {
        // Removes every calendar of this account in one delete.
        provider.delete(asSyncAdapter(Calendars.CONTENT_URI), MINE, new String[]{account.name, account.type});
    }
}
