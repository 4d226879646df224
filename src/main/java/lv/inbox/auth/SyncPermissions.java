/*
 * Asks the user for contacts and calendar permissions, then turns the matching sync for an account
 * on or off according to the answer. A sync id (0 for both, 1 for contacts, 2 for calendars) picks
 * the permission set in getPermissions. The same id doubles as the request code in ask, so it
 * comes back with the permission result. resolve is then given that id and the returned arrays: it
 * checks them in validate, enables syncing plus a periodic sync for each granted write permission,
 * and marks the authority not syncable for each denied one.
 */
package lv.inbox.auth;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.Prefs;

import org.apache.commons.lang3.ArrayUtils;

public class SyncPermissions {

    /**
     * These are instance constants, not static. They serve as request codes, and validateSyncId
     * accepts exactly the range from SYNC_ID_ALL to SYNC_ID_CALENDAR.
     */
    public final int SYNC_ID_ALL = 0;
    public final int SYNC_ID_CONTACT = 1;
    public final int SYNC_ID_CALENDAR = 2;

    /**
     * The order of this array and the calendar array sets the combined order for SYNC_ID_ALL:
     * contacts first, then calendars.
     */
    public static final String[] permissionsContacts = {
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS
    };

    public static final String[] permissionsCalendar = {
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_CALENDAR
    };

    public final Prefs prefs;

    public SyncPermissions(Prefs prefs) {
        this.prefs = prefs;
    }

