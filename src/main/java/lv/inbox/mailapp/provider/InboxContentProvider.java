/*
 * Exposes the app's local SQLite tables through a ContentProvider, routing URIs under the
 * configured authority by match code. Envelope and oplog requests go to the mail database, and
 * outbox requests go to a separate outbox database. Query, insert, update and delete pass their
 * arguments straight through to the matched table. bulkInsert handles two batch URIs: one creates
 * placeholder envelope rows for a set of message uids, the other fills those rows from serialized
 * envelopes. Each batch runs in one transaction and is followed by a change notification on the
 * envelope list URI.
 */
package lv.inbox.mailapp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import androidx.annotation.NonNull;

import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.MailDatabaseSqliteHelper;
import lv.inbox.mailapp.dal.OutboxDatabaseHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;

public class InboxContentProvider extends ContentProvider {

    private static final String TAG = InboxContentProvider.class.getName();
    /**
     * Match codes must stay distinct. An unregistered URI matches as UriMatcher.NO_MATCH and falls
     * to each switch's default branch.
     */
    private static final int ENVELOPES = 3;
    private static final int LOCAL_LOG = 4;
    private static final int OUTBOX = 5;
    private static final int ENVELOPES_MSGUID_SAVE = 6;
    private static final int ENVELOPES_UPDATE = 7;

    public static final String KEY_FOLDER = "folder";
    public static final String KEY_ENVELOPE = "envelope";
    public static final String KEY_MSGUID_SET = "msg_uid_set";

    /**
     * These paths are read only when onCreate registers them, so changing them afterwards has no
     * effect on matching.
     */
    public static String URI_ENVELOPES_MSGUID_SAVE = "envelope/msguids";
    public static String URI_ENVELOPES_UPDATE = "envelope/envelopes_update";
    private UriMatcher uriMatcher;
    private MailDatabaseSqliteHelper dbhelper;
    private OutboxDatabaseHelper outboxDatabaseHelper;
    private AppConf appConf;

