/*
 * Drives SendFeedbackActivity under Robolectric against a StandInServer that LoginTest starts
 * before each test and stops after, with ANNA logged in through the app's AppConf. The first test
 * runs one send end to end. A send with no text is stopped by a toast. Then a file delivered as an
 * activity result, plus typed text, is sent, and the result is read back from ANNA's sent folder
 * on the server and from TimedFeedbackRequester's preferences. The second test rebuilds the
 * activity and reads its send menu item by reflection to see that restored text re-enables it.
 */
package lv.inbox.mailapp.activity.settings;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.TimedFeedbackRequester;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * Feedback goes as a mail through the mailer to the feedback address; an empty one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFeedbackTest {
    /**
     * ANNA is both the logged-in account and the ACTIVE_USER extra, so the sent mail is looked up
     * under the same name.
     */
    private static final String ANNA = "anna@mail.example";
    private StandInServer server;
    private Context context;
    /**
     * Kept because the subject and recipient assertions compare against its feedback values.
     */
    private AppConf appConf;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        appConf = MailAppApplication.getComponent(context).appConf();
        // Login must finish before the activity is built, since the feedback goes out as this
        // account.
        LoginTest.login(context, appConf, ANNA, "anna-pass");
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void feedbackIsMailedWithItsAttachment() throws Exception {
        SendFeedbackActivity activity = Robolectric.buildActivity(SendFeedbackActivity.class,
                new Intent(context, SendFeedbackActivity.class).putExtra(Prefs.ACTIVE_USER, ANNA)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.feedback_send);
        // With no text yet, Send only shows this toast and the activity stays open, so the same
        // instance is reused below.
        assertEquals(context.getString(R.string.message_body_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        File steps = new File(context.getFilesDir(), "steps.txt");
        Files.write(steps.toPath(), "1. Open the app\n".getBytes("UTF-8"));
        // Delivers the file as an activity result with request code 2; the hasAttachments
        // assertion below shows it was taken as an attachment.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(steps)));
        ((EditText) activity.findViewById(R.id.feedback_compose)).setText("Works well");
        shadowOf(activity).clickMenuItem(R.id.feedback_send);
        // Polls until the activity is finishing, which it reaches once the send is done, so the
        // server is read only after the mail went out.
        waitFor(activity::isFinishing);

        // Exactly one mail in INBOX/sent shows that the empty attempt sent nothing.
        List<JsonObject> sent = server.mails(ANNA, "INBOX/sent");
        assertEquals(1, sent.size());
        // Only the prefix is fixed: the feedback subject, then ", AndroidBuild: PostICS, ";
        // whatever follows may vary.
        assertTrue(sent.get(0).get("subject").getAsString().startsWith(appConf.getFeedbackSubject() + ", AndroidBuild: PostICS, "));
        assertEquals(appConf.getFeedbackEmail(), sent.get(0).getAsJsonArray("to").get(0).getAsJsonObject().get("address").getAsString());
        assertTrue(sent.get(0).get("hasAttachments").getAsBoolean());
        // A successful send also records KEY_FEEDBACK_SENT in TimedFeedbackRequester's
        // preferences.
        assertTrue(context.getSharedPreferences(TimedFeedbackRequester.PREFS, Context.MODE_PRIVATE)
                .contains(TimedFeedbackRequester.KEY_FEEDBACK_SENT));
    }

    /** Opened without an account (the body says N/A), Send is enabled for text kept through a rotation. */
    @Test
    public void sendIsEnabledForTextKeptThroughARotation() {
        ActivityController<SendFeedbackActivity> controller = Robolectric.buildActivity(SendFeedbackActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.feedback_compose)).setText("Works well");
        // recreate replaces the activity, so controller.get() below returns the new instance,
        // whose text can come only from saved state.
        controller.recreate();
        // Runs the work posted to the main looper during recreation before the menu item is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The field is looked up by its name at run time, so renaming sendMenuItem breaks this
        // only when it runs.
        assertTrue(ReflectionHelpers.<MenuItem>getField(controller.get(), "sendMenuItem").isEnabled());
    }
}
