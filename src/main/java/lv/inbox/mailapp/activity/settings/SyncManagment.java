/*
 * Settings screen where the user turns contact and calendar sync for the signed-in account on or
 * off, resets contact data locally or remotely, resets calendars and imports contacts from other
 * device accounts. onCreate injects dependencies and then waits for the account from
 * authenticationHelper. Only once the account arrives does initUi bind views, listeners and
 * broadcast subscriptions, so every handler can rely on account and views being set. Turning a
 * toggle on goes through permissions.ask, and the answer returns through
 * onRequestPermissionsResult, which calls resolve and sets the toggle. Work is handed to
 * ContactManageService and CalendarManageService through the inner facade, and their local status
 * broadcasts are appended to one shared log view.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.rx.RxBroadcast;

public class SyncManagment extends AppStateFragmentActivity {

    private static final String TAG = SyncManagment.class.getName();
    /**
     * Built in initUi, so it stays null until the account has loaded; the reset and import
     * handlers are attached in that same method.
     */
    private SyncManagerServiceFacade managerServiceFacade;

    private ScrollView contactStatusScrollView;
    private TextView tvContactImportStatus;
    private Button importContactsButton;
    private Button resetButton;

    private Button resetCalendarsButton;
    private ToggleButton calendarsSyncToggle;
    private ToggleButton contactSyncToggle;


    /**
     * Set by the inject call in onCreate, before any listener or permission callback can use it.
     */
    private SyncPermissions permissions;
    /**
     * Null until getAccount emits; onRequestPermissionsResult tests this null to decide whether to
     * defer.
     */
    private Account account;
    // A permission result that arrived before the account and the views; applied after initUi.
    private Runnable pendingResult;

    @Inject
    public void setPermissions(SyncPermissions permissions) {
        this.permissions = permissions;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Must run before the subscription below, because authenticationHelper is one of the
        // fields this injection fills.
        MailAppApplication.getComponent(getContext()).inject(this);
        setContentView(R.layout.sync_managment_layout);

        // On success the order matters: the account is stored, initUi creates the toggles, and
        // only then is a deferred permission result replayed, since that result writes to the
        // toggles.
        subscriptions.add(authenticationHelper.getAccount(this).subscribe(
                        account -> {
                            this.account = account;
                            initUi();
                            if (pendingResult != null) {
                                pendingResult.run();
                                pendingResult = null;
                            }
                        },
                        e -> {
                            // The toast is shown only when the error has a message; the activity
                            // is reloaded with a MainActivity intent in either case.
                            Log.e(TAG, "Got error while fetching account", e);
                            if (e.getMessage() != null) {
                                Toast.makeText(getContext(), "EFrror: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            reloadActivity(new Intent(this, MainActivity.class));
                        }
                )
        );
    }

    /**
     * True only when automatic sync is on and the syncable state is positive; getIsSyncable gives
     * a negative value for unknown, so auto-sync on with syncable -1 still yields false.
     */
    public static boolean isContactSyncEnabled(Account account) {
        return ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY)
                && ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY) > 0;
    }

    private void initUi() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        managerServiceFacade = new SyncManagerServiceFacade();

        // Each status broadcast from the contact service adds one line, for example status "done"
        // appends "-> done\n"; a missing extra appends "-> null".
        IntentFilter filter = new IntentFilter(ContactManageService.BROADCAST_ACTION);
        subscriptions.add(RxBroadcast.fromLocalBroadcast(this, filter)
                .subscribe(intent -> {
                    String status = intent.getStringExtra(ContactManageService.EXTENDED_DATA_STATUS);
                    tvContactImportStatus.append("-> " + status + "\n");
                    scrollStatusDown();
                })
        );

        // Calendar status broadcasts go to the same TextView, so the log interleaves both
        // services.
        IntentFilter filter2 = new IntentFilter(CalendarManageService.BROADCAST);
        subscriptions.add(RxBroadcast.fromLocalBroadcast(this, filter2)
                .subscribe(intent -> {
                    String status = intent.getStringExtra(CalendarManageService.STATUS);
                    tvContactImportStatus.append("-> " + status + "\n");
                    scrollStatusDown();

                })
        );

        contactStatusScrollView = findViewById(R.id.contact_manage_status_scroll);
        tvContactImportStatus = findViewById(R.id.tvContactImportStatus);

        importContactsButton = findViewById(R.id.button_contacts_import);
        resetButton = findViewById(R.id.button_contacts_reset);
        contactSyncToggle =  findViewById(R.id.contact_sync_toogle);
        // The initial state comes from system settings and is set before the listener is attached,
        // so it does not trigger ask or revert.
        contactSyncToggle.setChecked(isContactSyncEnabled(account));
        contactSyncToggle.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                // Checking does not enable sync on its own. onRequestPermissionsResult sets the
                // toggle from the result of resolve. The code must match the code tested there.
                permissions.ask(permissions.SYNC_ID_CONTACT, this);
            }else{
               // Unchecking reverts at once with no permission round trip.
               permissions.revert(permissions.SYNC_ID_CONTACT, account);
                contactSyncToggle.setChecked(checked);
            }
        });
        resetButton.setOnClickListener(view -> askResetRemoteOrLocal());
        importContactsButton.setOnClickListener(view -> selectAccountToImportFrom());

        resetCalendarsButton = findViewById(R.id.button_calendars_reset);
        // Unlike the contact reset, calendar reset starts immediately with no confirmation dialog.
        resetCalendarsButton.setOnClickListener(view -> managerServiceFacade.resetCalendars(account));

        calendarsSyncToggle = findViewById(R.id.calendars_sync_toogle);
        // Same test as isContactSyncEnabled, applied to the calendar authority.
        boolean calendarEnabled = ContentResolver.getSyncAutomatically(account, CalendarContract.AUTHORITY)
                && ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) > 0;
        calendarsSyncToggle.setChecked(calendarEnabled);

        calendarsSyncToggle.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                permissions.ask(permissions.SYNC_ID_CALENDAR, this);
            } else {
                permissions.revert(permissions.SYNC_ID_CALENDAR, account);
                calendarsSyncToggle.setChecked(checked);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void scrollStatusDown() {
        // Posting delays the scroll until after the appended text is laid out, so fullScroll
        // reaches the new bottom.
        contactStatusScrollView.post(() -> contactStatusScrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    private void askResetRemoteOrLocal() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(true);
        dialog.setTitle("Reset remote or local");
        final String[] items = {"Reset Local", "Reset Remote"};
        // A mutable holder the lambdas can write; it starts at 0 to match the preselected item, so
        // pressing OK without touching the list resets local.
        final AtomicInteger selected = new AtomicInteger(0);
        dialog.setSingleChoiceItems(items, 0, (dialog1, which) -> selected.set(which));
        dialog.setPositiveButton(R.string.ok, (dialog2, which) -> {

            // Index 0 maps to resetLocal and 1 to resetRemote, matching the order of items.
            switch (selected.get()) {
                case 0:
                    managerServiceFacade.resetLocal(account);
                    break;
                case 1:
                    managerServiceFacade.resetRemote(account);
                    break;
            }

        });
        dialog.setNegativeButton(R.string.cancel, (dialog12, which) -> {

        });
        // The last setCancelable call wins, so back or an outside touch does not dismiss the
        // dialog; only its buttons close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * accountsToImport and accountListNames are filled in step, so a dialog index points at the
     * same entry in both.
     */
    private void selectAccountToImportFrom() {
        Account[] accounts = AccountManager.get(this).getAccounts();

        List<Account> accountsToImport = new ArrayList<>();
        List<String> accountListNames = new ArrayList<>();
        for (Account acc : accounts) {
            // An account is skipped only when both name and type equal the current account; the
            // same name with another type is still offered.
            if (!acc.name.equals(account.name) || !acc.type.equals(account.type)) {
                accountsToImport.add(acc);
                accountListNames.add(acc.name + " (" + acc.type + ")");
            }
        }
        // null stands for the local phone storage
        accountsToImport.add(null);
        accountListNames.add("Local Phone");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Select to import from");
        // A set of checked row indexes; its iteration order, not list order, decides the order of
        // the resulting array.
        final Set<Integer> selectedAccounts = new HashSet<>();

        // Passing null for the checked states means no row starts checked.
        dialog.setMultiChoiceItems(accountListNames.toArray(new String[accountListNames.size()]), null, (dialog1, which, isChecked) -> {
            if (isChecked) {
                // If the user checked the item, add it to the selected items
                selectedAccounts.add(which);
            } else if (selectedAccounts.contains(which)) {
                // Else, if the item is already in the array, remove it
                selectedAccounts.remove(which);
            }
        });

        dialog.setPositiveButton(R.string.ok, (dialog2, which) -> {
            // With two other accounts the list is [A, B, null]; checking rows 0 and 2 gives an
            // array holding A and null. Pressing OK with nothing checked still calls importFrom,
            // with an empty array.
            Account[] accountsToImportList = new Account[selectedAccounts.size()];
            int count = 0;
            for (Integer index : selectedAccounts) {
                accountsToImportList[count] = accountsToImport.get(index);
                count ++;
            }

            managerServiceFacade.importFrom(account, accountsToImportList);
        });
        dialog.setNegativeButton(R.string.cancel, (dialog12, which) -> {

        });
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result that arrives before the account is wrapped to rerun later with the same
        // arguments; a second early result replaces the first.
        if (account == null) {
            pendingResult = () -> onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean userAgreed = this.permissions.resolve(requestCode, account, permissions, grantResults);
        // When resolve returns false for a toggle the user just checked, setChecked(false) fires
        // that toggle's unchecked branch, so revert runs as well. Other request codes are resolved
        // but change no toggle.
        if (requestCode == this.permissions.SYNC_ID_CONTACT){
            contactSyncToggle.setChecked(userAgreed);
        }else if (requestCode == this.permissions.SYNC_ID_CALENDAR){
            calendarsSyncToggle.setChecked(userAgreed);
        }
    }

    /**
     * Each method builds an explicit intent to one service with an action and the account extra,
     * then starts it; the call returns at once, and progress comes back through the broadcasts
     * above.
     */
    public class SyncManagerServiceFacade {


        /**
         * Private, so only the enclosing activity creates it; as an inner class it uses that
         * activity as the intent context.
         */
        private SyncManagerServiceFacade() {

        }

        public void resetLocal(Account account) {
            Intent intent = new Intent(SyncManagment.this, ContactManageService.class);
            intent.setAction(ContactManageService.ACTION_RESET_LOCAL);
            intent.putExtra(ContactManageService.KEY_ACCOUNT, account);
            startService(intent);
        }

        public void resetRemote(Account account) {
            Intent intent = new Intent(SyncManagment.this, ContactManageService.class);
            intent.setAction(ContactManageService.ACTION_RESET_REMOTE);
            intent.putExtra(ContactManageService.KEY_ACCOUNT, account);
            startService(intent);
        }

        public void importFrom(Account account, Account[] accounts) {
            Intent intent = new Intent(SyncManagment.this, ContactManageService.class);
            intent.setAction(ContactManageService.ACTION_IMPORT);
            // The source array can include a null entry when "Local Phone" was chosen.
            intent.putExtra(ContactManageService.KEY_IMPORT_FROM, accounts);
            intent.putExtra(ContactManageService.KEY_ACCOUNT, account);
            startService(intent);
        }

        public void resetCalendars(Account account) {
            Intent intent = new Intent(SyncManagment.this, CalendarManageService.class);
            intent.setAction(CalendarManageService.ACTION_RESET);
            // The calendar service receives the account under a literal key rather than a
            // constant.
            intent.putExtra("account", account);
            startService(intent);
        }


    }

    @Override
    public String gemiusId() {
        return "Sync Management";
    }
}
