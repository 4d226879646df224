/*
 * Screen that shows the outbox for one account. On creation it inflates its layout, runs Dagger
 * injection, turns on the up button, and places a MessageQueueFragment for that account into the
 * fragment container.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.util.Prefs;

public class OutboxActivity extends AppStateFragmentActivity {
    private static final String TAG = OutboxActivity.class.getCanonicalName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outbox_activity_layout);
        // Injection must run before the account is built below, because appConf is one of the
        // injected values.
        MailAppApplication.getComponent(this).inject(this);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDefaultDisplayHomeAsUpEnabled(true);

        // The account name comes from the launching intent's extra under Prefs.ACTIVE_USER and the
        // account type from appConf.
        initListFragment(new Account(getIntent()
                .getStringExtra(Prefs.ACTIVE_USER), appConf.getAccountType()));
    }

    private void initListFragment(Account account) {
        try {

            MessageQueueFragment fragment = MessageQueueFragment
                    .newInstance(FragmentArgs.ArgBuilder.newInstance()
                            .setAccount(account));

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.replace(R.id.fragment, fragment);
            // Committing while allowing state loss lets the replace go through even after state
            // has been saved; an IllegalStateException is only logged, and no fragment is placed.
            beginTransaction.commitAllowingStateLoss();

        } catch (IllegalStateException e) {
            Log.e(TAG, "FAILURE TO INIT FRAGMENT", e);
        }

    }

    @Override
    public String gemiusId() {
        return "Outbox";
    }
}
