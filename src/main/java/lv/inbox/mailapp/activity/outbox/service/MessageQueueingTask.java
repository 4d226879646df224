/*
 * Puts a composed mail message into the local outbox on a background thread, then asks the sync
 * adapter to send it. Callers build an Intent with fillIntent and pass it to execute.
 * doInBackground reads the extras from that Intent and copies any content-URI attachments into the
 * cache directory. enqueueMessage then writes an OutboxItem, refreshes the outbox unread counter
 * and requests an outbox sync. The Boolean result reaches the listener through onPostExecute.
 * MessageData is the Serializable payload carried in the Intent; it keeps its attachments split
 * into two typed arrays.
 */
package lv.inbox.mailapp.activity.outbox.service;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.FileUtils;
import lv.inbox.v2.folders.data.FolderSync;

public class MessageQueueingTask extends AsyncTask<Intent, Void, Boolean> {

    private static final String TAG = "MessageQueueingTask";
    private final Context context;
    /**
     * Gets true when the message was queued and false when extras were missing or queueing threw;
     * AsyncTask calls onPostExecute on the main thread.
     */
    private final TaskResultListener<Boolean> listener;
    private final FolderSync folderSync;

    public Context getApplicationContext() {
        return context;
    }

    @Override
    public void onPostExecute(Boolean result) {
        listener.onPostExecute(result);
    }

    /**
     * Sets only the message, account and action extras. KEY_SEND_ON is not set here, so the
     * message is scheduled for immediate sending unless the caller adds that extra itself. Returns
     * the same Intent so calls can be chained.
     */
    static public Intent fillIntent(Intent intent, MessageData messageData, Account account, int action) {
        intent.putExtra(KEY_MESSAGE_DATA, messageData);
        intent.putExtra(KEY_ACCOUNT, account);
        intent.putExtra(KEY_ACTION, action);
        return intent;
    }

    public static final String KEY_MESSAGE_DATA = "message_data";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_ACTION = "action";
    /**
     * Send time in epoch milliseconds; an absent value, 0 or any negative value means "now".
     */
    public static final String KEY_SEND_ON = "send_on";

    public interface TaskResultListener<T> {
        void onPostExecute(T result);
    }

    public MessageQueueingTask(FolderSync folderSync, Context context, TaskResultListener<Boolean> listener) {
        this.context = context;
        this.listener = listener;
        this.folderSync = folderSync;
    }



