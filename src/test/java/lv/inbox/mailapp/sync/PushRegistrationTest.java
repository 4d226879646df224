/*
 * Checks that push registration leaves one registration id in three places: the device map of the
 * server from LoginTest.start, Prefs, and the account's UserPrefs flag. The test logs in, builds a
 * PushApiService from a MailSyncAdapter's serviceBuilderFactory, and hands it to
 * NotificationRegistrant. It waits until registerAsync reports an id through its listener, then
 * compares all three.
 */
package lv.inbox.mailapp.sync;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.github.dmstocking.optional.java.util.Optional;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
    private final StandInServer server;

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server from this
     * constructor, and tearDown stops it again.
     */
    public PushRegistrationTest() throws Exception {
        server = LoginTest.start();
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void registrationSendsTheTokenToTheServerAndRemembersIt() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Gives the Robolectric device a fixed ANDROID_ID before login and registration run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        AppConf appConf = MailAppApplication.getComponent(context).appConf();
        Prefs prefs = MailAppApplication.getComponent(context).prefs();
        Account account = LoginTest.login(context, appConf, "anna@mail.example", "anna-pass");
        // The service is built for the endpoint from appConf.getMapiEndpoint() and bound to the
        // logged-in account through Optional.of(account).
        PushApiService push = new MailSyncAdapter(context, true, false).serviceBuilderFactory
                .create(appConf.getMapiEndpoint(), Optional.of(account)).build(PushApiService.class);
        UserPrefs userPrefs = new UserPrefs(context, account);
        // A one-element array lets the anonymous listener hand the id back, since it can only
        // capture effectively final locals.
        String[] regid = {null};

        new NotificationRegistrant(context, prefs, userPrefs, push).registerAsync(new NotificationRegistrant.RegistrationListener() {
            @Override
            public void onRegistration(String id) {
                regid[0] = id;
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        waitFor(() -> regid[0] != null);

        // The server started empty for this test, so the first entry of devices() is read as the
        // device that just registered.
        assertEquals(regid[0], server.devices().values().iterator().next().get("regId").getAsString());
        assertEquals(regid[0], prefs.getRegId());
        assertTrue(userPrefs.isRegisteredWithGCM());
    }
}
