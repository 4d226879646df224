/*
 * Wraps AccountManager to find, select and authorise the app's account. getAccount runs an
 * interactive flow. With no accounts it starts the system add-account flow. Otherwise Prefs picks
 * an account or asks this code to show a chooser dialog. The chosen account is stored as the
 * active user in Prefs, and an access token is fetched before the account is emitted. Access
 * tokens come in a throwing blocking form, a blocking form wrapped in an Observable, and two
 * asynchronous forms, which save each token in Prefs under the account name.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.AuthorizationException;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import rx.Observable;

public class AuthenticationHelper {
    public static final String TAG = AuthenticationHelper.class.getName();

    public Context context;
    public Prefs prefs;
    public AppConf appConf;

    /**
     * Used by the token methods. isValidAccount, invalidateAccessToken and getAccount call
     * AccountManager.get(context) instead.
     */
    public final AccountManager accountManager;

    public AuthenticationHelper(final Context context, final Prefs prefs,
                                final AppConf appConf, final AccountManager accountManager) {
        this.context = context;
        this.prefs = prefs;
        this.appConf = appConf;
        this.accountManager = accountManager;
    }

    /**
     * Null tokens are skipped. Invalidating removes the token from AccountManager's cache, so the
     * next token request has to go to the authenticator.
     */
    public void invalidateAccessToken(final String accessToken) {
        if (accessToken != null) {
            AccountManager.get(context).invalidateAuthToken(appConf.getAccountType(), accessToken);
        }
    }

    /**
     * The comparison ignores case, so a stored "ABC" matches an account named "abc".
     */
    public final boolean isValidAccount(final String accountName) {
        Account[] accounts = AccountManager.get(context)
            .getAccountsByType(appConf.getAccountType());
        for (Account a : accounts) {
            if (a.name.equalsIgnoreCase(accountName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no active user is stored, or when no account has that name. The returned
     * Account keeps the casing stored in prefs.
     */
    public Account getCachedAccount() {
        if (prefs.getActiveUser() != null && isValidAccount(prefs.getActiveUser())) {
            return new Account(prefs.getActiveUser(), appConf.getAccountType());
        } else {
            return null;
        }
    }

    /**
     * Nothing runs until subscription. The listener may build and show an AlertDialog, so
     * subscribing must happen on a thread that can show UI.
     */
    public Observable<Account> getAccount(final Activity activity) {
        return Observable.create( subscriber -> {
            final AccountManager accountManager = AccountManager.get(context);
            final Account[] accounts = accountManager.getAccountsByType(appConf.getAccountType());

            // Prefs.getSelectedAccount calls onAccountReceived with an account it has settled on,
            // or selectActiveAccount to let the user choose.
            final Prefs.SelectedAccountListener listener = new Prefs.SelectedAccountListener() {
                @Override
                public void onAccountReceived(Account activeAccount) {
                    // The active user is stored before the token fetch, and it is checked again
                    // when the token arrives.
                    prefs.setActiveUser(activeAccount.name);
                    getAccessToken(activeAccount, activity).subscribe(
                        at -> {
                            // If prefs now hold a different non-null active user, that account is
                            // emitted instead of activeAccount; otherwise activeAccount is
                            // emitted.
                            if (prefs.getActiveUser() != null
                                    && !prefs.getActiveUser().equals(activeAccount.name)
                            ) {
                                subscriber.onNext(
                                    new Account(prefs.getActiveUser(), appConf.getAccountType()));
                            } else {
                                subscriber.onNext(activeAccount);
                            }
                            subscriber.onCompleted();
                        },
                        err -> {
                            subscriber.onError(err);
                        }
                    );
                }

                @Override
                public void selectActiveAccount(Account[] accounts) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.select_account);

                    final AccountArrayAdapter adapter = new AccountArrayAdapter(activity);
                    adapter.addAll(accounts);
                    // Tapping a row stores that account as the active user and continues through
                    // onAccountReceived. Because the dialog is not cancelable, the back key cannot
                    // dismiss it without a choice.
                    builder.setAdapter(adapter, (dialog, which) -> {
                        final Account selected = adapter.getItem(which);
                        prefs.setActiveUser(selected.name);
                        onAccountReceived(selected);
                    }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            };
            // With no account of the app's type, the system add-account flow runs with this
            // activity, and its callback receives the new account's name and type.
            if (accounts.length < 1) {
                accountManager.addAccount(
                    appConf.getAccountType(), appConf.getAccountType(),
                    null, null, activity,
                    future -> {
                        try {
                            final Bundle bundle = future.getResult();
                            final String name = bundle.getString(
                                AccountManager.KEY_ACCOUNT_NAME);
                            final String type = bundle.getString(
                                AccountManager.KEY_ACCOUNT_TYPE);
                            // The new account goes through onAccountReceived (active user, then
                            // token fetch) and is also emitted directly on the next line.
                            listener.onAccountReceived(new Account(name, type));
                            subscriber.onNext(new Account(name, type));
                        } catch (OperationCanceledException e) {
                            Log.e(TAG, "Account requesting canceled", e);
                            subscriber.onError(e);
                        } catch (Exception e) {
                            Log.e(TAG, "Error while requesting account", e);
                            subscriber.onError(e);
                        }
                        subscriber.onCompleted();
                    },
                    null
                );
            }
            else {
                // With at least one account, Prefs decides which listener method is called.
                prefs.getSelectedAccount(accounts, listener);
            }
        });
    }

    /**
     * Blocks, so it must not run on the main thread. Passing true for notifyAuthFailure means a
     * null result signals that the user must act. That null, and each checked exception, is
     * rethrown wrapped in a RuntimeException.
     */
    public String getAccessTokenBlocking(final Account account) {
        String accessToken = null;
        try {
            accessToken = accountManager.blockingGetAuthToken(account, appConf.getAccountType(), true);
            if (accessToken == null) {
                throw new AuthorizationException("access_token is null");
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException | AuthorizationException e) {
            throw new RuntimeException(e);
        }
        return accessToken;
    }

    /**
     * Makes the same blocking call, deferred until subscription. Any Throwable is delivered
     * through onError instead of being thrown.
     */
    public Observable<String> getAccessTokenSync(final Account account) {
        return Observable.create(subscriber -> {
            try {
                subscriber.onNext(
                    accountManager.blockingGetAuthToken(account, appConf.getAccountType(), true)
                );
            } catch (Throwable t) {
                subscriber.onError(t);
            }
            subscriber.onCompleted();
        });
    }

    /**
     * Returns the cached token from peekAuthToken without a network call when there is one.
     * Otherwise getAuthToken is given the activity so the authenticator can start its login
     * screen. The callback saves the token in Prefs and emits it.
     */
    public Observable<String> getAccessToken(final Account account, final Activity activity) {
        return Observable.create(subscriber -> {
            try {
                String accessToken = accountManager.peekAuthToken(account, appConf.getAccountType());
                if (accessToken != null) {
                    subscriber.onNext(accessToken);
                    subscriber.onCompleted();
                    return;
                }
                accountManager.getAuthToken(
                    account, appConf.getAccountType(), null, activity,
                    future -> {
                        try {
                            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            prefs.setAccessTokenForAccount(account.name, token);
                            subscriber.onNext(token);
                        } catch (OperationCanceledException
                            | AuthenticatorException
                            | IOException e)
                        {
                            subscriber.onError(e);
                        }
                    },
                    null
                 );
            } catch (IllegalArgumentException ie) {
                // When the account no longer exists, all prefs are cleared and the process exits.
                if (ie.getMessage().equals("no such account")) {
                    prefs.clear();
                    System.exit(1);
                }
            }
        });
    }

    /**
     * Always asks AccountManager and never peeks the cache first. With notifyAuthFailure false no
     * notification is shown, and the callback runs on the given handler's thread.
     */
    public Observable<String> getAccessToken(final Account account, final Handler handler) {
        return Observable.create(subscriber -> {
            try {
                accountManager.getAuthToken(
                    account, appConf.getAccountType(), false,
                    future -> {
                        try {
                            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                            prefs.setAccessTokenForAccount(account.name, token);
                            subscriber.onNext(token);
                        } catch (OperationCanceledException
                            | AuthenticatorException
                            | IOException e)
                        {
                            subscriber.onError(e);
                        }
                    },
                    handler);
            } catch (IllegalArgumentException ie) {
                if (ie.getMessage().equals("no such account")) {
                    prefs.clear();
                    System.exit(1);
                }
            }
        });
    }
}
