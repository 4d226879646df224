/*
 * Message extends Envelope with the opened message's body data: attachments, embedded eml
 * attachments, HTML and plain-text flags, the text itself, a blocked-images flag and the text
 * type. It also holds a read-receipt flag, which is the one field that can change after
 * construction.
 */
package lv.inbox.mailapp.rest.model;

public class Message extends Envelope {

    private final Attachment[] attachments;
    private final Attachment[] emls;
    private final Boolean hasHtml;
    private final Boolean hasPlain;
    private final String messageText;
    private final boolean hasBlockedImages;
    private final String texttype;
    /**
     * Boxed, but both constructors pass a primitive, so through them it is never null when
     * getReadReceipt unboxes it.
     */
    private Boolean readReceipt;

    /**
     * Empty placeholder. texttype is null here, so isHtml() is false.
     */
    public Message() {
        this(0, 0, new EmailAddress[0], new EmailAddress[0], new EmailAddress[0], new EmailAddress[0], new EmailAddress[0],
                new Attachment[0], new Attachment[0], null, null, null, null, null, 0, new String[]{},
                null, false, false, false, null, false, null, null, false);
    }

    public Message(int index,
                   long msguid,
                   EmailAddress[] from,
                   EmailAddress[] to,
                   EmailAddress[] replyTo,
                   EmailAddress[] cc,
                   EmailAddress[] bcc,
                   Attachment[] attachments,
                   Attachment[] emls,
                   String subject,
                   String date,
                   String datetime,
                   String isoDate,
                   String isoDatetime,
                   int size,
                   String[] flags,
                   String folder,
                   boolean hasAttachments,
                   Boolean hasHtml,
                   Boolean hasPlain,
                   String messageText,
                   boolean hasBlockedImages,
                   String href,
                   String texttype,
                   boolean readReceipt) {
        // The last two Envelope arguments are fixed to false and a fresh Promotion. No constructor
        // parameter feeds them.
        super(index, msguid, from, to, replyTo, cc, bcc, subject, date, datetime,
                isoDate, isoDatetime, size, flags, folder, hasAttachments, href, false, new Promotion());
        this.attachments = attachments;
        this.emls = emls;
        this.hasHtml = hasHtml;
        this.hasPlain = hasPlain;
        this.messageText = messageText;
        this.hasBlockedImages = hasBlockedImages;
        this.texttype = texttype;
        this.readReceipt = readReceipt;
    }

    public boolean hasBlockedImages() {
        return this.hasBlockedImages;
    }

    public String getMessageText() {
        return messageText;
    }

    public boolean getReadReceipt() {
        return readReceipt;
    }

    public void setReadReceipt(boolean state) {
        this.readReceipt = state;
    }

    public Attachment[] getAttachments() {
        return attachments;
    }

    /**
     * The test is case-sensitive and ignores hasHtml: "html" or a null texttype gives false.
     */
    public boolean isHtml() { return "HTML".equals(texttype);
    }

    @Override
    public String toString() {
        // E.g. msguid 4211 with subject "Hello" gives "4211: Hello".
        return getMsguid() + ": " + getSubject();
    }
}
