/*
 * Splits a mailto: URI into recipients, cc, subject and body for the compose screen, and parses
 * the recipients into Address arrays only when they are asked for.
 */
package lv.inbox.mailapp.util;

import android.net.Uri;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

/**
 * A parsed mailto: URI (RFC 6068): recipients before "?", then subject, body, to and cc fields.
 */
public class MailTo {

    private static final String SCHEME = "mailto";

    /**
     * to and cc start empty rather than null, so join and addresses can call isEmpty and trim
     * without a null check.
     */
    private String to = "";
    private String cc = "";
    private String subject;
    private String body;

    public static boolean isMailTo(Uri uri) {
        return uri != null && SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static MailTo parse(Uri uri) {
        MailTo mailTo = new MailTo();
        // The still-encoded part is split, so an escaped '?', '&' or '=' inside a value cannot
        // break the fields apart; each piece is decoded only afterwards.
        String part = uri.getEncodedSchemeSpecificPart();
        int q = part.indexOf('?');
        mailTo.to = Uri.decode(q < 0 ? part : part.substring(0, q));
        if (q >= 0) {
            // "mailto:a?to=b&subject=Hi%20there" gives to "a,b" and subject "Hi there".
            for (String field : part.substring(q + 1).split("&")) {
                int eq = field.indexOf('=');
                // A field without '=' is skipped, and unknown keys are ignored.
                if (eq < 0) continue;
                // Keys are matched case-insensitively; a repeated subject or body keeps its last
                // value, while repeated to and cc values accumulate.
                String key = field.substring(0, eq).toLowerCase();
                String value = Uri.decode(field.substring(eq + 1));
                if (key.equals("subject")) mailTo.subject = value;
                else if (key.equals("body")) mailTo.body = value;
                else if (key.equals("to")) mailTo.to = join(mailTo.to, value);
                else if (key.equals("cc")) mailTo.cc = join(mailTo.cc, value);
            }
        }
        return mailTo;
    }

    private static String join(String list, String value) {
        return list.isEmpty() ? value : list + "," + value;
    }

    private static Address[] addresses(String list) {
        // A blank list yields an empty array without calling the parser.
        return list.trim().isEmpty() ? new Address[0] : InternetAddress.parse(list);
    }

    public Address[] getTo() {
        return addresses(to);
    }

    public Address[] getCc() {
        return addresses(cc);
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        // Shows the decoded to list only, extra to fields included, with no cc, subject or body.
        return "mailto:" + to;
    }
}
