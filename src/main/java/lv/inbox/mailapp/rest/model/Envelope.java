/*
 * Represents one message's header data: addresses, subject, dates, size, folder, account and
 * flags. Flags arrive either as strings or as an int bitmask. The bitmask in bitflag is the
 * working form, with -1 meaning it has not been computed yet, and getFlags fills it lazily from
 * the strings. The is* queries, mark, unMark and markAsRead all go through getFlags first, so they
 * never act on the -1 marker. Dates are kept as raw strings and parsed on demand, and serialize
 * and unserialize turn an envelope into bytes through its Parcelable wrapper.
 */
package lv.inbox.mailapp.rest.model;

import android.accounts.Account;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.parceler.Parcel;
import org.parceler.Parcels;

@Parcel
public class Envelope implements Serializable {

    private static final String TAG = Envelope.class.getName();
    /**
     * Each bit value is a distinct power of two, so several can be combined with OR and tested
     * with AND.
     */
    public static final int BIT_FLAG_UNSEEN = 1;
    public static final int BIT_FLAG_SEEN = 2;
    public static final int BIT_FLAG_FLAGGED = 4;
    public static final int BIT_FLAG_ANSWERED = 8;
    public static final int BIT_FLAG_FORWARDED = 16;
    public static final int BIT_FLAG_FORWARDED_ON_SEND = 32;
    public static final String FLAG_ANSWERED = "ANSWERED";
    public static final String FLAG_SEEN = "SEEN";
    public static final String FLAG_FLAGGED = "FLAGGED";

    public static final String FLAG_FORWARDED = "$Forwarded";
    public static final String FLAG_FORWARDED_ON_SEND = "FORWARDED";
    /**
     * Maps flag strings to bits for mark and unMark. It has no entry for the unseen bit, so only
     * SEEN, FLAGGED, ANSWERED, $Forwarded and FORWARDED can be set or cleared by name, and these
     * lookups are case-sensitive, unlike stringFlagToBitFlag.
     */
    private static Map<String, Integer> flagmaps = new HashMap<>();

    static {
        flagmaps.put(FLAG_SEEN, BIT_FLAG_SEEN);
        flagmaps.put(FLAG_FLAGGED, BIT_FLAG_FLAGGED);
        flagmaps.put(FLAG_ANSWERED, BIT_FLAG_ANSWERED);
        flagmaps.put(FLAG_FORWARDED, BIT_FLAG_FORWARDED);
        flagmaps.put(FLAG_FORWARDED_ON_SEND, BIT_FLAG_FORWARDED_ON_SEND);
    }

    public static Map<Integer, String> flagbitsToString;

    static {
        flagbitsToString = new HashMap<>();
        flagbitsToString.put(BIT_FLAG_SEEN, FLAG_SEEN);
        flagbitsToString.put(BIT_FLAG_FLAGGED, FLAG_FLAGGED);
        flagbitsToString.put(BIT_FLAG_ANSWERED, FLAG_ANSWERED);
        flagbitsToString.put(BIT_FLAG_FORWARDED, FLAG_FORWARDED);
        flagbitsToString.put(BIT_FLAG_FORWARDED_ON_SEND, FLAG_FORWARDED_ON_SEND);
    }

    public long msgno;
    public long msguid;
    public EmailAddress[] from;
    public EmailAddress[] to;
    public String subject;
    public EmailAddress[] cc;
    public EmailAddress[] bcc;
    public String date;
    public String datetime;
    public String recievedDate;
    public String recievedDateTime;
    public String accountName;
    public String accountType;
    public long size;
    public String[] flags;
    public String folder;
    public int pageId;
    public EmailAddress[] replyTo;
    /**
     * -1 marks the bitmask as not yet derived from flags; getFlags replaces it on first use.
     */
    public int bitflag = -1;
    public String href;
    public boolean hasAttachments;
    public boolean authFail;
    public Promotion promotion;


    public Envelope(long msgno, long msguid, EmailAddress[] from, EmailAddress[] to, EmailAddress[] replyTo, EmailAddress[] cc, EmailAddress[] bcc, String subject, String date, String datetime, String recievedDate, String recievedDateTime, long size, String[] flags, String folder, boolean hasAttachments, String href, boolean authFail, Promotion promotion) {
        this.msgno = msgno;
        this.msguid = msguid;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.cc = cc;
        this.bcc = bcc;
        this.date = date;
        this.datetime = datetime;
        this.recievedDate = recievedDate;
        this.recievedDateTime = recievedDateTime;
        this.size = size;
        this.flags = flags;
        // The bitmask is derived from the strings right away here, so this constructor needs a
        // non-null flags array.
        this.bitflag = stringFlagToBitFlag(flags);
        this.folder = folder;
        this.hasAttachments = hasAttachments;
        this.href = href;
        this.replyTo = replyTo;
        this.authFail = authFail;
        this.promotion = promotion;
    }

