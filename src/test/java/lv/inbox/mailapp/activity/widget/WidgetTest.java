/*
 * Exercises the home-screen widget under Robolectric. Each test logs ANNA in on a StandInServer,
 * syncs INBOX/Projects, creates a widget through the shadow AppWidgetManager and runs
 * WidgetConfigurationActivity for its id. The first test builds the message rows from
 * InboxAppWidgetService's factory into the widget's ListView. It then clicks the widget's buttons
 * and a row, and checks each started intent through started(), which also asserts that every
 * intent carries ANNA as ACTIVE_USER. The second test picks another account, checks the saved
 * WidgetConf, then rebuilds the widget with an update broadcast.
 */
package lv.inbox.mailapp.activity.widget;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.test.core.app.ApplicationProvider;

import java.util.List;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.sync.MailSyncAdapterTest;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.Folder;
import lv.inbox.v2.folders.FolderListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

/**
 * The home-screen widget configured for an account and folder shows that folder's messages, and its
 * buttons open compose, the mailbox and a message.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String ANNA = "anna@mail.example";
    private static final String PROJECTS = "INBOX/Projects";
    private StandInServer server;
    /**
     * Kept as an Application because shadowOf(context) on it reads and clears the started
     * activities.
     */
    private Application context;
    private Account account;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        // The returned account supplies the account type for the extra accounts added later.
        account = LoginTest.login(context, MailAppApplication.getComponent(context).appConf(), ANNA, "anna-pass");
        // Runs the sync helper once per key, 8 then 130, on INBOX/Projects; the single widget row
        // expected later comes from these runs.
        for (int key : new int[]{8, 130}) {
            MailSyncAdapterTest.sync(context, account, key, PROJECTS, false);
        }
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void configuredWidgetListsTheFolderAndItsButtonsOpenTheApp() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // The widget id from createWidget is the key shared by the configuration activity, the
        // service and WidgetConf.
        int id = shadowOf(widgets).createWidget(InboxAppWidgetProvider.class, R.layout.widget_layout);
        WidgetConfigurationActivity configure = Robolectric.buildActivity(WidgetConfigurationActivity.class,
                new Intent(context, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        Spinner folders = configure.findViewById(R.id.spinner_folder);
        // The folder spinner fills asynchronously, so it is polled before it is searched.
        waitFor(() -> folders.getCount() > 0);
        for (int i = 0; i < folders.getCount(); i++) {
            // Items are compared with the folder name string; if none matches, the default
            // selection stays and the folder_name check below fails.
            if (PROJECTS.equals(folders.getItemAtPosition(i))) {
                folders.setSelection(i);
            }
        }
        // Lets the selection listener run before OK is pressed, so OK saves Projects.
        shadowOf(Looper.getMainLooper()).idle();
        configure.findViewById(R.id.button_ok).performClick();
        // RESULT_OK is the result that tells the launcher the widget was configured.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());

        // getViewFor gives the view built from the provider's last RemoteViews update for this id.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(ANNA, ((TextView) widget.findViewById(R.id.account_name)).getText().toString());
        assertEquals(PROJECTS, ((TextView) widget.findViewById(R.id.folder_name)).getText().toString());

        // The launcher fills the list from the widget's service.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(InboxAppWidgetService.class)
                .onGetViewFactory(new Intent(context, InboxAppWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The factory is started with onCreate, as the launcher calls it, before getCount is read.
        rows.onCreate();
        assertEquals(1, rows.getCount());
        ListView list = widget.findViewById(R.id.widget_message_list);
        // A plain BaseAdapter feeds the list from the factory, each row inflated by
        // RemoteViews.apply, so the row click below goes through the ListView's own item click.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = rows.getViewAt(position);
                // addFlags and FLAG_WIDGET_IS_COLLECTION_CHILD are looked up by name at run time.
                try {
                    // As the launcher's RemoteViewsAdapter marks each row it applies.
                    RemoteViews.class.getMethod("addFlags", int.class).invoke(row, RemoteViews.class.getField("FLAG_WIDGET_IS_COLLECTION_CHILD").get(null));
                } catch (ReflectiveOperationException e) {
                    // A failed lookup fails the test instead of leaving the row unflagged.
                    throw new AssertionError(e);
                }
                return row.apply(context, parent);
            }
        });
        // Exact 480 by 800 specs followed by layout make the ListView create its child rows;
        // before layout, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Plan draft", ((TextView) row.findViewById(R.id.textSubject)).getText().toString());

        // Clears the earlier starts, so started() returns only the activity from the next click.
        shadowOf(context).clearNextStartedActivities();
        widget.findViewById(R.id.compose_btn).performClick();
        assertEquals(ComposeActivity.class.getName(), started().getComponent().getClassName());
        // Another account is the active one: the widget's mailbox button still opens the widget's account.
        shadowOf(AccountManager.get(context)).addAccount(new Account("liga@mail.example", account.type));
        // started() still expects ANNA, so the button must name the widget's account, not the
        // active one.
        MailAppApplication.getComponent(context).prefs().setActiveUser("liga@mail.example");
        widget.findViewById(R.id.logo_btn).performClick();
        Intent mailbox = started();
        assertEquals(MainActivity.class.getName(), mailbox.getComponent().getClassName());
        // SELECTED_FOLDER_NAME is a Kotlin companion value, so Java reads it through Companion.
        assertEquals(PROJECTS, mailbox.getStringExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mailbox).setup();
        // The drawer header shows ANNA, so MainActivity took the account from the intent.
        assertEquals(ANNA, ((TextView) main.get().findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name)).getText().toString());
        shadowOf(context).clearNextStartedActivities(); // the mailbox's calendar permission request
        // The same click while the mailbox is open on the other account opens it anew for the widget's.
        MailAppApplication.getComponent(context).prefs().setActiveUser("liga@mail.example");
        // newIntent delivers the intent to the open instance; the assertion below expects
        // MainActivity to be started again.
        main.newIntent(mailbox);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // Clicks position 0 with id 0, matching getItemId in the adapter above.
        list.performItemClick(row, 0, 0);
        Intent message = started();
        assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(ANNA, message.getStringExtra(Prefs.ACTIVE_USER));
        assertEquals(PROJECTS, message.getStringExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME()));
        // The expected row id is the first one EnvelopeDataSource returns for state 2 in Projects,
        // which holds the one synced message.
        assertEquals(new EnvelopeDataSource(context, ANNA).idsForState(PROJECTS, 2)[0], message.getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1));
    }

    /** Another account chosen in the configuration: the widget gets a folder of that account. */
    @Test
    public void anotherAccountChosenTakesItsOwnFolder() throws Exception {
        String janis = "janis@mail.example";
        shadowOf(AccountManager.get(context)).addAccount(new Account(janis, account.type));
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(InboxAppWidgetProvider.class, R.layout.widget_layout);
        WidgetConfigurationActivity configure = Robolectric.buildActivity(WidgetConfigurationActivity.class,
                new Intent(context, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // replaceAll runs on its own thread and is joined, so janis's single Travel folder is
        // stored before the spinners are polled.
        Thread fill = new Thread(() -> configure.folderRepository.replaceAll(janis, List.of(new Folder(null, janis, "Travel", "INBOX/Travel", 0, 0, 0, 0, false))));
        fill.start();
        fill.join();
        Spinner accounts = configure.findViewById(R.id.spinner_account_selector);
        Spinner folders = configure.findViewById(R.id.spinner_folder);
        // Waits until ANNA's folders have loaded, so the switch below is a change of account that
        // the activity sees.
        waitFor(() -> ANNA.equals(accounts.getSelectedItem()) && folders.getCount() > 1);
        // Position 1 is taken to be janis; the WidgetConf assertions confirm it.
        accounts.setSelection(1);
        // Once janis is chosen, the list holds only his Travel folder.
        waitFor(() -> folders.getCount() == 1);
        configure.findViewById(R.id.button_ok).performClick();

        // Reads back the settings saved for this widget id.
        WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(id, context);
        assertEquals(janis, conf.getAccount());
        assertEquals("INBOX/Travel", conf.getMailbox());
        // The system's update broadcast builds the widget again from its settings.
        conf.setMailbox("INBOX");
        // The mailbox was changed only in WidgetConf, so the new folder name below can come only
        // from the stored settings.
        new InboxAppWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        assertEquals("INBOX", ((TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.folder_name)).getText().toString());
    }

    /**
     * The one-element array lets the lambda keep the intent it found, since locals that a lambda
     * captures must be effectively final.
     */
    private Intent started() throws InterruptedException {
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(context).getNextStartedActivity()) != null);
        assertEquals(ANNA, next[0].getStringExtra(Prefs.ACTIVE_USER));
        return next[0];
    }
}
