/*
 * Robolectric tests of the app's start, OAuth login, token refresh and account removal against a
 * local StandInServer, plus static helpers that other tests and AppRun reuse. setUp calls start()
 * before fetching appConf, so the system property already names the server when the configuration
 * is read. login builds the login screen, posts the form itself, hands the redirect to the
 * WebViewClient, and polls AccountManager until the account appears. stop cancels WorkManager work
 * and waits for its executor to go idle before the server shuts down. waitFor is the shared
 * polling loop, and it also runs the main looper, where the app posts its results.
 */
package lv.inbox.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.v2.MailAppDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * The start of the app and the login against the stand-in server. The WebView loads nothing under
 * Robolectric, so the test plays the browser: it posts the stand-in's login form and hands the
 * redirect to the activity's own WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInServer server;
    private Context context;
    private AppConf appConf;

    @Before
    public void setUp() throws IOException {
        server = start();
        context = ApplicationProvider.getApplicationContext();
        appConf = MailAppApplication.getComponent(context).appConf();
    }

    @After
    public void tearDown() throws Exception {
        stop(server);
    }

    @Test
    public void applicationBuildsTheGraphAndTheLoginScreenInjectsFromIt() {
        // The component is built once per application, so two calls return the very same object.
        assertSame(MailAppApplication.getComponent(context), MailAppApplication.getComponent(context));
        // setup() runs create, start and resume, so the injected fields are filled and the first
        // page is requested.
        InboxAccountAuthenticatorActivity activity = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class).setup().get();
        assertNotNull(activity.prefs);
        assertNotNull(activity.serviceBuilderFactory);
        // The first page is the authorize endpoint built from the activity's own oauthState, the
        // same value postLoginForm later sends back.
        assertEquals(appConf.getFullAuthorizeEndpoint(activity.oauthState), shadowOf(activity.webview).getLastLoadedUrl());
    }

    @Test
    public void loginAddsTheAccountAndALaterTokenRequestRefreshesIt() throws Exception {
        Account account = login("anna@mail.example", "anna-pass");
        AccountManager am = AccountManager.get(context);
        // peekAuthToken returns only what AccountManager has cached, so a token here means login
        // stored one.
        String firstToken = am.peekAuthToken(account, appConf.getAccountType());
        String firstRefresh = am.getPassword(account);
        assertNotNull(firstToken);
        assertNotNull(firstRefresh);
        assertEquals("anna@mail.example", new Prefs(context, appConf).getActiveUser());

        // Dropping the cached token leaves the authenticator to obtain a new one; the test then
        // expects both the token and the stored password to differ from the first ones.
        am.invalidateAuthToken(appConf.getAccountType(), firstToken);
        // Calls the authenticator directly, with no response callback and no options.
        Bundle result = new InboxAccountAuthenticator(context).getAuthToken(null, account, appConf.getAccountType(), null);
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotNull(token);
        assertNotEquals(firstToken, token);
        assertNotEquals(firstRefresh, am.getPassword(account));
    }

    @Test
    public void aWindowOpenedByScriptOpensNothing() {
        InboxAccountAuthenticatorActivity activity = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class).setup().get();
        // Returning false tells the WebView that no window was created, so a script's window.open
        // has no effect.
        assertFalse(shadowOf(activity.webview).getWebChromeClient().onCreateWindow(activity.webview, false, false, null));
    }

    @Test
    public void theCurrentAccountIsTheStoredUsersOrTheOnlyOne() throws Exception {
        Account account = login("anna@mail.example", "anna-pass");
        Prefs prefs = new Prefs(context, appConf);
        // toBlocking().first() blocks until the observable emits its first account.
        assertEquals(account, prefs.currentAccount().toBlocking().first());
        prefs.setActiveUser(null);
        // With no stored user, currentAccount must fall back to the only account of this type; the
        // timeout makes an observable that never emits fail instead of hang.
        assertEquals(account, prefs.currentAccount().timeout(5, TimeUnit.SECONDS).toBlocking().first());
    }

    @Test
    public void theLoginScreenIsTrackedAgainAfterAStop() throws Exception {
        ActivityController<InboxAccountAuthenticatorActivity> screen = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class).setup();
        // Reads the tracker's private queue and dispatch thread by field name, so a renamed field
        // in the tracker breaks this test.
        Queue<?> queue = ReflectionHelpers.getField(screen.get().tracker, "trackerQueue");
        Thread dispatch = ReflectionHelpers.getField(screen.get().tracker, "trackerThread");
        screen.pause().stop();
        // join returns after 5 s even if the thread still runs, so this only bounds the wait; it
        // does not assert that the thread ended.
        dispatch.join(5000);
        screen.start();
        // After start the screen is tracked again; the test fails after waitFor's 15 s if those
        // queued events are never taken off.
        waitFor(queue::isEmpty);
    }

    @Test
    public void aWrongPasswordLeavesNoAccount() throws Exception {
        InboxAccountAuthenticatorActivity activity = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class).setup().get();
        HttpURLConnection form = postLoginForm(appConf, activity.oauthState, "anna@mail.example", "wrong");
        // 200 with no Location means the server answered with the form again and issued no
        // redirect.
        assertEquals(200, form.getResponseCode());
        assertNull(form.getHeaderField("Location"));
        // The browser stays on the login page, which carries no code.
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, appConf.getOauthAuthorizeEndPoint());
        // Runs whatever the WebViewClient posted to the main looper before the accounts are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AccountManager.get(context).getAccountsByType(appConf.getAccountType()).length);
    }

    @Test
    public void removingTheAccountClearsItsStoredData() throws Exception {
        Account account = login("anna@mail.example", "anna-pass");
        Prefs prefs = new Prefs(context, appConf);
        // Seeds a token and a per-account UserPrefs value, so the test can see both removed.
        prefs.setAccessTokenForAccount(account.name, "token");
        new UserPrefs(context, account).setIsPlus(true);

        // What the system does before it removes an account of this type.
        new InboxAccountAuthenticator(context).getAccountRemovalAllowed(null, account);
        // removeAccountExplicitly bypasses the authenticator, which is why the removal check was
        // called by hand just before.
        AccountManager.get(context).removeAccountExplicitly(account);

        // The clean-up is awaited by polling because the test cannot tell when it finishes.
        waitFor(() -> prefs.getActiveUser() == null);
        assertNull(prefs.getAccessTokenForAccount(account.name));
        // The per-account UserPrefs file is named after the class and the account name, and it
        // must end up empty.
        assertTrue(context.getSharedPreferences(UserPrefs.class.getName() + "." + account.name, Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private Account login(String user, String password) throws Exception {
        return login(context, appConf, user, password);
    }

    /**
     * The application context the singletons were last reset for; a different context means
     * Robolectric built a new application for this test.
     */
    private static Context lastApp;

    /**
     * Signs in through the login screen as a user would; AppRun uses it too.
     */
    public static Account login(Context context, AppConf appConf, String user, String password) throws Exception {
        // Each test is a new process on Android, but one JVM runs them all here: the singletons
        // that an earlier test's application built (WorkManager, the startup initializer, Room,
        // AppConf) go, or the sync would run in that application, with its tokens.
        if (lastApp != context.getApplicationContext()) {
            lastApp = context.getApplicationContext();
            // Each singleton is cleared through its private static field name, so renaming one of
            // those fields in its class silently stops the reset.
            ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
            ReflectionHelpers.setStaticField(MailAppDatabase.class, "INSTANCE", null);
            ReflectionHelpers.setStaticField(AppConf.class, "instance", null);
        }
        // Android runs the app in a process named after its package (the manifest names no other);
        // WorkManager runs work only there.
        context.getApplicationInfo().processName = context.getPackageName();
        // Robolectric keeps its own process name apart from the ApplicationInfo, so both are set.
        ShadowApplication.setProcessName(context.getPackageName());
        // Android creates the manifest's providers (androidx.startup: WorkManager) before the app
        // starts; Robolectric only on first use.
        context.getContentResolver().acquireContentProviderClient(context.getPackageName() + ".androidx-startup").close();
        InboxAccountAuthenticatorActivity activity = Robolectric.buildActivity(InboxAccountAuthenticatorActivity.class).setup().get();
        HttpURLConnection form = postLoginForm(appConf, activity.oauthState, user, password);
        // 302 means the credentials were accepted; its Location is the page a real browser would
        // load next.
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");
        // Hands the redirect to the activity as if that page had loaded; the account is added
        // later, which is why the wait follows.
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, redirect);
        AccountManager am = AccountManager.get(context);
        // Account equality compares name and type, so this new object matches the one the app
        // adds.
        Account account = new Account(user, appConf.getAccountType());
        waitFor(() -> Arrays.asList(am.getAccountsByType(appConf.getAccountType())).contains(account));
        return account;
    }

    private static HttpURLConnection postLoginForm(AppConf appConf, String state, String user, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(appConf.getOauthAuthorizeEndPoint()).openConnection();
        // Redirects are not followed, so the 302 and its Location stay visible to the caller.
        c.setInstanceFollowRedirects(false);
        // With output enabled, HttpURLConnection sends a POST instead of a GET.
        c.setDoOutput(true);
        // Each field is URL-encoded as UTF-8, so characters such as @ or & in a user or password
        // cannot break the form.
        String body = "state=" + URLEncoder.encode(state, "UTF-8") + "&username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // Nothing is read here; the request completes when the caller asks for the response code.
        return c;
    }

    /** Starts the stand-in server and points the app at it. */
    public static StandInServer start() throws IOException {
        // Port 0 asks for any free port, and url() reports the address the server actually got.
        StandInServer server = StandInServer.start(0);
        System.setProperty(AppConf.SERVER_PROPERTY, server.url());
        return server;
    }

    /**
     * Ends a test as Android ends the app's process: the syncs it requested stop before the server
     * does (a late one would write into the next test's database), then the app no longer points at it.
     */
    public static void stop(StandInServer server) throws Exception {
        WorkManagerImpl work = WorkManagerImpl.getInstance();
        // WorkManager may never have been built in this test, in which case there is nothing to
        // cancel.
        if (work != null) {
            // Waits until the cancel itself has completed, not just been requested.
            work.cancelAllWork().getResult().get();
            ThreadPoolExecutor runner = (ThreadPoolExecutor) work.getConfiguration().getExecutor();
            // Cancelling does not stop a task that is already running, so the test waits for the
            // executor to have no active thread.
            waitFor(() -> runner.getActiveCount() == 0);
        }
        // The property is cleared first, so a configuration read from here on no longer names the
        // stopping server.
        System.clearProperty(AppConf.SERVER_PROPERTY);
        server.stop();
    }

    /**
     * The app works on Rx io threads and comes back on the main looper, which Robolectric runs
     * only when told to.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s, and fails with "timed out" once that passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Each round idles the main looper; without this, a condition that only becomes true
            // on the main thread would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