    /**
     * Takes a ready bitmask instead of flag strings and uses uid for both msgno and msguid; href
     * is left null and the flags array is not set.
     */
    public Envelope(long uid, EmailAddress[] from, EmailAddress[] to, EmailAddress[] replyTo, EmailAddress[] cc, EmailAddress[] bcc, String subject, String date, String datetime, String recievedDate, String recievedDateTime, long size, int flags, String folder, boolean hasAttachments, boolean authFail, Promotion promotion) {
        this.msgno = uid;
        this.msguid = uid;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.cc = cc;
        this.bcc = bcc;
        this.date = date;
        this.datetime = datetime;
        this.recievedDate = recievedDate;
        this.recievedDateTime = recievedDateTime;
        this.size = size;
        this.bitflag = flags;
        this.folder = folder;
        this.hasAttachments = hasAttachments;
        this.href = null;
        this.replyTo = replyTo;
        this.authFail = authFail;
        this.promotion = promotion;
    }

    public Envelope() {
        this(0, new EmailAddress[]{}, new EmailAddress[]{}, new EmailAddress[]{}, new EmailAddress[]{},
                new EmailAddress[]{}, null, null, null, null, null,
                0, -1, null, false, false, new Promotion());
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * These three methods read from directly and expect it to be non-null; an empty array gives
     * null.
     */
    public EmailAddress getFirstAddress() {
        return from.length > 0 ? from[0] : null;
    }

    public String getFromAddress() {
        return from.length > 0 ? from[0].getAddress() : null;
    }

    public String toMailPrintableAddress() {
        return from.length > 0 ? from[0].toMailPrintableAddress() : null;
    }

    public String getRecievedDateAsIs() {
        return recievedDate == null ? "" : recievedDate;
    }

    public Date getRecievedDateTime() {
        // Expects English day and month names, the day, a four-digit year, 24-hour time and a
        // numeric zone offset. A null or unparsable value is logged and replaced by the current
        // time.
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        try {
            df.parse(recievedDateTime.trim());
            // The result comes from the formatter's calendar, which parse has just set to the
            // parsed instant.
            return df.getCalendar().getTime();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return new Date();
        }
    }

    /**
     * A malformed or missing value gives the current time.
     */
    public Date getDateTime() {
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        try {
            df.parse(datetime.trim());
            return df.getCalendar().getTime();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return new Date();
        }
    }

    public String getRecievedDateTimeAsIs() {
        return recievedDateTime;
    }

    public String getDateTimeAsIs() {
        return datetime == null ? "" : datetime;
    }

    /**
     * stringFlagToBitFlag sets UNSEEN whenever SEEN is absent, so for a mask derived from strings
     * exactly one of isUnseen and isSeen is true.
     */
    public boolean isUnseen() {
        return (getFlags() & BIT_FLAG_UNSEEN) == BIT_FLAG_UNSEEN;
    }

    public boolean isSeen() {
        return (getFlags() & BIT_FLAG_SEEN) == BIT_FLAG_SEEN;
    }

    public boolean isImportant() {
        return (getFlags() & BIT_FLAG_FLAGGED) == BIT_FLAG_FLAGGED;
    }

    public boolean isAnswered() {
        return (getFlags() & BIT_FLAG_ANSWERED) == BIT_FLAG_ANSWERED;
    }

    public boolean isForwarded() {
        return (getFlags() & BIT_FLAG_FORWARDED) == BIT_FLAG_FORWARDED || (getFlags() & BIT_FLAG_FORWARDED_ON_SEND) == BIT_FLAG_FORWARDED_ON_SEND;
    }

    /**
     * flag must be a key of flagmaps; any other string gets null from the map, and unboxing that
     * null throws.
     */
    public void flag(String flag, boolean set) {
        if (set)
            mark(flag);
        else
            unMark(flag);
    }

    public void markAsRead() {
        // Calling getFlags first turns a -1 marker into the real mask. ORing into -1 would leave
        // it negative, and the next getFlags would rebuild the mask from the strings and drop this
        // change.
        getFlags();
        bitflag = bitflag | BIT_FLAG_SEEN;
    }

    private void mark(String flag) {
        getFlags();
        bitflag = bitflag | flagmaps.get(flag);
    }

    private void unMark(String flag) {
        getFlags();
        // Clearing works by ANDing with the complement; for example, mask 7 (UNSEEN, SEEN,
        // FLAGGED) with FLAGGED 4 gives 7 & ~4 = 3.
        int bits = flagmaps.get(flag);
        int notbits = ~bits;
        bitflag = bitflag & notbits;
    }

    public String toString() {
        return msguid + ": " + subject;
    }

    public String getHref() {
        return href;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public String getFolder() {
        return folder;
    }

    public EmailAddress[] getTo() {
        // None of the address getters returns null; a missing array becomes a new empty one.
        return to != null ? to : new EmailAddress[0];
    }

    public EmailAddress[] getReplyTo() {
        // An empty replyTo is also replaced by a fresh empty array instead of being returned as
        // is.
        return replyTo != null && replyTo.length > 0 ? replyTo : new EmailAddress[0];
    }

    public EmailAddress[] getFroms() {
        return from != null ? from : new EmailAddress[0];
    }

    public EmailAddress[] getCCs() {
        return cc != null ? cc : new EmailAddress[0];
    }

    public EmailAddress[] getBCCs() {
        return bcc != null ? bcc : new EmailAddress[0];
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Returns defaultvalue when the subject is null or empty, and the subject otherwise.
     */
    public String getSubjectWithDefault(String defaultvalue) {
        String value = getSubject();
        if (value != null && !subject.equals(""))
            return value;
        return defaultvalue;
    }

    public long getMsguid() {
        return msguid;
    }

    public String getDateAsIs() {
        return date == null ? "" : date;

    }

    /**
     * Derives the mask once and caches it; later calls return the cached value until bitflag is
     * set negative again.
     */
    public int getFlags() {
        if (bitflag < 0)
            bitflag = stringFlagToBitFlag(flags);
        return bitflag;
    }

    /**
     * Matching ignores case and unknown strings are skipped. For example, {"Seen","$forwarded"}
     * gives 2|16 = 18, and {"flagged"} gives 4 plus the unseen bit 1, which is 5. flags must be
     * non-null, and an empty array gives 1.
     */
    public static int stringFlagToBitFlag(String[] flags) {
        int bit = 0;
        for (String flag : flags) {
            if (flag.equalsIgnoreCase(FLAG_SEEN)) {
                bit = bit | BIT_FLAG_SEEN;
            } else if (flag.equalsIgnoreCase(FLAG_FLAGGED)) {
                bit = bit | BIT_FLAG_FLAGGED;
            } else if (flag.equalsIgnoreCase(FLAG_ANSWERED)) {
                bit = bit | BIT_FLAG_ANSWERED;
            } else if (flag.equalsIgnoreCase(FLAG_FORWARDED)) {
                bit = bit | BIT_FLAG_FORWARDED;
            } else if (flag.equalsIgnoreCase(FLAG_FORWARDED_ON_SEND)) {
                bit = bit | BIT_FLAG_FORWARDED_ON_SEND;
            }
        }
        // UNSEEN is never read from a string; it is inferred from the absence of SEEN.
        if ((bit & BIT_FLAG_SEEN) != BIT_FLAG_SEEN)
            bit = bit | BIT_FLAG_UNSEEN;
        return bit;
    }

    public long getSize() {
        return size;
    }

    public Account getAccount() {
        return new Account(accountName, accountType);
    }

    public void setAccount(Account account) {
        this.accountName = account.name;
        this.accountType = account.type;
    }

    /**
     * Writes the envelope through Parcels.wrap, which uses the wrapper's write, and returns the
     * parcel's raw bytes; the parcel is recycled even if writing fails.
     */
    public byte[] serialize() {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            p.writeParcelable(Parcels.wrap(this), 0);
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    public static Envelope unserialize(byte[] data) {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // reading.
            p.setDataPosition(0);
            // readParcelable needs this class loader to find the wrapper's CREATOR, and unwrap
            // then returns the Envelope inside.
            android.os.Parcelable parcelable = p.readParcelable(Envelope.class.getClassLoader());
            return Parcels.unwrap(parcelable);
        } finally {
            p.recycle();
        }
    }

    public boolean hasAuthFail() {
        return authFail;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

}
