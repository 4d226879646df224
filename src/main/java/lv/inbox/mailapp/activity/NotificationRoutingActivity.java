/*
 * Turns the notification's extras into a single start of MessageActivity or MainActivity and then
 * finishes. All extras are forwarded, with the account name added under Prefs.ACTIVE_USER.
 */
package lv.inbox.mailapp.activity;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.util.Prefs;

/**
 * Target of a tap on a new-mail notification; shows nothing itself. One pending new mail opens
 * in the message viewer, several in the mailbox of that account, listing the new mail.
 */
public class NotificationRoutingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no extras, or no account in them, nothing is started.
        Account account = extras != null ? extras.getParcelable(NotificationBroadcastReceiver.ACCOUNT) : null;
        if (account != null) {
            long[] rowIds = extras.getLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS);
            Intent intent;
            // A null array or a single id counts as one mail: null or {42} opens MessageActivity,
            // while {42, 57} opens MainActivity.
            if (rowIds == null || rowIds.length <= 1) {
                intent = new Intent(this, MessageActivity.class);
            } else {
                // Only the mailbox route stores the account as the active user in Prefs.
                MailAppApplication.getComponent(this).prefs().setActiveUser(account.name);
                intent = new Intent(this, MainActivity.class);
            }
            intent.putExtras(extras);
            intent.putExtra(Prefs.ACTIVE_USER, account.name);
            // With CLEAR_TOP, if the target already runs in the task, the activities above it are
            // closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Always reached, so this activity never stays on screen.
        finish();
    }
}
