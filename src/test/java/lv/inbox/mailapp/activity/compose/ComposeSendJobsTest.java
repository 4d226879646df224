package lv.inbox.mailapp.activity.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebSettings;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.webkit.WebSettingsCompat;

import com.github.dmstocking.optional.java.util.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.mail.inbox.InternetAddress;

import jp.wasabeef.richeditor.RichEditor;
import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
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
 * The send path of compose (new mail, draft, outbox edit) on ComposeJobsTest's set-up; kept out of
 * the build until the queued mail's task reports back.
 */
public class ComposeSendJobsTest extends ComposeJobsTest {
    @Test
    public void newMailWithAttachmentToTwoRecipientsGoesThroughTheOutboxToSentAndTheInbox() throws Exception {
        ComposeActivity activity = open(new Intent());
        ComposeFragment fragment = fragment(activity);
        int sentBefore = folder(fragment, anna, "INBOX/sent").size();
        ContactsCompletionView to = activity.findViewById(R.id.compose_input_to);
        to.addObject(new Contact(null, "Janis", JANIS, null));
        to.addObject(new Contact(null, null, "someone@else.example", null));
        ((EditText) activity.findViewById(R.id.compose_input_subject)).setText("Report");
        ((RichEditor) activity.findViewById(R.id.compose_input_message)).setHtml("See the file");
        File file = new File(context.getCacheDir(), "report.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("figures".getBytes("UTF-8"));
        }
        fragment.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        LoginTest.waitFor(() -> ((android.widget.ExpandableListView) activity.findViewById(R.id.compose_attachments_list)).getExpandableListAdapter().getChildrenCount(0) == 1);

        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sendCompose).performClick();
        LoginTest.waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.message_has_been_added_to_outbox), ShadowToast.getTextOfLatestToast());
        LoginTest.waitFor(() -> new OutboxDataSource(context).size(anna) == 0);

        List<Message> sent = folder(fragment, anna, "INBOX/sent");
        assertEquals(sentBefore + 1, sent.size());
        Message mail = newest(sent);
        assertEquals("Report", mail.getSubject());
        assertEquals(2, mail.getTo().length);
        assertEquals(1, mail.getAttachments().length);
        assertTrue(subjects(folder(fragment, janis, "INBOX")).contains("Report"));
    }

    @Test
    public void aDraftIsSavedAndContinued() throws Exception {
        ComposeActivity activity = open(new Intent());
        ComposeFragment fragment = fragment(activity);
        ((ContactsCompletionView) activity.findViewById(R.id.compose_input_to)).addObject(new Contact(null, null, JANIS, null));
        ((EditText) activity.findViewById(R.id.compose_input_subject)).setText("Half done");
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.waitFor(activity::isFinishing);
        assertEquals(context.getString(R.string.message_has_been_saved_to_draft), ShadowToast.getTextOfLatestToast());
        LoginTest.waitFor(() -> subjects(folder(fragment, anna, "INBOX/draft")).contains("Half done"));

        Intent continueDraft = new Intent();
        continueDraft.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_CONTINUE_FROM_DRAFT);
        continueDraft.putExtra(ComposeFragment.ENVELOPE, newest(folder(fragment, anna, "INBOX/draft")));
        ComposeActivity draft = open(continueDraft);
        LoginTest.waitFor(() -> "Half done".equals(subject(draft)));
        assertEquals(List.of(JANIS), addresses(draft, R.id.compose_input_to));
    }

    @Test
    public void theOutboxListsEditsResendsOnceAndDeletes() throws Exception {
        Date later = new Date(System.currentTimeMillis() + 3600_000);
        long first = queue("Queued one", later);
        queue("Queued two", later);
        OutboxActivity outbox = Robolectric.buildActivity(OutboxActivity.class,
                new Intent(context, OutboxActivity.class).putExtra(Prefs.ACTIVE_USER, ANNA)).setup().get();
        RecyclerView list = outbox.findViewById(R.id.message_list);
        LoginTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Deleting one through the outbox's own call.
        MessageQueueFragment.deleteMessage(new long[]{first}, anna, context, fragment(open(new Intent())).folderSync);
        LoginTest.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Tapping the other opens it in compose; sent again, it replaces its row and goes out once.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_list_item).performClick();
        Intent[] edit = new Intent[1];
        LoginTest.waitFor(() -> (edit[0] = shadowOf(outbox).getNextStartedActivity()) != null
                && new ComponentName(context, ComposeActivity.class).equals(edit[0].getComponent()));
        ComposeActivity compose = open(edit[0]);
        ComposeFragment fragment = fragment(compose);
        int sentBefore = folder(fragment, anna, "INBOX/sent").size();
        assertEquals(List.of(JANIS), addresses(compose, R.id.compose_input_to));
        ((EditText) compose.findViewById(R.id.compose_input_subject)).setText("Queued two, edited");
        compose.findViewById(R.id.sendCompose).performClick();
        LoginTest.waitFor(() -> new OutboxDataSource(context).size(anna) == 0);
        List<Message> sent = folder(fragment, anna, "INBOX/sent");
        assertEquals(sentBefore + 1, sent.size());
        assertEquals("Queued two, edited", newest(sent).getSubject());
    }
}
