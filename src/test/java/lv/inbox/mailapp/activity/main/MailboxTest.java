package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.util.AppConf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The mailbox screen with the seed user signed in: the list fills from the sync the screen itself
 * requests (WorkManager runs MailSyncWorker on its own threads).
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest {
    private StandInServer server;
    private Account account;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        System.setProperty(AppConf.SERVER_PROPERTY, server.url());
        Context context = ApplicationProvider.getApplicationContext();
        account = LoginTest.login(context, MailAppApplication.getComponent(context).appConf(), "anna@mail.example", "anna-pass");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty(AppConf.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void opensOnInboxAndListsItsMessages() throws Exception {
        LoginTest.waitFor(() -> subjects().equals(new TreeSet<>(Arrays.asList("Lunch on Friday?", "Minutes"))));
    }

    @Test
    public void choosingAFolderListsThatFolder() throws Exception {
        LoginTest.waitFor(() -> subjects().size() == 2);
        activity.onFolderSelected("INBOX/Projects", account, false);
        LoginTest.waitFor(() -> subjects().equals(new TreeSet<>(List.of("Plan draft"))));
    }

    private TreeSet<String> subjects() {
        TreeSet<String> subjects = new TreeSet<>();
        collect(activity.findViewById(R.id.message_list_frame), subjects);
        return subjects;
    }

    private static void collect(View view, TreeSet<String> subjects) {
        if (view.getId() == R.id.textSubject && view.getVisibility() == View.VISIBLE) {
            subjects.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), subjects);
            }
        }
    }
}
