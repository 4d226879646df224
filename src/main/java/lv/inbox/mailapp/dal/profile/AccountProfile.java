/*
 * Builds a ProfileData from device identifiers plus the data rows of the Contacts profile, sorting
 * each row by its MIME type into e-mails or phones.
 */
package lv.inbox.mailapp.dal.profile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.util.AndroidUtils;

/**
 * The device owner's profile ("Me" contact) that the contact sync sends to the server.
 */
public class AccountProfile {

    /**
     * Name, e-mails and phone numbers of the profile contact. Without access to the profile only
     * the device fields are set.
     */
    public static ProfileData getUserProfile(Context context) {
        ProfileData data = new ProfileData();
        data.deviceId = AndroidUtils.getId(context);
        data.deviceName = AndroidUtils.getDeviceName();
        // Selects the profile contact's data rows, one per e-mail, phone, name or other item. The
        // projection puts the MIME type at 0, the value at 1 and the display name at 2.
        Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // try-with-resources skips close when the query returns null, and the loop also checks for
        // null. A missing profile therefore leaves only the device fields set.
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null)) {
            while (c != null && c.moveToNext()) {
                // Overwritten on every row, so the last row's value stays. With no rows it stays
                // null.
                data.displayName = c.getString(2);
                if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    data.emails.add(c.getString(1));
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    data.phones.add(c.getString(1));
                }
            }
        } catch (SecurityException e) {
            // READ_PROFILE not granted: the device fields alone are sent.
        }
        return data;
    }

    public static class ProfileData {
        public String deviceId;
        public String deviceName;
        public String displayName;
        /**
         * Both lists start empty, never null, so callers can iterate them without checks.
         */
        public List<String> emails = new ArrayList<>();
        public List<String> phones = new ArrayList<>();
    }
}
