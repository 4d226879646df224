/*
 * Turns a web-based authorization flow into an Android account. onCreate clears old web-view
 * session data, generates a random state value and loads the authorize endpoint with it. Google
 * and Facebook links are handed to their native sign-in SDKs, and each SDK's result is loaded back
 * into the web view as a callback URL. When a finished page URL carries a code and the matching
 * state, the code is exchanged for tokens, mailbox info is fetched, and the account is either
 * added or has its password updated. A new account then goes through a welcome dialog, a
 * contacts/calendar chooser and an optional contact-import dialog, which share the dialog,
 * checkbox and currentAccount fields.
 */
package lv.inbox.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gemius.sdk.Config;
import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.LanguageContextWrapper;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.Oauth2RequestParamBuilder;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.ContactImportListAdapter;
import lv.inbox.mailapp.sync.contacts.DefaultLocalAddressBook;
import lv.inbox.mailapp.sync.contacts.ExportContactResolver;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalStorageException;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GaTracker;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.v2.android.AccountAuthenticatorAppCompatActivity;
import lv.inbox.v2.rest.UserAuthentication;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * The sign-in outcome is reported twice: the result intent's extras go to
 * setAccountAuthenticatorResult, and the intent itself goes to setResult.
 */
public class InboxAccountAuthenticatorActivity extends AccountAuthenticatorAppCompatActivity {

    /**
     * Null until askEnablePermissions sets it. The permission callbacks, importContact and
     * emptyContactsList all read it, so they depend on that dialog having been opened first.
     */
    public Account currentAccount;

    /**
     * Each dialog is created by a different step. closeContactAndWelcomeDialogs and
     * closeAllDialogs dismiss them, so they only work once the matching dialogs exist.
     */
    public Dialog welcomeDialog;
    public Dialog contactImportDialog;
    public Dialog contactsCalendarChooserDialog;

    public ContactImportListAdapter importListAdapter;
    public ListView listView;

    public CheckBox contactsCheckBox;
    public CheckBox calendarCheckBox;

    public View chooseLayout;

    /**
     * Set asynchronously by the calendar query started after a new account is added. Until that
     * query succeeds it keeps its default of false, which hides the calendar option in the
     * chooser.
     */
    public boolean calendarExistOnServerSide;

    public static final Timber.Tree log = Timber.tag("InboxAccountAuthenticatorActivity");

    /**
     * Shown in onPageStarted and hidden in onPageFinished, so it covers each page load in the web
     * view.
     */
    public FullScreenLoadingProgress loading;

    /**
     * Injected fields stay null until the component injects this activity in onCreate, so no code
     * before that point may use them.
     */
    @Inject public SyncPermissions permissions;
    @Inject public Prefs prefs;
    @Inject public AccountManager accountManager;
    @Inject public UserPrefs.Factory userPrefsFactory;
    @Inject public UserDataSyncer.Factory userDataSyncerFactory;
    @Inject public LocalAddressBook.Factory localAddressBookFactory;
    @Inject public AppConf appConf;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public CaldavFacadeInterface.Factory caldavFacadeFactory;
    @Inject public NotificationRegistrant.Factory notificationRegistrantFactory;
    @Inject public MailSyncRequester syncRequester;

    public AdvancedWebView webview;
    /**
     * A random UUID generated before the first load. onPageFinished accepts a code only from a URL
     * that contains "state=" followed by this value.
     */
    public String oauthState;

    public GaTracker tracker;
    /**
     * The Facebook login button reports through this manager. It only receives results because
     * onActivityResult forwards every result to it.
     */
    public CallbackManager mCallbackManager;
    public GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onStart() {
        super.onStart();
        // tracker is created in onCreate, which runs before onStart, so it is non-null here.
        tracker.trackActivityStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        tracker.trackActivityStop();
    }

    /**
     * Carries the token response and the mailbox info together through the flatMap, so the
     * subscriber gets both in one value.
     */
    public static class Tuple<X, Y> {
        public final X left;
        public final Y right;

        public Tuple(X left, Y right) {
            this.left = left;
            this.right = right;
        }
    }