    @Override
    public boolean onCreate() {
        dbhelper = new MailDatabaseSqliteHelper(getContext());
        outboxDatabaseHelper = new OutboxDatabaseHelper(getContext());
        // appConf must exist before the matcher is built, because it supplies the authority for
        // every registered URI.
        appConf = new AppConf(getContext().getApplicationContext());

        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(appConf.getContentAuthority(), "envelope", ENVELOPES);
        uriMatcher.addURI(appConf.getContentAuthority(), "oplog", LOCAL_LOG);
        uriMatcher.addURI(appConf.getContentAuthority(), "outbox", OUTBOX);
        uriMatcher.addURI(appConf.getContentAuthority(), URI_ENVELOPES_MSGUID_SAVE, ENVELOPES_MSGUID_SAVE);
        // The two batch URIs are handled only by bulkInsert. In getType, query, insert, delete and
        // update they fall to the default branch.
        uriMatcher.addURI(appConf.getContentAuthority(), URI_ENVELOPES_UPDATE, ENVELOPES_UPDATE);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                return "vnd.android.cursor.dir/envelope";
            case LOCAL_LOG:
                return "vnd.android.cursor.dir/oplog";
            case OUTBOX:
                return "vnd.android.cursor.dir/outbox";
            default:
                // Unmatched URIs and the batch URIs get an empty string here, not null.
                return "";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                // No grouping is applied. The caller's selection, arguments and sort order are
                // used unchanged.
                return dbhelper.getReadableDatabase().query("envelope", projection, selection, selectionArgs, null, null, sortOrder);
            case LOCAL_LOG:
                return dbhelper.getReadableDatabase().query("oplog", projection, selection, selectionArgs, null, null, sortOrder);
            case OUTBOX:
                return outboxDatabaseHelper.getReadableDatabase().query("outbox", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                // A null cursor is returned for any URI without a readable table.
                return null;
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        long id;
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                // SQLiteDatabase.insert returns -1 on failure, and that -1 is appended to the
                // result URI as it is.
                id = dbhelper.getWritableDatabase().insert("envelope", null, values);
                // The returned URI is built from InboxContentUriResolver, not from the incoming
                // uri, with the new row id appended.
                return ContentUris.withAppendedId(InboxContentUriResolver.getEnvelopeListUri(appConf), id);
            case LOCAL_LOG:
                id = dbhelper.getWritableDatabase().insert("oplog", null, values);
                return ContentUris.withAppendedId(InboxContentUriResolver.getOpLogUri(appConf), id);
            case OUTBOX:
                id = outboxDatabaseHelper.getWritableDatabase().insert("outbox", null, values);
                return ContentUris.withAppendedId(InboxContentUriResolver.getOutboxUri(appConf), id);
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                return dbhelper.getWritableDatabase().delete("envelope", where, whereArgs);
            case LOCAL_LOG:
                return dbhelper.getWritableDatabase().delete("oplog", where, whereArgs);
            case OUTBOX:
                return outboxDatabaseHelper.getWritableDatabase().delete("outbox", where, whereArgs);
            default:
                // Unmatched URIs delete nothing and report 0 rows.
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case ENVELOPES:
                return dbhelper.getWritableDatabase().update("envelope", values, selection, selectionArgs);
            case LOCAL_LOG:
                return dbhelper.getWritableDatabase().update("oplog", values, selection, selectionArgs);
            case OUTBOX:
                return outboxDatabaseHelper.getWritableDatabase().update("outbox", values, selection, selectionArgs);
            default:
                return 0;
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // count stays 0 and no change is notified for URIs other than the two batch ones.
        int count = 0;
        String authAccount;
        String folder;
        long[] msguids;
        SQLiteDatabase db;
        switch (uriMatcher.match(uri)) {
            case ENVELOPES_MSGUID_SAVE:
                db = dbhelper.getWritableDatabase();
                try {
                    // Only values[0] is read, so the array must hold at least one element. It
                    // carries the account, the folder and the serialized uid array, and any
                    // further elements are ignored.
                    authAccount = values[0].getAsString("authAccount");
                    folder = values[0].getAsString(KEY_FOLDER);
                    msguids = EnvelopeDataSource.unserialize(values[0].getAsByteArray(KEY_MSGUID_SET));
                    // Expands the uid array into one row per uid. For example, three uids for one
                    // account and folder become three ContentValues that differ only in the uid.
                    ContentValues[] cvs = new ContentValues[msguids.length];
                    for (int i = 0; i < msguids.length; i++) {
                        ContentValues cv = new ContentValues();
                        cv.put(KEY_MSGUID_SET, msguids[i]);
                        cv.put("authAccount", authAccount);
                        cv.put(KEY_FOLDER, folder);
                        cvs[i] = cv;
                    }
                    count = saveMsgUIDSet(db, cvs);
                } finally {
                    // The notification runs in finally, so observers are told even when the insert
                    // throws.
                    getContext().getContentResolver().notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null);
                }
                return count;
            case ENVELOPES_UPDATE:
                db = dbhelper.getWritableDatabase();
                try {
                    // Here every element of values is a separate envelope to apply.
                    count = updateEnvelopes(db, values);
                } finally {
                    getContext().getContentResolver().notifyChange(InboxContentUriResolver.getEnvelopeListUri(appConf), null);
                }
                return count;
        }
        return count;
    }

