/*
 * Hosts the mail compose screen. onCreate injects dependencies, sets the layout and up navigation,
 * and then asks authenticationHelper for the account asynchronously. When the account arrives, a
 * ComposeFragment built for it is put into the compose_fragment container. Back presses go only to
 * a listener registered with setBackPressListener. The superclass handler is never called, so back
 * does nothing until a listener is set.
 */
package lv.inbox.mailapp.activity.compose;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.util.Prefs;

public class ComposeActivity extends AppStateFragmentActivity {

    private static final String TAG = "ComposeActivity";

    /**
     * Holds the single receiver of back presses; setting a new one replaces the old one.
     */
    private BackPressListener backPressListener;

    public void setBackPressListener(BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    private void initFragment(Account account) {
        ComposeFragment composeFragment = createComposeFragment(account);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.compose_fragment, composeFragment);
        // The account arrives in a callback that can run after the activity state has been saved.
        // A plain commit would throw IllegalStateException then, so state loss is allowed instead.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private ComposeFragment createComposeFragment(Account account) {
        return ComposeFragment.newInstance(FragmentArgs.ArgBuilder.newInstance().setAccount(account));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come first, because appConf and authenticationHelper are used further
        // down in this method.
        MailAppApplication.getComponent(this).inject(this);
        setContentView(R.layout.compose_linear_fragment);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        // Null when the intent carries no account name; the mismatch check below is then skipped.
        String account = getIntent().getStringExtra(Prefs.ACTIVE_USER);
        Account currentAcc = account != null ? new Account(account, appConf.getAccountType()) : null;

        // The subscription is added to the inherited subscriptions collection.
        subscriptions.add(authenticationHelper.getAccount(this)
                .subscribe((acc) -> {
                    // When the intent named a different account than the one resolved,
                    // reloadToMain runs, and initFragment still runs right after it.
                    if (currentAcc != null && !currentAcc.equals(acc)) {
                        reloadToMain();
                    }
                    initFragment(acc);
                }, (err) -> {
                    Log.e(TAG, "Got error while fetching account", err);
                    // The toast appears only when the error has a message, but reloadToMain runs
                    // for every error.
                    if (err.getMessage() != null) {
                        Toast.makeText(getContext(), "EFrror: " + err.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    reloadToMain();
                }));
    }

    @Override
    public void onBackPressed() {
        if (backPressListener != null) {
            backPressListener.onBackPressed();
        }
    }

    public interface BackPressListener {
        void onBackPressed();
    }

    /**
     * Returns the fixed identifier "Compose" for this screen, overriding the base activity's hook.
     */
    @Override
    public String gemiusId() {
        return "Compose";
    }
}