    @Override
    public Boolean doInBackground(Intent... params) {

        // Only the first Intent is read; extra arguments passed to execute are ignored.
        Intent intent = params[0];

        int action = intent.getIntExtra(KEY_ACTION, -1);
        Account account = intent.getParcelableExtra(KEY_ACCOUNT);
        MessageData messageData = (MessageData) intent.getSerializableExtra(KEY_MESSAGE_DATA);
        long sendOnLong = intent.getLongExtra(KEY_SEND_ON, -1);
        // An item edited from the outbox replaces its old row.
        long queueId = intent.getLongExtra(MessageQueueFragment.QUEUE_ID, -1);

        // For example, the default of -1 fails the > 0 test, so sendOn becomes the current time.
        final Date sendOn = sendOnLong > 0 ? new Date(sendOnLong) : new Date();

        // An action of -1 is the default from getIntExtra, so it means the extra was absent.
        // Returning here leaves the outbox untouched.
        if(action == -1 || account == null || messageData == null) {
            Log.e(TAG, "Missing data in intent");
            return false;
        }

        // Copy content:// attachments into the cache dir so they can be read later as plain files
        if (AndroidUtils.isPostKitKat()) {
            for (ComposeAttachment attachment : messageData.getAttachments()) {
                Uri uri = attachment.getUri();
                if(uri != null){
                    // Strings that start with "/" are already plain file paths, so they are not
                    // copied again.
                    if(uri.toString().startsWith("/")){
                        continue;
                    }
                    InputStream dataStream = null;
                    try {
                        dataStream = context.getContentResolver().openInputStream(uri);
                        File tmpDir = context.getCacheDir();
                        // A random UUID name keeps two copied attachments from overwriting each
                        // other in the shared cache directory.
                        File tmpFile = new File(tmpDir, UUID.randomUUID().toString());

                        FileUtils.toFile(dataStream, tmpFile);
                        attachment.setUri(Uri.parse("file://" + tmpFile.toString()));
                    } catch (FileNotFoundException e) {
                        // If the copy fails, the attachment keeps its original URI and the message
                        // is still queued.
                        Log.e(TAG , "Attachemtn: " + uri.toString() + ", not found", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to read file", e);
                    }
                }
            }
        }

        try {
            // Any exception, including a runtime one from the data source or the sync request, is
            // logged and turned into a false result.
            enqueueMessage(action, account, messageData, sendOn, queueId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Order matters here. The new row is added first, then the replaced row is removed, then the
     * counter is recomputed from the final row count. The sync is requested last, so it runs
     * against the updated outbox.
     */
    private void enqueueMessage(int action, Account account, MessageData messageData, Date sendOn, long queueId) {
        OutboxDataSource outboxDao = new OutboxDataSource(getApplicationContext());
        // The id of -1 marks a new row, and the creation time is now. The row starts in
        // STATUS_QUEUED, and the has-attachments flag is true when at least one attachment
        // survived in messageData.
        outboxDao.add(new OutboxItem(-1, action, account.name, messageData, messageData.subject, messageData.toInetAddress, new Date(System.currentTimeMillis()), 0, OutboxItem.STATUS_QUEUED, null, sendOn, messageData.getFolder(), messageData.getMsguid(), messageData.attachemntNetwork, messageData.getAttachments().length != 0, messageData.emailFrom));
        if (queueId > 0) {
            outboxDao.delete(new long[]{queueId});
        }
        // The counter is set to the account's full outbox size after the add and delete. For
        // example, editing one of 3 queued items leaves 3, while a new message makes it 4.
        folderSync.setUnreadsFor(account, "SPECIAL/outbox", outboxDao.size(account));
        Bundle bundle = new Bundle();
        // SYNC_KEY tells MailSyncAdapter to run only its outbox pass.
        bundle.putInt("SYNC_KEY", MailSyncAdapter.SYNC_OUTBOX);
        MailSyncAdapter.requestSync(account, new AppConf(getApplicationContext()).getContentAuthority(), bundle, getApplicationContext());
    }


    public static class MessageData implements Serializable {
        public final String personalFrom;
        public final InternetAddress[] toInetAddress;
        public final InternetAddress[] ccInetAddress;
        public final InternetAddress[] bccInetAddress;
        public final String subject;
        public final String message;
        /**
         * transient keeps the raw array out of the serialized form, so after the Intent round trip
         * it is null. getAttachments reads only the two typed arrays below.
         */
        private final transient ComposeAttachment[] attachments;

        private final AttachmentRefAdapter[] attachmentRefAdapters;
        private final IsFileComposeAttachmentAdapter[] isFileComposeAttachmentAdapters;
        private final String folder;
        private final long msguid;
        public final int attachemntNetwork;
        public final InternetAddress[] emailFrom;

        /**
         * attachments must not be null, because the loop below iterates it. Only
         * AttachmentRefAdapter and IsFileComposeAttachmentAdapter instances are kept; any other
         * ComposeAttachment subtype is dropped.
         */
        public MessageData(String personalFrom, InternetAddress[] toInetAddress, InternetAddress[] ccInetAddress, InternetAddress[] bccInetAddress, String subject, String message, ComposeAttachment[] attachments, String folder, long msguid, int attachemntNetwork, InternetAddress[] emailFrom) {
            this.personalFrom = personalFrom;
            this.toInetAddress = toInetAddress;
            this.ccInetAddress = ccInetAddress;
            this.bccInetAddress = bccInetAddress;
            this.subject = subject;
            this.message = message;
            this.attachments = attachments;
            this.folder = folder;
            this.msguid = msguid;
            this.attachemntNetwork = attachemntNetwork;
            this.emailFrom = emailFrom;
            List<AttachmentRefAdapter> attachmentRefAdapters = new LinkedList<>();
            List<IsFileComposeAttachmentAdapter> isFileComposeAttachmentAdapters = new LinkedList<>();

            for (ComposeAttachment attachment : attachments) {
                if (attachment instanceof AttachmentRefAdapter) {
                    AttachmentRefAdapter attachmentRefAdapter = (AttachmentRefAdapter) attachment;
                    attachmentRefAdapters.add(attachmentRefAdapter);
                } else if (attachment instanceof IsFileComposeAttachmentAdapter) {
                    isFileComposeAttachmentAdapters.add((IsFileComposeAttachmentAdapter) attachment);
                }
            }

            this.attachmentRefAdapters = attachmentRefAdapters.toArray(new AttachmentRefAdapter[attachmentRefAdapters.size()]);
            this.isFileComposeAttachmentAdapters = isFileComposeAttachmentAdapters.toArray(new IsFileComposeAttachmentAdapter[isFileComposeAttachmentAdapters.size()]);
        }

        /**
         * Builds a fresh array, with reference attachments first and then file attachments. For
         * example, an input of [file A, ref B] comes back as [ref B, file A].
         */
        public ComposeAttachment[] getAttachments() {
            List<ComposeAttachment> list = new LinkedList<>();

            for (ComposeAttachment composeAttachment : attachmentRefAdapters) {
                list.add(composeAttachment);
            }

            for (ComposeAttachment composeAttachment : isFileComposeAttachmentAdapters) {
                list.add(composeAttachment);
            }

            return list.toArray(new ComposeAttachment[list.size()]);
        }

        @Override
        public String toString() {
            return "From: " + personalFrom + ", Subject: " + subject + ", message: " + message;
        }

        /**
         * Passes the context to every kept attachment, in the same order as getAttachments.
         */
        public void update(Context applicationContext) {
            for (ComposeAttachment attachment : getAttachments()) {
                attachment.update(applicationContext);
            }
        }

        public long getMsguid() {
            return msguid;
        }

        public String getFolder() {
            return folder;
        }
    }
}