    private int saveMsgUIDSet(SQLiteDatabase db, ContentValues[] values) {
        int count = 0;
        // Compiled once and rebound for each row. clearBindings at the end of the loop keeps one
        // row's values from carrying into the next.
        SQLiteStatement statement = db.compileStatement("INSERT INTO envelope(account, folder, msguid, state) VALUES (?, ?, ?, ?)");
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row of the batch.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // In these per-row values, the uid-set key holds a single uid rather than a
                // serialized set.
                long uid = value.getAsLong(KEY_MSGUID_SET);
                final String authAccount = value.getAsString("authAccount");
                final String folder = value.getAsString(KEY_FOLDER);

                statement.bindString(1, authAccount);
                statement.bindString(2, folder);
                statement.bindLong(3, uid);
                // New rows hold only the account, folder and uid, in STATE_EMPTY, until
                // updateEnvelopes fills them and sets state to 2.
                statement.bindLong(4, EnvelopeTable.STATE_EMPTY);

                statement.executeInsert();
                // Counts executed inserts. The returned row id is not checked.
                count++;

                statement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The statement is closed only after the transaction has ended.
            statement.close();
        }
        return count;
    }

    private int updateEnvelopes(SQLiteDatabase db, ContentValues[] values) {
        int count = 0;
        db.beginTransaction();
        // Updates only rows that already exist for the given account, folder and uid, filling the
        // header columns and moving state to 2. No row is created here.
        SQLiteStatement statement = db.compileStatement("UPDATE envelope"
                + " SET state = 2, efrom = ?, eto = ?, ereplyTo = ?, ecc = ?, ebcc = ?, esubject = ?, date = ?, datetime = ?,"
                + " recievedDate = ?, recievedDateTime = ?, recievedUnixTime = ?, size = ?, flags = ?, hasAttachments = ?, promo_id = ?, promo_config = ?"
                + " WHERE account = ? AND folder = ? AND msguid = ?");
        try {
            for (ContentValues value : values) {
                // Each element holds a serialized Envelope and the account name. The folder and
                // uid come from the envelope itself.
                Envelope envelope = Envelope.unserialize(value.getAsByteArray(KEY_ENVELOPE));
                String authAccount = value.getAsString("authAccount");

                statement.bindString(1, EnvelopeHelper.addressesToString(envelope.getFroms()));
                statement.bindString(2, EnvelopeHelper.addressesToString(envelope.getTo()));
                statement.bindString(3, EnvelopeHelper.addressesToString(envelope.getReplyTo()));
                statement.bindString(4, EnvelopeHelper.addressesToString(envelope.getCCs()));
                statement.bindString(5, EnvelopeHelper.addressesToString(envelope.getBCCs()));

                statement.bindString(6, envelope.getSubject());
                statement.bindString(7, envelope.getDateAsIs());
                statement.bindString(8, envelope.getDateTimeAsIs());
                statement.bindString(9, envelope.getRecievedDateAsIs());
                statement.bindString(10, envelope.getRecievedDateTimeAsIs());
                // On pre-Jelly Bean devices the msguid is stored in recievedUnixTime. Otherwise
                // the received time is stored in milliseconds from Date.getTime.
                if (AndroidUtils.isPreJB()) {
                    statement.bindLong(11, envelope.getMsguid());
                } else {
                    statement.bindLong(11, envelope.getRecievedDateTime().getTime());
                }
                statement.bindLong(12, envelope.getSize());
                statement.bindLong(13, envelope.getFlags());
                statement.bindLong(14, (envelope.isHasAttachments() ? 1 : 0));
                // A missing promotion, or any exception while binding its id or config, binds "0"
                // to both columns. Because bindString rejects null, a null id or config also ends
                // in the catch, and the catch rebinds both columns even if the first bind
                // succeeded.
                if (envelope.getPromotion() != null) {
                    try {
                        statement.bindString(15, envelope.getPromotion().getId());
                        statement.bindString(16, envelope.getPromotion().getConfig());
                    } catch (Exception e) {
                        statement.bindString(15, "0");
                        statement.bindString(16, "0");
                    }
                } else {
                    statement.bindString(15, "0");
                    statement.bindString(16, "0");
                }

                statement.bindString(17, authAccount);
                // The folder here comes from the envelope, while the account comes from the
                // ContentValues.
                statement.bindString(18, envelope.getFolder());
                statement.bindLong(19, envelope.getMsguid());

                // executeUpdateDelete returns the number of changed rows, which is 0 when no
                // placeholder row matches. The total can therefore be lower than values.length.
                count += statement.executeUpdateDelete();
                statement.clearBindings();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
        return count;
    }
}
