/*
 * Turns one outbox row into an OutboxItem, decoding the JSON columns with the caller's Gson.
 */
package lv.inbox.mailapp.dal.outbox;

import android.database.Cursor;

import com.google.gson.Gson;

import java.util.Date;

import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;

public class OutboxHelper {

    /**
     * Reads the current row, queried with OutboxTable.ALL_COLUMNS, back into an item.
     */
    public static OutboxItem cursorToItem(Cursor cursor, Gson gson) {
        // Indexes follow OutboxTable.ALL_COLUMNS: 3 is the payload, 5 is eto, 6 and 10 are epoch
        // milliseconds, 13 is the attachment flag and 14 is from_email. The payload is decoded
        // once and also supplies attachemntNetwork, which falls back to 0 when the payload decodes
        // to null.
        MessageQueueingTask.MessageData payload = gson.fromJson(cursor.getString(3), MessageQueueingTask.MessageData.class);
        return new OutboxItem(
                cursor.getLong(0),
                cursor.getInt(1),
                cursor.getString(2),
                payload,
                cursor.getString(4),
                gson.fromJson(cursor.getString(5), InternetAddress[].class),
                new Date(cursor.getLong(6)),
                cursor.getInt(7),
                cursor.getInt(8),
                cursor.getString(9),
                new Date(cursor.getLong(10)),
                cursor.getString(11),
                cursor.getLong(12),
                payload == null ? 0 : payload.attachemntNetwork,
                cursor.getInt(13) == 1,
                gson.fromJson(cursor.getString(14), InternetAddress[].class));
    }
}