    /**
     * The request is asynchronous. The answer arrives in the activity's permission callback with
     * syncId as the request code, which is the id resolve expects as its first argument.
     */
    public void ask(int syncId, Activity activity) {
        Log.d("SyncPermissions", "getPermissions(syncId) syncId=" + syncId);
        String[] permissions = getPermissions(syncId);

        // Activity.requestPermissions exists only from API 23 (M), so older devices go through
        // ActivityCompat instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(activity, permissions, syncId);
        } else {
            activity.requestPermissions(permissions, syncId);
        }
    }


    /**
     * Returns false without touching any sync setting when validate rejects the input, for example
     * when the result arrays are empty because the request was interrupted.
     */
    public boolean resolve(int syncId, Account currentAccount, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(!validate(syncId, permissions, currentAccount))
            return false;

        boolean success = true;

        if(syncId == SYNC_ID_ALL) {
            // both are resolved even when contacts fail
            success = success && resolveContacts(syncId, currentAccount, permissions, grantResults);
            // Non-short-circuit & keeps success false once contacts failed. Example: contacts
            // denied and calendar granted leaves contacts reverted, calendar enabled, and false
            // returned.
            success = resolveCalendars(syncId, currentAccount, permissions, grantResults) & success;
        } else if (syncId == SYNC_ID_CONTACT) {
            success = success && resolveContacts(syncId, currentAccount, permissions, grantResults);
        } else if (syncId == SYNC_ID_CALENDAR) {
            success = success && resolveCalendars(syncId, currentAccount, permissions, grantResults);
        } else {
            return false;
        }

        return success;
    }

    /**
     * True only when no permission for the id is missing. With syncId 1 and READ_CONTACTS not
     * granted, the missing array has one entry and this returns false.
     */
    public boolean checkPermissions(Context context, int syncId){
        return checkPermissions(context, getPermissions(syncId)).length <= 0;
    }

    /**
     * Returns the permissions not currently granted, in input order; an empty input gives an empty
     * array.
     */
    public final String[] checkPermissions(Context context, String[] permissions){
        List<String> missing = new LinkedList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    /**
     * Only the WRITE_CONTACTS result decides the outcome, and READ_CONTACTS results are skipped.
     * grantResults must run parallel to permissions, index for index. If WRITE_CONTACTS is absent,
     * nothing changes and true is returned.
     */
    public final boolean resolveContacts(int syncId,  Account currentAccount, @NonNull String[] permissions, @NonNull int[] grantResults){
        for(int i=0; i<permissions.length; i++){
            if(permissions[i].equals(Manifest.permission.WRITE_CONTACTS)) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("SyncPermissions", "onPermissionReverted: " + syncId);
                    revertContacts(currentAccount);
                    return false;
                } else {
                    Log.d("SyncPermissions", "onPermissionGranted: " + syncId);

                    Bundle extras = new Bundle();
                    extras.putBoolean(ContactsSyncAdapterService.CHANGE_SYNC, true);

                    ContentResolver.setIsSyncable(currentAccount, ContactsContract.AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(currentAccount, ContactsContract.AUTHORITY, true);
                    // addPeriodicSync takes seconds, hence the multiplication: a 15-minute setting
                    // gives a 900-second period. The CHANGE_SYNC extra travels with every periodic
                    // run.
                    ContentResolver.addPeriodicSync(currentAccount, ContactsContract.AUTHORITY, extras, prefs.getSyncIntervalMinutes() * 60);
                }
            }
        }
        return true;
    }

    /**
     * Turns off automatic sync first, then marks the contacts authority as not syncable (0) for
     * this account.
     */
    public final void revertContacts(Account currentAccount ){
        ContentResolver.setSyncAutomatically(currentAccount, ContactsContract.AUTHORITY, false);
        ContentResolver.setIsSyncable(currentAccount, ContactsContract.AUTHORITY, 0);
    }

    public final void revertCalendars(Account currentAccount ){
        ContentResolver.setSyncAutomatically(currentAccount, CalendarContract.AUTHORITY, false);
        ContentResolver.setIsSyncable(currentAccount, CalendarContract.AUTHORITY, 0);
    }

    /**
     * Ids outside 0 to 2 are ignored; SYNC_ID_ALL reverts both authorities.
     */
    public void revert(int syncId, Account currentAccount ){
        if(!validateSyncId(syncId))
            return;

        if (syncId == SYNC_ID_CONTACT) {
            revertContacts(currentAccount);
        } else if (syncId == SYNC_ID_CALENDAR) {
            revertCalendars(currentAccount);
        } else if (syncId == SYNC_ID_ALL) {
            revertContacts(currentAccount);
            revertCalendars(currentAccount);
        }
    }

    /**
     * Same steps as resolveContacts but for the calendar authority, decided by the WRITE_CALENDAR
     * result only.
     */
    public final boolean resolveCalendars(int syncId, Account currentAccount, @NonNull String[] permissions, @NonNull int[] grantResults){
        for(int i=0; i<permissions.length; i++){
            if(permissions[i].equals(Manifest.permission.WRITE_CALENDAR)) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("SyncPermissions", "onPermissionReverted: " + syncId);
                    revertCalendars(currentAccount);
                    return false;
                } else {
                    Log.d("SyncPermissions", "onPermissionGranted: " + syncId);

                    Bundle extras = new Bundle();
                    extras.putBoolean(CalendarSyncService.CHANGE_SYNC, true);

                    ContentResolver.setIsSyncable(currentAccount, CalendarContract.AUTHORITY, 1);
                    ContentResolver.setSyncAutomatically(currentAccount, CalendarContract.AUTHORITY, true);
                    ContentResolver.addPeriodicSync(currentAccount, CalendarContract.AUTHORITY, extras, prefs.getSyncIntervalMinutes() * 60);
                }
            }
        }
        return true;
    }

    /**
     * Ids 1 and 2 return the shared static arrays. Any other id gets a new four-entry array with
     * the contacts permissions followed by the calendar permissions.
     */
    public final String[] getPermissions(int syncId) {

        if(syncId == SYNC_ID_CONTACT)
            return permissionsContacts;
        else if(syncId == SYNC_ID_CALENDAR)
            return permissionsCalendar;

        return ArrayUtils.addAll(permissionsContacts, permissionsCalendar);
    }

    /**
     * Checks, in order: the id is in range, the account is non-null, the count matches the
     * expected set, and every returned permission belongs to that set. Example: for id 0 a
     * two-entry result fails on length. Only membership is tested, so a repeated entry with the
     * right total count passes.
     */
    public final boolean validate(int syncId, String[] permissions, Account currentAccount){
        if(!validateSyncId(syncId))
            return false;

        String[] validPermissions = getPermissions(syncId);

        if(currentAccount == null) {
            Log.e("SyncPermissions", "!!!!!! currentAccount is NULL !!!!!");
            return false;
        }

        if(permissions.length != validPermissions.length)
            return false;

        List<String> list = Arrays.asList(validPermissions);
        for(String permission : permissions) {
            if(!list.contains(permission)){
                return false;
            }
        }

        return true;
    }

    /**
     * Relies on the ids being the contiguous values 0, 1 and 2.
     */
    public final boolean validateSyncId(int syncId){
        return (syncId >= SYNC_ID_ALL && syncId <= SYNC_ID_CALENDAR);
    }

}