    // Retries adding the account under its name with a trailing space appended.
    public final String accountAdder(Account account, String password, int tries) {

        // Each call adds one space to the name it was given. For example, "a@b" is tried as "a@b "
        // and then as "a@b  ".
        Account a = new Account(account.name + " ", account.type);
        // removeAccountExplicitly exists only from API 22, so below that the spaced name is tried
        // without first removing a stale account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            boolean isRemoved = accountManager.removeAccountExplicitly(a);
            FirebaseCrashlytics.getInstance().log("Try account removal: " + a + ", result: " + isRemoved);
        }

        FirebaseCrashlytics.getInstance().log("Trying add account in fallback: " + a);
        // addAccountExplicitly returns false when the account is not added, for example when an
        // account with that name already exists.
        boolean result = accountManager.addAccountExplicitly(a, password, null);
        if (result) {
            return a.name;
        } else if (tries >= 0) {
            return accountAdder(a, password, tries - 1);
        } else {
            // Returns the last name tried. The return value alone does not show whether that add
            // succeeded.
            return a.name;
        }
    }

    /**
     * Clears session cookies, the cache and history, so the authorize page opens without a session
     * left from an earlier login.
     */
    public final void resetWebView(WebView wv) {
        // From API 22 the CookieManager calls are used directly. Older versions go through
        // CookieSyncManager, which has to be created and synced around the removal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            log.d("Using clearCookies code for API >=%s", String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            // A null callback means nothing is told when removal completes. flush then writes the
            // cookie store out.
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        } else {
            log.d("Using clearCookies code for API <%s", String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
        // true also deletes the cache files on disk, not just the in-memory cache.
        wv.clearCache(true);
        wv.clearHistory();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the user's preferred language to this activity's resources before any string is
        // read, such as the title and the tracking id below.
        getResources().updateConfiguration(
                LanguageContextWrapper.create(this, LanguageContextWrapper.getUserPreferLanguage(getBaseContext())).getResources().getConfiguration(),
                LanguageContextWrapper.create(this, LanguageContextWrapper.getUserPreferLanguage(getBaseContext())).getResources().getDisplayMetrics()
        );
        // With false, default preference values are written only if they have never been set
        // before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Must exist before the hidden login button registers its callback, and before
        // onActivityResult forwards results to it.
        mCallbackManager = CallbackManager.Factory.create();

        loading = new FullScreenLoadingProgress(this);
        tracker = new GaTracker(this, getString(R.string.ga_trackingId));

        // Injection happens here, before appConf is first used on the next log line.
        MailAppApplication.getComponent(getApplicationContext()).inject(this);

        log.i("Starting task to retrieve request token.");
        log.d("Cookies found: %s", CookieManager.getInstance().getCookie(appConf.getFullAuthorizeEndpoint("cookie")));

        setTitle(R.string.authorization);
        getSupportActionBar().hide();

        // The server auth code requested here is later sent to the login endpoint in
        // onAfterGoogleAuthenticated.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        webview = new AdvancedWebView(this);

        // The button is never shown. It is attached to the web view only so
        // shouldOverrideUrlLoading can click it in code when it intercepts a Facebook URL.
        LoginButton loginButton = new LoginButton(this);
        loginButton.setPermissions(Arrays.asList("email"));
        loginButton.setVisibility(View.GONE);
        webview.addView(loginButton);

        // Runs before any URL is loaded, so the first authorize request carries no old session
        // cookies.
        resetWebView(webview);

        WebSettings settings = webview.getSettings();

        // The user-agent string is set whenever this callback delivers it.
        Config.getSdkUserAgent(getApplicationContext(), new Config.UserAgentCallback() {
            @Override
            public void onUserAgentResolved(String userAgent) {
                settings.setUserAgentString(userAgent);
            }
        });
        settings.setJavaScriptEnabled(true);
        // Supporting multiple windows makes the web view call onCreateWindow for links that open a
        // new window, instead of ignoring them.
        settings.setSupportMultipleWindows(true);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // A new window is not created. The link under the touch point is handed to an
                // external viewer, and returning false signals that no window was opened. A window
                // opened by script has no link under the touch point, and nothing opens.
                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data == null) return false;
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browserIntent);
                return false;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                log.d("Loading url: "+url);
                // Google account pages are replaced by the native sign-in screen. Request code 443
                // is matched in onActivityResult.
                if (url.startsWith("https://accounts.google.com/")) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 443);
                    return true;
                } else if (url.contains("https://www.facebook.com/")) {
                    log.d("Login via facebook: "+url);
                    // An active Facebook session is logged out first, so the button click starts a
                    // fresh login.
                    if (com.facebook.AccessToken.isCurrentAccessTokenActive()) {
                        LoginManager.getInstance().logOut();
                    }

                    // The callback is registered again each time a Facebook URL is intercepted,
                    // before the button is clicked.
                    loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(@NonNull LoginResult loginResult) {
                            com.facebook.AccessToken accessToken = loginResult.getAccessToken();
                            // With login endpoint E, token T and user id U, this gives
                            // "E/social/facebook/callback?access_token=T&alternate_login=U".
                            // Loading it lets the web flow continue on the server.
                            String navigateTo = String.format(
                                    "%s/social/facebook/callback?access_token=%s&alternate_login=%s",
                                    appConf.getLoginEndPoint(),
                                    accessToken.getToken(),
                                    accessToken.getUserId()
                            );
                            webview.loadUrl(navigateTo);
                            // This OK result is not final: later setResult calls in the
                            // code-exchange path replace it.
                            setResult(RESULT_OK);
                        }

                        @Override
                        public void onCancel() {
                            log.d("Cancel login via facebook: "+url);
                            setResult(RESULT_CANCELED);
                        }

                        @Override
                        public void onError(@NonNull FacebookException e) {
                            log.e("Failed login via facebook", e);
                            // The message may be null, so it defaults to an empty string before
                            // the contains check.
                            String message = Optional.ofNullable(e.getMessage()).orElse("");
                            if (message.contains("There is a 60-minute delay before new accounts can log in to any applications")) {
                                new AlertDialog.Builder(InboxAccountAuthenticatorActivity.this)
                                        .setMessage("There is a 60-minute delay before new accounts can log in to any applications. Please try again in an hour.")
                                        .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Signup failed, "+e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // Starts the Facebook login. Its result comes back through onActivityResult to
                    // mCallbackManager, which calls the callback above.
                    loginButton.performClick();
                    return true;
                } else {
                    // Pages on the mail site's own host that carry the ignore_redirect flag (true
                    // or 1) are opened in an external browser instead of the web view.
                    if (url.contains("www.mailhost.example/?ignore_redirect=true") || url.contains("www.mailhost.example/?ignore_redirect=1")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            return false;
                        }
                        return true;
                    }
                    // All other URLs load inside the web view.
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden on every finished page, including the final code redirect, before that
                // URL is inspected.
                loading.hide();

                log.d("InboxAccountAuthenticatorActivity onPageFinished: %s", url);
                // Only a URL with both "code=" and this activity's state goes on. For example,
                // "…?code=abc&state=" followed by oauthState passes, while the same URL with
                // another state is ignored.
                if (!url.contains("code=")) {
                    return;
                }
                if (!url.contains("state="+oauthState)) {
                    return;
                }
                log.d("Found uri:" + url);

                final String code = extractCode(url);
                log.d("Retrieved code");

                final Oauth2RequestParamBuilder paramBuilder = new Oauth2RequestParamBuilder(appConf);

                // Two requests run in sequence: the code is exchanged for a token at the login
                // endpoint, then mailbox info is fetched with that token as a bearer header. Both
                // run on the io scheduler, and results are handled on the main thread.
                serviceBuilderFactory
                        .create(appConf.getLoginEndPoint(), Optional.<Account>empty())
                        .build(Oauth2ApiService.class)
                        .requestToken(paramBuilder.accessTokenParamsByCode(code))
                        .flatMap(token -> serviceBuilderFactory
                                .create(appConf.getMapiEndpoint(), Optional.<Account>empty())
                                .addHeader("Authorization", "Bearer " + token.getAccessToken())
                                .build(MailApiService.class)
                                .mailboxInfo("authorizing@mailhost.example")
                                .map(it -> new Tuple<>(token, it))
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(authInfo -> {
                            MailboxInfo userInfo = authInfo.right; AccessToken token = authInfo.left;
                            final Intent res = new Intent();
                            res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, appConf.getAccountType());
                            res.putExtra(AccountManager.KEY_AUTHTOKEN, token.getAccessToken());
                            // The refresh token becomes the account password. Both
                            // addAccountExplicitly and setPassword read it back from these extras.
                            res.putExtra(InboxAccountAuthenticator.PARAM_USER_PASS, token.getRefreshToken());
                            res.putExtra(InboxAccountAuthenticator.PARAM_IS_PLUS_USER, userInfo.isPlus());
                            res.putExtra(AccountManager.KEY_ACCOUNT_NAME, userInfo.getEmail());
                            prefs.setActiveUser(userInfo.getEmail());

                            Account account = new Account(userInfo.getEmail(), appConf.getAccountType());

                            // The folder sync request is made before the account is checked for or
                            // added.
                            syncRequester.requestFolderListSync(
                                    account,
                                    appConf.getContentAuthority(),
                                    true,
                                    getApplicationContext()
                            );
                            String accountPassword = res.getStringExtra(InboxAccountAuthenticator.PARAM_USER_PASS);
                            boolean isPlus = res.getBooleanExtra(InboxAccountAuthenticator.PARAM_IS_PLUS_USER, false);
                            // accountExists only matches an account of the same type with exactly
                            // the same name.
                            boolean doAdd = !accountExists(account);
                            FirebaseCrashlytics.getInstance().log("Is adding new account: " + doAdd);
                            if (doAdd) {
                                // A default notification tone is stored only when none has been
                                // set, so a user's choice is kept.
                                if (prefs.getNotificationTone() == null) {
                                    Uri defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    prefs.setNotificationTone(defaultNotificationUri);
                                }
                                final String authToken = res.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                                final String authtokenType = appConf.getAccountType();
                                boolean resAdder = accountManager.addAccountExplicitly(account, accountPassword, null);
                                if (!resAdder) {
                                    FirebaseCrashlytics.getInstance().log("Failed to add account, accountManager.addAccountExplicitly returned false");
                                    // When the plain add fails, any account with this name is
                                    // removed, then accountAdder retries under names with trailing
                                    // spaces.
                                    boolean isRemoved = accountManager.removeAccountExplicitly(account);
                                    FirebaseCrashlytics.getInstance().log("XYZ: account noy added, isRemoved before adder: " + isRemoved);
                                    String fallbackAccount = accountAdder(account, accountPassword, 50);
                                    if (fallbackAccount == null) {
                                        log.e("Failed after 10 trues, account not added");
                                        throw new RuntimeException("Failed to add account :(");
                                    }
                                    // From here on, the result extras, the active user and the
                                    // account itself all use the fallback name, for example
                                    // "user@host " with one trailing space.
                                    res.putExtra(AccountManager.KEY_ACCOUNT_NAME, fallbackAccount);
                                    prefs.setActiveUser(fallbackAccount);
                                    account = new Account(fallbackAccount, appConf.getAccountType());
                                    log.d("ADDED after fallback: " + fallbackAccount);
                                }
                                // The auth token is stored under a token type equal to the account
                                // type.
                                accountManager.setAuthToken(account, authtokenType, authToken);
                                UserPrefs userPrefs = userPrefsFactory.create(account);
                                userPrefs.setIsPlus(isPlus);
                                // Marking the account syncable (1) for the content authority lets
                                // sync be requested for it.
                                ContentResolver.setIsSyncable(account, appConf.getContentAuthority(), 1);
                                UserDataSyncer userDataSyncer = userDataSyncerFactory.create(new UserAuthentication(account, authToken));
                                // The calendar query runs alongside the user-data sync below. Its
                                // result is only stored in the field, which the chooser reads
                                // later.
                                isCalendarExistOnServerSide(account).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                                            calendarExistOnServerSide = result;
                                        },
                                        e -> log.e("calendar server ask error", e));

                                // account may have been reassigned to the fallback name, so an
                                // effectively final copy is made for the lambda.
                                final Account addedAccount = account;
                                // When the server sync calls back, the welcome dialog opens. The
                                // account result is set only once the user leaves those dialogs,
                                // and the callback itself returns null.
                                userDataSyncer.performSyncFromServerJava(InboxAccountAuthenticatorActivity.this, () -> {
                                    askEnablePermissions(addedAccount, () -> {
                                        userPrefs.setCalendarPermissionAsked(true);
                                        setAccountAuthenticatorResult(res.getExtras());
                                        setResult(RESULT_OK, res);
                                    });
                                    return null;
                                });
                                log.e("Atuhenticated account: " + account);
                                // Push registration runs asynchronously. Both success and failure
                                // are only logged, so a failure does not stop the sign-in.
                                notificationRegistrantFactory.create(account).registerAsync(new NotificationRegistrant.RegistrationListener() {
                                    @Override
                                    public void onRegistration(String regid) {
                                        log.d("Succefullty registered: " + regid);
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        log.e("Error registering with google", throwable);
                                    }
                                });
                            } else {
                                // An existing account only gets the new refresh token as its
                                // password. The result is set and the activity closes at once,
                                // with no permission dialogs.
                                accountManager.setPassword(account, accountPassword);
                                setAccountAuthenticatorResult(res.getExtras());
                                setResult(RESULT_OK, res);
                                finish();
                            }
                        }, e -> {
                            // A failure in either request cancels the whole sign-in.
                            log.e("Got error, while adding account", e);
                            Intent intent = new Intent();
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }, () -> {
                        });
                    }

            // Takes the text after the first "code=" up to the first '#'. For example,
            // "…?state=s&code=abc#x" gives "abc"; any parameters after the code stay in the
            // result.
            public String extractCode(String url) {
                String[] arr = url.split("code=");
                String code = arr[1];
                arr = code.split("#");
                return arr[0];
            }
        });
        // The state is created before the URL that carries it is built, so onPageFinished can
        // match it later.
        oauthState = UUID.randomUUID().toString();
        Map<String, String> extraHeaders = new HashMap<>();
        // The client-id header goes with the first load, and addHttpHeader registers the same
        // header with the web view for its later loads.
        extraHeaders.put("X-Client-Id", AndroidUtils.getId(getApplicationContext()));
        log.d("Loading URL: %s", appConf.getFullAuthorizeEndpoint(oauthState));
        webview.loadUrl(appConf.getFullAuthorizeEndpoint(oauthState), extraHeaders);
        webview.addHttpHeader("X-Client-Id", AndroidUtils.getId(getApplicationContext()));
        askNotificationPermission();
        // The web view becomes the content only after all its clients and settings are in place.
        setContentView(webview);
    }

    /**
     * Registered when the field is initialised, before the activity starts, because the Activity
     * Result API requires that. The grant result is ignored.
     */
    public final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {});

    public final void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (AndroidUtils.isPost33()) {
            if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Shows the welcome dialog; its continue button opens the contacts/calendar chooser.
     * onSelected is the caller's completion step, and every exit path from these dialogs runs it.
     */
    public final void askEnablePermissions(final Account account, final Runnable onSelected) {
        // Stored so the permission callbacks and the contact import know which account to act on.
        currentAccount = account;
        welcomeDialog = new Dialog(this, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.account_authenticatior, null);
        welcomeDialog.setContentView(rootView);

        Button continueButton = (Button) rootView.findViewById(R.id.continue_button);

        // Back on the welcome dialog still completes the add: it runs onSelected and finishes the
        // activity instead of cancelling.
        welcomeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    onSelected.run();
                    finish();
                    return true;
                }
                return false;
            }
        });
        // The chooser opens on top, and the welcome dialog stays open until
        // closeContactAndWelcomeDialogs dismisses both.
        continueButton.setOnClickListener(v -> {
            contactsCalendarChooserDialog = new Dialog(InboxAccountAuthenticatorActivity.this, R.style.DialogTheme);
            LayoutInflater inflaterChooseDialog = LayoutInflater.from(InboxAccountAuthenticatorActivity.this);
            chooseLayout = inflaterChooseDialog.inflate(R.layout.account_auth_choose, null);
            contactsCalendarChooserDialog.setContentView(chooseLayout);
            Button acceptButton = (Button) chooseLayout.findViewById(R.id.accept_button);
            contactsCheckBox = (CheckBox) chooseLayout.findViewById(R.id.contacts_checkBox);
            calendarCheckBox = (CheckBox) chooseLayout.findViewById(R.id.calendar_checkBox);
            // The calendar row is hidden when no server calendars were found or the query has not
            // finished yet. INVISIBLE keeps its layout space.
            if (!calendarExistOnServerSide) {
                chooseLayout.findViewById(R.id.calendar_checkBox).setVisibility(View.INVISIBLE);
                chooseLayout.findViewById(R.id.calendar_image).setVisibility(View.INVISIBLE);
                chooseLayout.findViewById(R.id.calendar_textView).setVisibility(View.INVISIBLE);
            }
            // Permission group 1: contacts
            contactsCheckBox.setOnClickListener(box -> {
                // Checking the box asks for the group's permissions; unchecking it reverts that
                // sync choice for the current account.
                if (contactsCheckBox.isChecked()) {
                    permissions.ask(permissions.SYNC_ID_CONTACT, InboxAccountAuthenticatorActivity.this);
                } else {
                    permissions.revert(permissions.SYNC_ID_CONTACT, currentAccount);
                }
            });
            // Permission group 2: calendar
            calendarCheckBox.setOnClickListener(box -> {
                if (calendarCheckBox.isChecked()) {
                    permissions.ask(permissions.SYNC_ID_CALENDAR, InboxAccountAuthenticatorActivity.this);
                } else {
                    permissions.revert(permissions.SYNC_ID_CALENDAR, currentAccount);
                }
            });
            // The import dialog opens only when contacts are checked and the permission is
            // granted, and that path finishes later through closeAllDialogs. Otherwise both
            // dialogs close and the activity finishes here. onSelected runs in both cases.
            acceptButton.setOnClickListener(button -> {
                boolean readContactsPermission = permissions.checkPermissions(getApplicationContext(), permissions.SYNC_ID_CONTACT);
                if (readContactsPermission && contactsCheckBox.isChecked()) {
                    importContact();
                    onSelected.run();
                } else {
                    onSelected.run();
                    closeContactAndWelcomeDialogs();
                    finish();
                }
            });
            contactsCalendarChooserDialog.show();
        });
        welcomeDialog.show();
    }

    /**
     * Emits true when the account's CalDAV calendar list is not empty. Any exception while
     * acquiring the provider or reading the list goes to onError.
     */
    public final Observable<Boolean> isCalendarExistOnServerSide(Account account) {
        return Observable.create(subscriber -> {
            try {
                subscriber.onNext(
                        caldavFacadeFactory.create(
                                account,
                                getContentResolver().acquireContentProviderClient("pk.inbox.provider")
                        ).getCalendarList(InboxAccountAuthenticatorActivity.this).getCalendarList().size() > 0
                );
            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }

    @Override
    public void onBackPressed() {
        log.d("BACK PRESSED XXXXXXX");
        // Back on the web page cancels the sign-in with an empty result intent.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] recievedPermissions, @NonNull int[] grantResults) {
        // Any result that includes the notification permission is left alone here.
        for (String s : recievedPermissions) {
            if (s.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                return;
            }
        }
        // When resolve reports a denial, a snackbar points to the app settings, the sync choice is
        // reverted and the box is unchecked. Any request code other than the contacts one is
        // treated as the calendar request.
        if (!permissions.resolve(requestCode, currentAccount, recievedPermissions, grantResults)) {
            permissionDialog();
            if (requestCode == permissions.SYNC_ID_CONTACT) {
                permissions.revert(requestCode, currentAccount);
                contactsCheckBox.setChecked(false);
            } else {
                permissions.revert(requestCode, currentAccount);
                calendarCheckBox.setChecked(false);
            }
        }
    }

    public final void permissionDialog() {
        // The snackbar is anchored to the chooser layout and stays for 4000 ms. Its action opens
        // this app's details page in system settings.
        Snackbar.make(chooseLayout, R.string.permission_access, 4000)
                .setAction(R.string.settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Lists the other accounts that have contacts, so the user can import them into
     * currentAccount. A null entry is added ahead of them, so the adapter receives it as the first
     * row.
     */
    public final void importContact() {
        contactImportDialog = new Dialog(this, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        View rootView = inflater.inflate(R.layout.account_import_synchronize, null);
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        List<Account> contactImportList = new ArrayList<>();
        contactImportList.add(null);
        for (Account account : accounts) {
            try {
                // An account is skipped only when both name and type match the current account. An
                // account whose contact lookup throws is left out and only logged.
                if (!account.name.equals(currentAccount.name) || !account.type.equals(currentAccount.type)) {
                    if (!emptyContactsList(account)) {
                        contactImportList.add(account);
                    }
                }
            } catch (LocalStorageException e) {
                log.d("LocalStorageException exception in getting contacts from account" + account.name);
            }
        }
        importListAdapter = new ContactImportListAdapter(this, R.layout.import_contacts_layout);
        importListAdapter.addAll(contactImportList.toArray(new Account[contactImportList.size()]));
        listView = (ListView) rootView.findViewById(R.id.contact_list);
        listView.setAdapter(importListAdapter);
        listView.setPadding(0, 0, 0, 0);
        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        Button continueButton = (Button) rootView.findViewById(R.id.continue_button);
        contactImportDialog.setContentView(rootView);
        // Imports from the accounts selected in the adapter when there are any, then closes every
        // dialog and finishes the activity.
        continueButton.setOnClickListener(v -> {
            List<Account> importContactsList = importListAdapter.getImportContactsList();
            if (!importContactsList.isEmpty()) {
                importFrom(currentAccount, importContactsList.toArray(new Account[importContactsList.size()]));
                log.d("Import contact finished");
            }
            closeAllDialogs();
        });
        cancelButton.setOnClickListener(v -> {
            closeAllDialogs();
            log.d("Import contact canceled");
        });
        contactImportDialog.show();

    }

    public final void closeContactAndWelcomeDialogs() {
        contactsCalendarChooserDialog.dismiss();
        welcomeDialog.dismiss();
    }

    /**
     * Also finishes the activity. All three dialogs must already exist, so this is reached only
     * from the import dialog's buttons.
     */
    public final void closeAllDialogs() {
        closeContactAndWelcomeDialogs();
        contactImportDialog.dismiss();
        finish();
    }

    /**
     * The import itself runs in the contact service. This method only starts it with the source
     * accounts and the target account as extras.
     */
    public final void importFrom(Account importToAccount, Account[] importFromAccounts) {
        Intent intent = new Intent(this, ContactManageService.class);
        intent.setAction("action_import");
        intent.putExtra("key_import_from", importFromAccounts);
        intent.putExtra("key_import_to", importToAccount);
        startService(intent);
    }

    /**
     * With read-contacts permission, an address book over the contacts provider is built directly;
     * otherwise the factory's export book is used. In both cases the account counts as empty when
     * no contact is found for it.
     */
    public final boolean emptyContactsList(Account account) throws LocalStorageException {
        if (AndroidUtils.hasReadContactsPerm(this)) {
            ContentProviderClient provider = getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
            DefaultLocalAddressBook localAddressBook = new DefaultLocalAddressBook(
                    currentAccount,
                    provider,
                    new ExportContactResolver(currentAccount)
            );
            return localAddressBook.findByAccount(account).length == 0;
        } else {
            return localAddressBookFactory.createForExport(currentAccount).findByAccount(account).length == 0;
        }
    }

    public final boolean accountExists(Account account) {
        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType(account.type);
        for (Account a : accounts) {
            if (a.name.equals(account.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager first, because the hidden login
        // button reports through it.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        // 443 is the request code used when the Google sign-in screen was started from
        // shouldOverrideUrlLoading.
        if (requestCode == 443) {
            log.d("result: " + " + data");
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and that case
            // shows a toast with the status code.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            onAfterGoogleAuthenticated(account);
        } catch (ApiException e) {
            log.w("signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, "Signup failed, "+e.getMessage()+", code "+e.getStatusCode(), Toast.LENGTH_LONG).show();
        }
    }

    public final void onAfterGoogleAuthenticated(GoogleSignInAccount account) {
        log.d("onAfterGoogleAuthenticated: "+account);
        // Sends the server auth code to the login endpoint's Google callback:
        // E/social/google/callback?code=C&client_id=…&scope=…&authuser=1&prompt=none. Loading it
        // in the web view lets the web flow continue, as with the Facebook callback.
        String navigateTo = new StringBuilder()
                .append(appConf.getLoginEndPoint())
                .append("/social/google/callback?")
                .append("code=")
                .append(account.getServerAuthCode())
                .append("&")
                .append("client_id=YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .append("&")
                .append("scope=email+profile+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email+openid+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.profile")
                .append("&")
                .append("authuser=1")
                .append("&")
                .append("prompt=none")
                .toString();
        log.d("Loading url, after google auth");
        webview.loadUrl(navigateTo);
    }

}
