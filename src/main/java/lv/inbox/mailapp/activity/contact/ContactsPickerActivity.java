/*
 * Hosts the contact list as a picker that returns the chosen name and address pairs to its caller.
 * onCreate waits for the signed-in account. When it arrives, initFragment either shows the list at
 * once or first offers to turn on contact sync for that account. Each answer to that offer ends in
 * showFrag: Cancel, dismissal, or the permission result that follows Enable. The OK item collects
 * the selection from the current ContactListFragment and returns it with RESULT_OK. Up and Cancel
 * return RESULT_CANCELED with no data.
 */
package lv.inbox.mailapp.activity.contact;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class ContactsPickerActivity extends AppStateFragmentActivity {

    private static final String TAG = ContactsPickerActivity.class.getName();
    public final static String KEY_CONTACT_PICKER_RESULT = "key_result";

    private Account account;
    private ContactListFragment contactListFragment;

    private SyncPermissions perms;
    private Prefs prefs;

    private boolean hasBeenAskedToEnableSync = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        prefs = new Prefs(this, AppConf.get(this));
        perms = new SyncPermissions(prefs);
        // The account arrives asynchronously. Until it does, no list fragment exists and
        // contactListFragment stays null.
        subscriptions.add(authenticationHelper.getAccount(this).subscribe(account -> {
            this.account = account;
            initFragment(account);
        }, e -> {
            // A cancelled account request closes the picker without a result. Any other error is
            // logged, its message is shown if there is one, and the app restarts at MainActivity.
            if (e instanceof OperationCanceledException) {
                finish();
            } else {
                Log.e(TAG, "Got error while fetching account", e);
                if (e.getMessage() != null)
                    Toast.makeText(getContext(), "EFrror: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                reloadActivity(new Intent(this, MainActivity.class));
            }
        }));
    }

    private void askEnableContactSync() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ask_enable_sync_title);
        builder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hasBeenAskedToEnableSync = true;
                // The answer arrives in onRequestPermissionsResult, which shows
                // the list whatever the outcome.
                perms.ask(perms.SYNC_ID_CONTACT, ContactsPickerActivity.this);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showFrag(account);
            }
        });
        // Dismissing the dialog with Back or outside it declines, as Cancel does.
        builder.setOnCancelListener(dialogInterface -> showFrag(account));
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The permission outcome is applied for the account before its sync state is read again.
        perms.resolve(requestCode, account, permissions, grantResults);
        setTitle(SyncManagment.isContactSyncEnabled(account));
        showFrag(account);
    }

    private void initFragment(Account account) {
        setTitle(SyncManagment.isContactSyncEnabled(account));
        if (!SyncManagment.isContactSyncEnabled(account)) {
            askEnableContactSync();
        } else {
            showFrag(account);
        }
    }

    private void showFrag(Account account) {
        try {
            // Each call builds a new ContactListFragment, so any selection made in an earlier list
            // is discarded.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            contactListFragment = ContactListFragment.newInstance(account);
            ft.replace(R.id.fragment_container, contactListFragment);
            // commitAllowingStateLoss lets the replace run from dialog and permission callbacks
            // even after the activity's state has been saved. A change made that way is not
            // restored if the activity is recreated.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_picker_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Up finishes the same way as the Cancel item, with no result data.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.contact_picker_cancel:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.contact_picker_ok:
                // contactListFragment is set only in showFrag; before the list is shown nothing
                // can have been picked.
                if (contactListFragment == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                // One Bundle per selected address, holding ContactListFragment.KEY_DISPLAY_NAME
                // and KEY_ADDRESS, in list order.
                ArrayList<Bundle> selectedItems = contactListFragment.getSelectedItems();
                Intent result = new Intent();
                // An ArrayList matches the Serializable overload of putExtra. The caller reads the
                // list back under KEY_CONTACT_PICKER_RESULT.
                result.putExtra(KEY_CONTACT_PICKER_RESULT, selectedItems);
                setResult(RESULT_OK, result);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setTitle(boolean hasSync) {
    }

    @Override
    public String gemiusId() {
        return "Contact picker";
    }
}
