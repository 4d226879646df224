/*
 * Builds one MIME message in two steps. prepareMessage sets the headers, a UTF-8 HTML body and one
 * part per attachment, then build writes it out as a message/rfc822 request body. The message is
 * kept between the two calls, so build must follow prepareMessage, and a later prepareMessage
 * replaces the earlier message. Addresses of the app's own InternetAddress type are converted to
 * javax.mail ones with UTF-8 names.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.inbox.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lv.inbox.mailapp.rest.model.ComposeAttachment;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds the whole RFC 822 mail that MailerApiService sends: an HTML body and the attachments,
 * base64. An attachment that stays on the server (isRef) goes as a message/external-body part
 * naming its URL, for the server to copy.
 */
public class MailerRequestBuilder {

    /**
     * A Session with empty properties is enough here, since the message is only created and
     * written to bytes through it.
     */
    private final Session session = Session.getInstance(new Properties());
    /**
     * Null until prepareMessage runs, and build needs it set.
     */
    private MimeMessage message;

    public void prepareMessage(String personalFrom, InternetAddress[] to, InternetAddress[] cc,
                               InternetAddress[] bcc, String subject, String htmlBody,
                               ComposeAttachment[] attachments, InternetAddress[] from) throws Exception {
        message = new MimeMessage(session);
        // With a null or empty from, no From header is set here.
        if (from != null && from.length > 0) {
            // Only the first from address is used. A non-null personalFrom replaces its name.
            message.setFrom(new javax.mail.internet.InternetAddress(from[0].getAddress(),
                    personalFrom != null ? personalFrom : from[0].getPersonal(), "UTF-8"));
        }
        // A null list becomes an empty array through convert, e.g. a null cc gives zero CC
        // recipients.
        message.setRecipients(Message.RecipientType.TO, convert(to));
        message.setRecipients(Message.RecipientType.CC, convert(cc));
        message.setRecipients(Message.RecipientType.BCC, convert(bcc));
        message.setSubject(subject, "UTF-8");
        // The date is taken when the message is prepared, not when build runs.
        message.setSentDate(new Date());
        // mixed keeps the HTML body first and the attachments after it, in array order.
        MimeMultipart parts = new MimeMultipart("mixed");
        MimeBodyPart text = new MimeBodyPart();
        // A null body becomes an empty HTML text.
        text.setText(htmlBody == null ? "" : htmlBody, "UTF-8", "html");
        parts.addBodyPart(text);
        // A null attachments array adds no parts.
        for (int i = 0; attachments != null && i < attachments.length; i++) {
            ComposeAttachment a = attachments[i];
            MimeBodyPart part = new MimeBodyPart();
            if (a.isRef()) {
                // A reference carries no bytes: the content type of the empty source names the
                // href as the URL for the server to fetch.
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[0],
                        "message/external-body; access-type=URL; URL=\"" + a.getHref() + "\"")));
            } else {
                // The stream is read fully into memory and closed before the next attachment.
                try (InputStream in = a.in()) {
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource(in, a.getMime())));
                }
                // Local data is marked base64 whatever its type.
                part.setHeader("Content-Transfer-Encoding", "base64");
            }
            // Both kinds of part get the attachment name as the file name.
            part.setFileName(a.getName());
            parts.addBodyPart(part);
        }
        message.setContent(parts);
    }

    public RequestBody build() throws Exception {
        // saveChanges fills in the headers derived from the content before writing.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        // The whole mail, attachments included, is held as one byte array.
        return RequestBody.create(MediaType.parse("message/rfc822"), out.toByteArray());
    }

    private static javax.mail.internet.InternetAddress[] convert(InternetAddress[] addresses) throws Exception {
        javax.mail.internet.InternetAddress[] out =
                new javax.mail.internet.InternetAddress[addresses == null ? 0 : addresses.length];
        // Each address keeps its personal name, encoded with UTF-8.
        for (int i = 0; i < out.length; i++) {
            out[i] = new javax.mail.internet.InternetAddress(addresses[i].getAddress(), addresses[i].getPersonal(),
                    "UTF-8");
        }
        return out;
    }
}
