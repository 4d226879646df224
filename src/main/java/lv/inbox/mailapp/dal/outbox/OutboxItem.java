/*
 * Holds one outbox entry in memory and flattens it, through toContentValues, into the column names
 * that OutboxDataSource inserts. Object-valued fields (payload, recipients, sender addresses)
 * become Gson JSON strings, and dates become epoch milliseconds. All fields are set once in the
 * constructor; the gson field is the only one that can be reassigned.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.content.ContentValues;

import com.google.gson.Gson;

import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.util.AppConf;

public class OutboxItem {

    /**
     * Values written to the "status" column, here and through OutboxDataSource.updateStatus.
     */
    public static final int STATUS_QUEUED = 1;
    public static final int STATUS_PROCESSING = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * Public and non-final; toContentValues uses it to serialize the payload and the address
     * arrays.
     */
    public Gson gson = new Gson();
    private final long id;
    private final int action;
    private final String accountName;
    private final MessageQueueingTask.MessageData payload;
    private final String subject;
    private final InternetAddress[] tos, fromEmail;
    private final Date lastTry;
    private final int tryCount;
    private final int status;
    private final String lastError;
    private final Date sendOn;
    private final String folder;
    private final long msguid;
    private final int attachmentDataNetwork;
    private final boolean hasAttachment;

    public OutboxItem(long id, int action, String account, MessageQueueingTask.MessageData payload,
                      String subject, InternetAddress[] tos, Date lastTry,
                      int tryCount, int status, String lastError, Date sendOn,
                      String folder, long msguid, int attachmentDataNetwork, boolean hasAttachment, InternetAddress[] fromEmail) {
        this.id = id;
        this.action = action;
        this.accountName = account;
        this.payload = payload;
        this.subject = subject;
        this.tos = tos;
        this.lastTry = lastTry;
        this.tryCount = tryCount;
        this.status = status;
        this.lastError = lastError;
        this.sendOn = sendOn;
        this.folder = folder;
        this.msguid = msguid;
        this.attachmentDataNetwork = attachmentDataNetwork;
        this.hasAttachment = hasAttachment;
        this.fromEmail = fromEmail;
    }

    /**
     * id is not put, so an insert with these values does not set _id. lastTry and sendOn must be
     * non-null, or getTime throws NullPointerException. A sendOn one second past the epoch is
     * stored as 1000. Gson turns a null payload or address array into the text "null".
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("action", getAction());
        contentValues.put("account", accountName);
        contentValues.put("payload", gson.toJson(getPayload()));
        contentValues.put("subject", getSubject());
        // Recipients are stored under the column name "eto", not "tos".
        contentValues.put("eto", gson.toJson(getTos()));
        contentValues.put("last_try_datetime", getLastTry().getTime());
        contentValues.put("tries_count", getTryCount());
        contentValues.put("status", getStatus());
        contentValues.put("send_on", getSendOn().getTime());
        contentValues.put("folder", getFolder());
        contentValues.put("msguid", getMsguid());
        // ContentValues keeps this as a Boolean, which SQLite stores as 1 or 0.
        contentValues.put("attachment", hasAttachment());
        contentValues.put("from_email", gson.toJson(getFromEmail()));
        return contentValues;
    }

    public int getAction() {
        return action;
    }

    public long getId() {
        return id;
    }

    public String getAccount() {
        return accountName;
    }

    /**
     * Builds a new Account on each call from the stored name and the account type read from
     * AppConf.
     */
    public Account getAccount(AppConf appConf) {
        return new Account(accountName, appConf.getAccountType());
    }

    public MessageQueueingTask.MessageData getPayload() {
        return payload;
    }

    public String getSubject() {
        return subject;
    }

    public InternetAddress[] getTos() {
        return tos;
    }

    public InternetAddress[] getFromEmail() {
        return fromEmail;
    }

    public Date getLastTry() {
        return lastTry;
    }

    public int getTryCount() {
        return tryCount;
    }

    public int getStatus() {
        return status;
    }

    public Date getSendOn() {
        return sendOn;
    }

    public long getMsguid() {
        return msguid;
    }

    public String getFolder() {
        return folder;
    }

    public String getLastError() {
        return lastError;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

}
