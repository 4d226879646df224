/*
 * End-to-end Robolectric tests of compose and the outbox against a local StandInServer. setUp
 * starts the server and logs in two accounts; the one logged in last becomes the active sender.
 * Each test drives ComposeActivity or OutboxActivity, then reads folders back from the server
 * through the app's own MailApiService. Sent mail passes through OutboxDataSource, so tests wait
 * for the outbox to empty before they check Sent or the recipient's INBOX. The shadow of
 * WebSettingsCompat lets the compose editors set up darkening on this host. The helpers open
 * activities, find the compose fragment, read tokens and subjects, and pick the newest mail by
 * uid.
 */
package lv.inbox.mailapp.activity.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.webkit.WebSettingsCompat;

import com.github.dmstocking.optional.java.util.Optional;

import java.time.Duration;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.mail.inbox.InternetAddress;

import jp.wasabeef.richeditor.RichEditor;
import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.contact.ContactsPickerActivity;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * Compose, the contact picker's result and the outbox, against the stand-in server: a mail goes
 * through the outbox queue and the flush to the stand-in's Sent and its recipient's INBOX.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComposeJobsTest.ShadowWebSettingsCompat.class)
public class ComposeJobsTest {
    /**
     * The host has API 35's framework darkening but no WebView APK, which the compat call asks for
     * although WebViewFeature reports the feature through the framework: the call goes to the framework.
     */
    @Implements(WebSettingsCompat.class)
    public static class ShadowWebSettingsCompat {
        @Implementation
        protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
            settings.setAlgorithmicDarkeningAllowed(allow);
        }
    }

    static final String ANNA = "anna@mail.example";
    static final String JANIS = "janis@mail.example";

    StandInServer server;
    Context context;
    AppConf appConf;
    Account janis;
    Account anna;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        appConf = MailAppApplication.getComponent(context).appConf();
        // Order matters: login makes its account the active user, so the sender logs in after the
        // recipient.
        janis = LoginTest.login(context, appConf, JANIS, "janis-pass");
        anna = LoginTest.login(context, appConf, ANNA, "anna-pass");
    }

    @After
    public void tearDown() throws Exception {
        // Stops queued work before the server goes, so a late sync cannot write into the next
        // test's database.
        LoginTest.stop(server);
    }

    @Test
    public void sendingWithNoRecipientIsRefused() throws Exception {
        ComposeActivity activity = open(new Intent());
        ((EditText) activity.findViewById(R.id.compose_input_subject)).setText("Nobody");
        // With no recipient the send is refused at once: a toast appears, the screen stays open,
        // and nothing reaches the outbox.
        activity.findViewById(R.id.sendCompose).performClick();
        assertEquals(context.getString(R.string.address_is_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        assertEquals(0, new OutboxDataSource(context).size(anna));
    }

    @Test
    public void replyReplyAllAndForwardFillRecipientsSubjectAndQuote() throws Exception {
        // A compose screen is opened only to borrow its fragment's client for reading the sender's
        // INBOX.
        ComposeFragment any = fragment(open(new Intent()));
        // newest picks the INBOX mail with the highest uid; the reply, reply-all and forward below
        // are all built from it.
        Message original = newest(folder(any, anna, "INBOX"));
        String sender = original.getFroms()[0].getAddress();

        ComposeActivity reply = open(compose(ComposeFragment.ACTION_REPLY, original));
        // Reply prefixes the subject with "RE: " and puts the original sender in To.
        assertEquals("RE: " + original.getSubject(), subject(reply));
        assertTrue(addresses(reply, R.id.compose_input_to).contains(sender));
        RichEditor quote = reply.findViewById(R.id.message_content_reply_view);
        // The quoted body is filled in asynchronously, so the editor's HTML is polled until it
        // contains the original text.
        LoginTest.waitFor(() -> quote.getHtml() != null && quote.getHtml().contains(original.getMessageText()));

        ComposeActivity replyAll = open(compose(ComposeFragment.ACTION_REPLY_ALL, original));
        List<String> all = addresses(replyAll, R.id.compose_input_to);
        assertTrue(all.contains(sender));
        // Reply-all must leave out the replying account's own address.
        assertTrue(!all.contains(ANNA));

        ComposeActivity forward = open(compose(ComposeFragment.ACTION_FORWARD, original));
        assertEquals("FWD: " + original.getSubject(), subject(forward));
        // Forward starts with an empty To and quotes the body as a reply does.
        assertTrue(addresses(forward, R.id.compose_input_to).isEmpty());
        RichEditor forwarded = forward.findViewById(R.id.message_content_reply_view);
        LoginTest.waitFor(() -> forwarded.getHtml() != null && forwarded.getHtml().contains(original.getMessageText()));
    }

    @Test
    public void recipientsPickedInThePickerBecomeTokens() throws Exception {
        ComposeActivity activity = open(new Intent());
        // The picker lists the address book once its offer to sync contacts is dismissed with Back.
        Robolectric.setupContentProvider(ContactAutocompleteTest.AddressBook.class, ContactsContract.AUTHORITY);
        Dialog before = ShadowDialog.getLatestDialog();
        ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class).setup().get();
        // Remembering the dialog shown before lets the wait end only once the picker has opened a
        // new one.
        LoginTest.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        ShadowDialog.getLatestDialog().cancel();
        LoginTest.waitFor(() -> picker.findViewById(android.R.id.list) != null && ((ListView) picker.findViewById(android.R.id.list)).getCount() == 2);
        ListView list = picker.findViewById(android.R.id.list);
        // Clicking the first row's view selects that contact; the OK menu item then sets the
        // picker's result.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(picker).clickMenuItem(R.id.contact_picker_ok);
        // The picker was built on its own rather than started from compose, so its result is
        // handed to the fragment directly; the chosen contact must end up in Cc.
        fragment(activity).onActivityResult(11, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(List.of(JANIS), addresses(activity, R.id.compose_input_cc));
    }

    @Test
    public void newMailWithAttachmentToTwoRecipientsGoesThroughTheOutboxToSentAndTheInbox() throws Exception {
        ComposeActivity activity = open(new Intent());
        ComposeFragment fragment = fragment(activity);
        // The size of Sent before sending, so the check afterwards counts only the new mail.
        int sentBefore = folder(fragment, anna, "INBOX/sent").size();
        ContactsCompletionView to = activity.findViewById(R.id.compose_input_to);
        // Two To tokens, one with a display name and one bare address; the sent copy must carry
        // both.
        to.addObject(new Contact(null, "Janis", JANIS, null));
        to.addObject(new Contact(null, null, "someone@else.example", null));
        ((EditText) activity.findViewById(R.id.compose_input_subject)).setText("Report");
        ((RichEditor) activity.findViewById(R.id.compose_input_message)).setHtml("See the file");
        // the default identity signs "-- Anna"; the work identity has no signature
        RichEditor signature = activity.findViewById(R.id.signature_top);
        LoginTest.waitFor(() -> {
            // Each poll advances the main clock by 300 ms, so the delayed identity setup runs
            // before the signature is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the identity spinner is set up after 200 ms
            return signature.getHtml() != null && signature.getHtml().contains("-- Anna");
        });
        ((Spinner) activity.findViewById(R.id.alias_selector)).setSelection(1);
        // Selecting the second identity must remove the default signature from the signature
        // editor.
        LoginTest.waitFor(() -> !signature.getHtml().contains("-- Anna"));
        File file = new File(context.getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("figures".getBytes("UTF-8"));
        }
        // Delivers the file's Uri as a chooser's result would.
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The attachment is added asynchronously; the single group must hold one child before Send
        // is clicked.
        LoginTest.waitFor(() -> ((android.widget.ExpandableListView) activity.findViewById(R.id.compose_attachments_list)).getExpandableListAdapter().getChildrenCount(0) == 1);

        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sendCompose).performClick();
        // Send queues the mail and closes the screen; the outbox becomes empty only after the mail
        // has been sent.
        LoginTest.waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.message_has_been_added_to_outbox), ShadowToast.getTextOfLatestToast());
        LoginTest.waitFor(() -> new OutboxDataSource(context).size(anna) == 0);

        List<Message> sent = folder(fragment, anna, "INBOX/sent");
        assertEquals(sentBefore + 1, sent.size());
        Message mail = newest(sent);
        assertEquals("Report", mail.getSubject());
        // The sent copy must have both To addresses, one attachment, no default signature, and
        // must also arrive in the recipient's INBOX, read as that account.
        assertEquals(2, mail.getTo().length);
        assertEquals(1, mail.getAttachments().length);
        assertTrue(!mail.getMessageText().contains("-- Anna"));
        assertTrue(subjects(folder(fragment, janis, "INBOX")).contains("Report"));
    }

    @Test
    public void aDraftIsSavedAndContinued() throws Exception {
        ComposeActivity activity = open(new Intent());
        ComposeFragment fragment = fragment(activity);
        ((ContactsCompletionView) activity.findViewById(R.id.compose_input_to)).addObject(new Contact(null, null, JANIS, null));
        ((EditText) activity.findViewById(R.id.compose_input_subject)).setText("Half done");
        shadowOf(Looper.getMainLooper()).idle();
        // Back on a filled form asks whether to keep it; the positive button saves it as a draft.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.message_has_been_saved_to_draft), ShadowToast.getTextOfLatestToast());
        // Polls the server's draft folder until the saved subject shows up.
        LoginTest.waitFor(() -> subjects(folder(fragment, anna, "INBOX/draft")).contains("Half done"));

        Intent continueDraft = new Intent();
        continueDraft.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_CONTINUE_FROM_DRAFT);
        // The draft goes in as ENVELOPE, and the newest draft by uid is the one just saved.
        continueDraft.putExtra(ComposeFragment.ENVELOPE, newest(folder(fragment, anna, "INBOX/draft")));
        ComposeActivity draft = open(continueDraft);
        // The draft's fields load asynchronously, so the subject is polled before the To tokens
        // are read.
        LoginTest.waitFor(() -> "Half done".equals(subject(draft)));
        assertEquals(List.of(JANIS), addresses(draft, R.id.compose_input_to));
    }

    @Test
    public void theOutboxListsEditsResendsOnceAndDeletes() throws Exception {
        // Both items are due an hour from now, so they stay queued while the list is counted.
        Date later = new Date(System.currentTimeMillis() + 3600_000);
        long first = queue("Queued one", later);
        queue("Queued two", later);
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class,
                new Intent(context, OutboxActivity.class).putExtra(Prefs.ACTIVE_USER, ANNA)).setup().get();
        RecyclerView list = outbox.findViewById(R.id.message_list);
        LoginTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Deleting one through the outbox's own call.
        MessageQueueFragment.deleteMessage(new long[]{first}, anna, context, fragment(open(new Intent())).folderSync);
        // deleteMessage needs a folderSync, which is borrowed from a freshly opened compose
        // fragment; the list must then drop to one row.
        LoginTest.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Tapping the other opens it in compose; sent again, it replaces its row and goes out once.
        list.measure(0, 0);
        // Measures and lays out the list by hand, so the first row gets a view holder that can be
        // clicked.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_list_item).performClick();
        Intent[] edit = new Intent[1];
        // The one-slot array lets the lambda keep the started intent; each started activity that
        // is not ComposeActivity is taken off and skipped.
        LoginTest.waitFor(() -> (edit[0] = shadowOf(outbox).getNextStartedActivity()) != null
                && new ComponentName(context, ComposeActivity.class).equals(edit[0].getComponent()));
        ComposeActivity compose = open(edit[0]);
        ComposeFragment fragment = fragment(compose);
        int sentBefore = folder(fragment, anna, "INBOX/sent").size();
        // Opening the queued item restores its To from the stored outbox data.
        assertEquals(List.of(JANIS), addresses(compose, R.id.compose_input_to));
        ((EditText) compose.findViewById(R.id.compose_input_subject)).setText("Queued two, edited");
        compose.findViewById(R.id.sendCompose).performClick();
        // The edited mail replaces its queued row, so the outbox empties and Sent grows by one,
        // not two, carrying the edited subject.
        LoginTest.waitFor(() -> new OutboxDataSource(context).size(anna) == 0);
        List<Message> sent = folder(fragment, anna, "INBOX/sent");
        assertEquals(sentBefore + 1, sent.size());
        assertEquals("Queued two, edited", newest(sent).getSubject());
    }

    /**
     * Writes an outbox row directly, bypassing compose, and returns its id, assuming the last row
     * of the account's cursor is the one just added.
     */
    long queue(String subject, Date sendOn) throws Exception {
        InternetAddress[] to = {new InternetAddress(JANIS, "Janis")};
        MessageQueueingTask.MessageData data = new MessageQueueingTask.MessageData("Anna", to, new InternetAddress[0],
                new InternetAddress[0], subject, "text", new ComposeAttachment[0], null, 0, 1, null);
        OutboxDataSource outbox = new OutboxDataSource(context);
        outbox.add(new OutboxItem(-1, ComposeFragment.ACTION_NEW_MESSAGE, ANNA, data, subject, to, new Date(), 0,
                OutboxItem.STATUS_QUEUED, null, sendOn, null, 0, 1, false, null));
        try (Cursor c = outbox.getCursorBy(anna)) {
            c.moveToLast();
            // Column 0 of the account's cursor is read as the row id.
            return c.getLong(0);
        }
    }

    Intent compose(int action, Message message) {
        Intent intent = new Intent();
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, action);
        intent.putExtra(ComposeFragment.MESSAGE, message);
        return intent;
    }

    ComposeActivity open(Intent intent) throws Exception {
        // setClass lets callers pass an intent that carries only extras.
        intent.setClass(context, ComposeActivity.class);
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        // The fragment and its view appear only after setup, so the method polls for both before
        // returning.
        LoginTest.waitFor(() -> fragment(activity) != null && fragment(activity).getView() != null);
        return activity;
    }

    static ComposeFragment fragment(ComposeActivity activity) {
        // Returns null until the fragment is attached, which open() waits for.
        return (ComposeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.compose_fragment);
    }

    static String subject(ComposeActivity activity) {
        return ((EditText) activity.findViewById(R.id.compose_input_subject)).getText().toString();
    }

    /** The token view adds its tokens through the main looper. */
    static List<String> addresses(ComposeActivity activity, int field) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> addresses = new LinkedList<>();
        for (Contact contact : ((ContactsCompletionView) activity.findViewById(field)).getObjects()) {
            addresses.add(contact.getEmail());
        }
        return addresses;
    }

    /** The folder's mails as the server holds them, read through the app's own client. */
    List<Message> folder(ComposeFragment fragment, Account account, String folder) {
        // Builds a client for the given account, so a folder can be read as either user.
        MailApiService api = fragment.serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .build(MailApiService.class);
        List<Message> mails = new LinkedList<>();
        // Lists the folder's uids and fetches each message in full; an empty folder gives an empty
        // list.
        for (long uid : api.uidsByFolder(account.name, folder).toBlocking().first().getMsguids()) {
            mails.add(api.message(account.name, folder, uid, "html", true, false, 128000L).toBlocking().first());
        }
        return mails;
    }

    static Message newest(List<Message> mails) {
        // get(0) throws on an empty list, so callers pass folders that already hold mail.
        Message newest = mails.get(0);
        for (Message m : mails) {
            // A higher msguid counts as newer; on equal uids the earlier mail in the list is kept.
            if (m.getMsguid() > newest.getMsguid()) {
                newest = m;
            }
        }
        return newest;
    }

    static List<String> subjects(List<Message> mails) {
        List<String> subjects = new LinkedList<>();
        for (Message m : mails) {
            subjects.add(m.getSubject());
        }
        return subjects;
    }
}
