/*
 * Runs EnvelopeDataSource, its RX wrappers, OpLogDataSource and the outbox URI against the app's
 * InboxContentProvider database under Robolectric, all for account ME. Most tests first call
 * syncInbox, which stores uids 1, 2 and 3 as placeholders and then fills them with envelopes from
 * envelope(), with uid 1 seen. The tests then read those rows back through cursors, check that a
 * failed bulk write does not block other writers, apply a local mark, move and delete with
 * matching op-log entries, and insert and delete an outbox row through the ContentResolver.
 */
package lv.inbox.mailapp.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogHelper;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxTable;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.FolderState;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.model.Promotion;
import lv.inbox.mailapp.util.AppConf;
import rx.Observable;

/**
 * The local mail store as the sync and the screens use it: envelopes, op-log and outbox through
 * InboxContentProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeStoreTest {

    private static final String ME = "me@mail.example";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Passed to cursorToEnvelope and OpLogDataSource, and used for the account type and the outbox
     * URI.
     */
    private final AppConf appConf = new AppConf(ctx);
    private final EnvelopeDataSource ds = new EnvelopeDataSource(ctx, ME);

    /**
     * uid fills both id arguments and the minute of the last date, so uid 3 gives "10:03:00"; only
     * uids 1 to 9 give a valid time, and a higher uid reads as a later message.
     */
    private static Envelope envelope(long uid, String subject, String... flags) {
        return new Envelope(uid, uid, new EmailAddress[]{new EmailAddress("Anna Bērziņa, Ltd", "anna@mail.example")},
                new EmailAddress[]{new EmailAddress(null, ME)}, null, null, null, subject,
                "Mon, 2 Mar 2026", "Mon, 2 Mar 2026 10:00:00 +0000", "Mon, 2 Mar 2026",
                "Mon, 2 Mar 2026 10:0" + uid + ":00 +0000", 100, flags, "INBOX", false, null, false, new Promotion("0", "0"));
    }

    /**
     * The sync stores the server's uid list as placeholders, then fills them with envelopes.
     */
    private void syncInbox() {
        ds.saveMsgUIDSet("INBOX", new MsgUIDSet(new long[]{1, 2, 3}, new FolderState(7, 1)));
        // Before the fill, all three uids count as empty; the limit of 10 is above that.
        assertEquals(3, ds.getEmptyMsgUids("INBOX", 10).length);
        ds.saveEnvelopes(new Envelope[]{envelope(1, "First", "SEEN"), envelope(2, "Second"), envelope(3, "Third")});
    }

    @Test
    public void syncedEnvelopesAreListedForTheirAccountAndFolder() {
        // Another account has the same uid 1 with an unread envelope; the counts of 3 and 2 below
        // would be 4 and 3 if its row showed in ME's lists.
        EnvelopeDataSource other = new EnvelopeDataSource(ctx, "other@mail.example");
        other.saveMsgUIDSet("INBOX", new MsgUIDSet(new long[]{1}, null));
        other.saveEnvelopes(new Envelope[]{envelope(1, "Other's unread")});
        syncInbox();

        // Filling the envelopes clears every placeholder.
        assertEquals(0, ds.getEmptyMsgUids("INBOX", 10).length);
        try (Cursor c = ds.getCursorForEnvelopesByFolderFlagAndQuery("INBOX", 0, null)) {
            assertEquals(3, c.getCount());
            // The first row is expected to be uid 3, the highest uid with the latest time.
            c.moveToFirst();
            Envelope newest = EnvelopeHelper.cursorToEnvelope(c, appConf);
            assertEquals(3, newest.getMsguid());
            assertEquals("Third", newest.getSubject());
            // The name holds a comma and non-ASCII letters, so this checks that it is read back
            // whole.
            assertEquals("Anna Bērziņa, Ltd", newest.getFroms()[0].getPersonal());
            assertEquals("Mon, 2 Mar 2026", newest.getRecievedDateAsIs());
            assertEquals(ME, newest.getAccount().name);
        }
        try (Cursor unread = ds.getCursorForEnvelopesByFolderFlagAndQuery("INBOX", Envelope.BIT_FLAG_UNSEEN, null);
             Cursor search = ds.getCursorForEnvelopesByFolderFlagAndQuery("INBOX", 0, "Second")) {
            // Uid 1 was saved SEEN, which leaves uids 2 and 3 unread; the search matches only the
            // subject "Second".
            assertEquals(2, unread.getCount());
            assertEquals(1, search.getCount());
        }
        assertEquals(2, ds.getAllUnreadEnvelopeKeysInFolder("INBOX").length);
    }

    /** A bulk write that fails on a row ends its transaction, so other threads can still write. */
    @Test
    public void aFailedBulkWriteLeavesTheStoreOpen() throws InterruptedException {
        syncInbox();
        // A null subject and a null folder each make the bulk write throw.
        assertThrows(IllegalArgumentException.class, () -> ds.saveEnvelopes(new Envelope[]{envelope(1, null)}));
        assertThrows(IllegalArgumentException.class, () -> ds.saveMsgUIDSet(null, new MsgUIDSet(new long[]{4}, null)));
        // The writer runs on a daemon thread with a 5-second join, so a write blocked by a
        // leftover transaction ends as a live thread and a failed assertion instead of a hang.
        Thread other = new Thread(() -> ds.saveMsgUIDSet("INBOX", new MsgUIDSet(new long[]{5}, null)));
        other.setDaemon(true);
        other.start();
        other.join(5000);
        assertFalse(other.isAlive());
        // Only uid 5 is left unfilled; the failed save of uid 4 stored nothing.
        assertEquals(1, ds.getEmptyMsgUids("INBOX", 10).length);
    }

    @Test
    public void localMarkMoveAndDeleteChangeRowsAndQueueOpLog() {
        syncInbox();
        RXEnvelopeDataSource rx = new RXEnvelopeDataSource(ds);
        OpLogDataSource opLog = new OpLogDataSource(ctx, new Account(ME, appConf.getAccountType()), appConf);
        RXOpLogDataSource rxOpLog = new RXOpLogDataSource(opLog);
        // Highest _id first; the placeholders went in reversed (3, 2, 1), so these are uids 1, 2, 3.
        long[] rows = ds.idsForState("INBOX", EnvelopeTable.STATE_FILLED);
        // rows[2] is uid 3 and rows[1] is uid 2, following the order given above.
        long[] third = {rows[2]};
        long[] second = {rows[1]};

        // concat runs the inner steps in order, and toList().toBlocking().single() waits until all
        // of them have finished; uid 3 is marked read both locally and in the op-log.
        rx.getEnvelopeKeysByRowIds(third).flatMap(keys -> Observable.concat(
                rx.removeFlag(third, Envelope.BIT_FLAG_UNSEEN), rx.addFlag(third, Envelope.BIT_FLAG_SEEN),
                rxOpLog.flagMessage(keys, Envelope.BIT_FLAG_SEEN, true))).toList().toBlocking().single();
        // Uid 2 is queued as a move to INBOX/work, and its local row is dropped by uid.
        rx.getMsgUidsByRowIds(second).flatMap(uids -> Observable.concat(
                rxOpLog.moveMessage("INBOX", "INBOX/work", uids), rx.deleteByMsgUids("INBOX", uids))).toList().toBlocking().single();
        long[] first = {rows[0]};
        // Uid 1 is queued as a delete, and its local row is dropped by row id.
        rx.getEnvelopeKeysByRowIds(first).flatMap(keys -> Observable.concat(
                rxOpLog.deleteMessage(keys), rx.deleteByRowids(first))).toList().toBlocking().single();

        // Only uid 3's row is left filled, now seen and no longer unseen.
        assertArrayEquals(third, ds.idsForState("INBOX", EnvelopeTable.STATE_FILLED));
        Envelope read = ds.getEnvelopeByRowId(third[0]);
        assertTrue(read.isSeen());
        assertFalse(read.isUnseen());

        // Actions come back in the order they were queued: the flag on uid 3, the move of uid 2,
        // the delete of uid 1.
        OpLogHelper.Action[] actions = opLog.getActions();
        assertEquals(3, actions.length);
        assertEquals(OpLogHelper.ACTION_FLAG, actions[0].actionCode);
        OpLogHelper.FlagAction flag = OpLogHelper.flagActionFromString(actions[0].action);
        assertArrayEquals(new long[]{3}, flag.msguids);
        assertTrue(flag.set);
        assertEquals("INBOX/work", OpLogHelper.moveActionFromString(actions[1].action).toFolder);
        assertArrayEquals(new long[]{2}, OpLogHelper.moveActionFromString(actions[1].action).msguids);
        assertEquals(OpLogHelper.ACTION_DELETE, actions[2].actionCode);
        assertArrayEquals(new long[]{1}, OpLogHelper.deleteActionFromString(actions[2].action).msguids);
    }

    @Test
    public void queuedOutboxItemIsListedAndRemoved() {
        // The outbox is reached only through the content provider URI that AppConf gives.
        Uri outbox = InboxContentUriResolver.getOutboxUri(appConf);
        ContentValues values = new ContentValues();
        values.put("account", ME);
        values.put("subject", "Hello");
        values.put("status", 1);
        values.put("send_on", 0L);
        // The new row's id is the last segment of the URI that insert returns.
        long id = Long.parseLong(ctx.getContentResolver().insert(outbox, values).getLastPathSegment());

        try (Cursor c = ctx.getContentResolver().query(outbox, OutboxTable.ALL_COLUMNS, "account = ?", new String[]{ME}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Columns 0 and 4 are read by position, so this depends on the order of
            // OutboxTable.ALL_COLUMNS.
            assertEquals(id, c.getLong(0));
            assertEquals("Hello", c.getString(4));
        }
        // delete returns the number of removed rows, here the one row inserted.
        assertEquals(1, ctx.getContentResolver().delete(outbox, "_id = ?", new String[]{Long.toString(id)}));
        try (Cursor c = ctx.getContentResolver().query(outbox, OutboxTable.ALL_COLUMNS, "account = ?", new String[]{ME}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
