/*
 * Acts as the system account authenticator for the app's account type. addAccount, and
 * getAuthToken when it cannot produce a token, return an intent for
 * InboxAccountAuthenticatorActivity that carries the account type, token type and the caller's
 * response. getAuthToken returns the cached token if there is one. Otherwise it exchanges the
 * refresh token, kept as the account password, at the OAuth2 login endpoint. An HTTP 400 from that
 * exchange removes the account. getAccountRemovalAllowed sends a "remove" broadcast to
 * AccountChangedReciever for cleanup, then allows the removal.
 */
package lv.inbox.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2RequestParamBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import retrofit2.HttpException;

public class InboxAccountAuthenticator extends AbstractAccountAuthenticator {

    public static final String TAG = InboxAccountAuthenticator.class.getName();

    // Authentication Service context
    public Context context;

    public static final String PARAM_USER_PASS = "PARAM_USER_PASS";
    public static final String PARAM_IS_PLUS_USER = "PARAM_IS_PLUS_USER";

    /**
     * Intent extra keys written into the login intents built below.
     */
    public static final String ARG_ACCOUNT_TYPE = "ARG_ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "ARG_AUTH_TYPE";

    @Inject public AuthenticationHelper authenticationHelper;
    @Inject public Prefs prefs;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public AccountManager accountManager;
    @Inject public AppConf appConf;

    /**
     * Callback pair for delivering a token together with its account, or an error.
     */
    public interface OnAuthTokenRecievedListener {
        void onAuthTokenReceived(String authToken, final Account account);
        void onError(Throwable th);
    }

    public InboxAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
        // Injection happens in the constructor, so the fields are set before AccountManager calls
        // any method.
        MailAppApplication.getComponent(context).inject(this);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        // this call is used to query whether the Authenticator supports
        // specific features; we always return false (no) for any queries.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        // We don't support confirming credentials
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        // Editing account properties is not supported.
        return null;
    }

    /**
     * Creates no account itself. The KEY_INTENT bundle makes AccountManager launch the login
     * activity, which reports back through the included response.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] features,
                             Bundle options) {
        final Intent intent = new Intent(context, InboxAccountAuthenticatorActivity.class);
        intent.putExtra(ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * Matches names exactly, including case.
     */
    public final boolean exists(final Account account) {
        for (Account a : accountManager.getAccountsByType(appConf.getAccountType())) {
            if (a.name.equals(account.name)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        String refreshToken;
        // peekAuthToken returns only the cached token and does not call back into this
        // authenticator.
        String authToken = accountManager.peekAuthToken(account, authTokenType);

        final Oauth2RequestParamBuilder oauth2RequestParamBuilder = new Oauth2RequestParamBuilder(appConf);
        // No account is passed to the builder, because this service obtains tokens itself.
        final Oauth2ApiService oauth2ApiService = serviceBuilderFactory
                .create(appConf.getLoginEndPoint(), Optional.empty())
                .build(Oauth2ApiService.class);

        if (TextUtils.isEmpty(authToken)) {
            // The account password holds the OAuth2 refresh token, and a null password skips the
            // exchange.
            refreshToken = accountManager.getPassword(account);
            if (refreshToken != null) {
                try {
                    AccessToken accessToken =
                        oauth2ApiService.requestToken(
                            oauth2RequestParamBuilder.accessTokenParamsByRefreshToken(refreshToken))
                            .retry((num, th) -> {
                                // Failures that are not HTTP errors are retried, for at most three
                                // attempts in total. An HTTP error ends the exchange at once and
                                // reaches the catch below.
                                return !(th instanceof HttpException) && num < 3;
                            })
                            .toBlocking().first();
                    // The refresh token returned with the access token replaces the stored one, so
                    // the next exchange uses the newer value.
                    accountManager.setPassword(account, accessToken.getRefreshToken());
                    authToken = accessToken.getAccessToken();
                } catch (HttpException he) {
                    Log.e(TAG, "Failed to retrieve token by refresh token, removing account", he);
                    // Only HTTP 400 removes the account. Removal is asynchronous, and its callback
                    // clears the active user in Prefs. Other status codes keep the account and
                    // fall through to the checks below.
                    if (he.code() == 400) {
                        accountManager.removeAccount(account,
                            future -> {
                                try {
                                    Log.e(TAG, "Account removal result: " + future.getResult());
                                } catch (Exception e) {}
                                prefs.removeActiveUser();
                            }, null);

                    }
                }
            }
        }

        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(authToken)) {
            // Success bundle: account name, account type and token.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }

        // perhaps account was already removed
        if (!exists(account)) {
            // If the account no longer exists, the error is reported through response.onError with
            // ERROR_CODE_CANCELED, and the response is returned instead of a login intent.
            Log.e(TAG, "Account already removed: " + account);
            response.onError(AccountManager.ERROR_CODE_CANCELED,
                "Account already removed");
            final Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            return result;
        }

        // The account exists but has no token, so the user must sign in again through the login
        // activity.
        final Intent intent = new Intent(context, InboxAccountAuthenticatorActivity.class);
        intent.putExtra(ARG_ACCOUNT_TYPE, account.type);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // No display label is offered for any token type.
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        // Updating credentials is not supported.
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        // The broadcast names AccountChangedReciever explicitly. Any failure to send it is
        // swallowed, and removal is still allowed.
        try {
            Intent intent = new Intent();
            intent.setClass(context, AccountChangedReciever.class);
            intent.putExtra("account", account);
            intent.putExtra("operation", "remove");
            context.sendBroadcast(intent);
        } catch (Throwable th) {}
        final Bundle result = new Bundle();
        // A true result lets AccountManager go ahead with the removal.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }
}
