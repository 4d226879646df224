package lv.inbox.mailapp.dal.envelope;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Promotion;
import lv.inbox.mailapp.util.AppConf;

public class EnvelopeHelper {

	@SuppressWarnings("unused")
	private static final String TAG = EnvelopeHelper.class.getName();

	/*
	* Converts Cursor row to Envelope object.
	* !NB! The sequence in which columns included in Cursor making.
	* Cursor have to be with __all columns__ of envelope table (in original sequence)
	* Otherwise values will be read from wrong columns or an Exception will be thrown.
	*/

	public static Envelope cursorToEnvelope(Cursor cursor, AppConf appConf) {
		// Reads by position, so indexes 0 to 21 must follow EnvelopeTable.ALL_COLUMNS exactly;
		// query with that array as the projection.
		Integer id = cursor.getInt(0);
		long msgid = cursor.getLong(1);
		String accountName = cursor.getString(2);
		String folder = cursor.getString(3);

		Integer state = cursor.getInt(4);
		EmailAddress[] froms = stringToAddresses(cursor.getString(5));
		EmailAddress[] tos = stringToAddresses(cursor.getString(6));
		EmailAddress[] replyTos = stringToAddresses(cursor.getString(7));
		EmailAddress[] ccs = stringToAddresses(cursor.getString(8));
		String subject = cursor.getString(9);
		String dateAsIs = cursor.getString(10);
		String dateTimeAsIs = cursor.getString(11);
		String recievedDateAsIs = cursor.getString(12);
		String recievedDateTimeAsIs = cursor.getString(13);
		long recievedDateTimeUnixTime = cursor.getLong(14);
		int size = cursor.getInt(15);
		int flags = cursor.getInt(16);
		// Booleans are stored as 1 or 0, and any other value reads as false.
		boolean hasAttachments = cursor.getInt(17) == 1;
		EmailAddress[] bccs = stringToAddresses(cursor.getString(18));
		boolean authFail = cursor.getInt(19) == 1;
		Promotion promotion = stringToPromotion(cursor.getString(20), cursor.getString(21));

		Envelope envelope = new Envelope(msgid, froms, tos, replyTos, ccs, bccs, subject, dateAsIs, dateTimeAsIs, recievedDateAsIs, recievedDateTimeAsIs, size, flags, folder, hasAttachments, authFail, promotion);
		// Only the account name is stored in the row. The type is always taken from the current
		// AppConf.
		envelope.setAccount(new Account(accountName, appConf.getAccountType()));
		return envelope;
	}
	
	/*
	* Converts envelope object to Content Values. Important to have all envelope fields set to make operations 
	* to work correct (passed Envelope object, have to point to the real row in database. So all column 
	* that belong to natural key for Envelope, have to be properly set (!NB!). Otherwise any 
	* operations on Content Values will mess data in database
	 */

	public static ContentValues envelopeToContentValues(Envelope envelope, String accountName) {
		// Leaves _id unset and always marks the row STATE_FILLED. With the table's UNIQUE (msguid,
		// account, folder) ON CONFLICT REPLACE, inserting these values replaces any row for the
		// same message, including a STATE_EMPTY placeholder.
		ContentValues values = new ContentValues();
		// audit data
		values.put(EnvelopeTable.COLUMN_MSGUID, envelope.getMsguid());
		values.put(EnvelopeTable.COLUMN_ACCOUNT, accountName);
		values.put(EnvelopeTable.COLUMN_FOLDER, envelope.getFolder());
		values.put(EnvelopeTable.COLUMN_STATE, EnvelopeTable.STATE_FILLED);
		// data
		values.put(EnvelopeTable.COLUMN_FROM, addressesToString(envelope.getFroms()));
		values.put(EnvelopeTable.COLUMN_TO, addressesToString(envelope.getTo()));
		values.put(EnvelopeTable.COLUMN_REPLY_TO, addressesToString(envelope.getReplyTo()));
		values.put(EnvelopeTable.COLUMN_CC, addressesToString(envelope.getCCs()));
		values.put(EnvelopeTable.COLUMN_SUBJECT, envelope.getSubject());
		values.put(EnvelopeTable.COLUMN_DATE, envelope.getDateAsIs());
		values.put(EnvelopeTable.COLUMN_DATETIME, envelope.getDateTimeAsIs());
		values.put(EnvelopeTable.COLUMN_DATE_RECIEVED, envelope.getRecievedDateAsIs());
		values.put(EnvelopeTable.COLUMN_DATETIME_RECIEVED, envelope.getRecievedDateTimeAsIs());
		// getRecievedDateTime() must not be null here.
		values.put(EnvelopeTable.COLUMN_UNIXTIME_RECIEVED, envelope.getRecievedDateTime().getTime());
		values.put(EnvelopeTable.COLUMN_SIZE, envelope.getSize());
		values.put(EnvelopeTable.COLUMN_FLAGS, envelope.getFlags());
		values.put(EnvelopeTable.COLUMN_HAS_ATTACHMENTS, envelope.isHasAttachments());
		values.put(EnvelopeTable.COLUMN_BCC, addressesToString(envelope.getBCCs()));
		values.put(EnvelopeTable.COLUMN_AUTH_FAIL, envelope.hasAuthFail());
		// A Promotion must be set; both of its fields go into their own columns, even when null.
		values.put(EnvelopeTable.COLUMN_PROMOTION_ID, envelope.getPromotion().getId());
		values.put(EnvelopeTable.COLUMN_PROMOTION_CONFIG, envelope.getPromotion().getConfig());

		return values;
	}

    /**
     * Joins toMailAddress() of each element with commas and no spaces, so addresses A and B give
     * "A,B". A null or empty array gives "", which stringToAddresses reads back as an empty array.
     */
    public static String addressesToString(EmailAddress[] adrs) {
        StringBuilder bld = new StringBuilder();
        if (adrs != null && adrs.length != 0) {
			for (EmailAddress adr : adrs) {
				bld.append(adr.toMailAddress()).append(",");
			}
			// Drops the trailing comma left by the loop.
			if (bld.length() > 0) {
				bld.deleteCharAt(bld.length() - 1);
			}
			return bld.toString();
		} else {
        	return "";
		}
    }

    public static EmailAddress[] stringToAddresses(String str) {
		// Null and "" both mean no addresses, matching what addressesToString writes for an empty
		// list.
		if (str == null || str.equals("")) {
			return new EmailAddress[0];
		}
		Address[] javaxAdrs =  InternetAddress.parse(str);
		EmailAddress[] adrs = new EmailAddress[javaxAdrs.length];
		for (int i = 0; i < adrs.length; i++) {
			// Keeps the personal name and the address of each parsed entry.
			adrs[i] = new EmailAddress(javaxAdrs[i].getPersonal(), javaxAdrs[i].getAddress());
		}

        return adrs;
    }

    public static Promotion stringToPromotion(String promotionId, String promotionConfig) {
    	return new Promotion(promotionId, promotionConfig);
	}

    /* Converts msgUID to content values*/

	public static ContentValues msguidToContentValues(long msguid, String folder, String accountName) {
		// Builds a placeholder row with only the natural key and STATE_EMPTY. A later
		// envelopeToContentValues insert with the same key replaces it.
		ContentValues values = new ContentValues();
		// audit data
		values.put(EnvelopeTable.COLUMN_ACCOUNT, accountName);
		values.put(EnvelopeTable.COLUMN_FOLDER, folder);
		values.put(EnvelopeTable.COLUMN_MSGUID, msguid);
		values.put(EnvelopeTable.COLUMN_STATE, EnvelopeTable.STATE_EMPTY);
		return values;
	}

}
