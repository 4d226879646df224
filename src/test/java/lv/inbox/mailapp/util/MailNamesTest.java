/*
 * Each test drives one parser: MailTo.parse on a mailto Uri, FolderNameCodec.decode on folder
 * names, and EmailAddress.from on a typed address. Each compares the parsed fields with literal
 * values.
 */
package lv.inbox.mailapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lv.inbox.mailapp.rest.model.EmailAddress;

/**
 * Parsing of the names that reach the app from outside: mailto links, pushed folder names and
 * typed addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class MailNamesTest {

    @Test
    public void mailtoGivesRecipientsSubjectAndBody() {
        // The to-list is comma-separated before the query. Subject, cc and body are query
        // parameters with percent escapes: %20 is a space, %22 and %3C/%3E are the quotes and
        // angle brackets around the cc name, and %26 is an ampersand inside the body rather than a
        // parameter separator.
        Uri uri = Uri.parse("mailto:ann@mail.example,bob@mail.example?subject=Hi%20there&cc=%22Cy%20C%22%20%3Ccy@mail.example%3E&body=a%26b");
        MailTo mailTo = MailTo.parse(uri);
        assertEquals(2, mailTo.getTo().length);
        assertEquals("bob@mail.example", mailTo.getTo()[1].getAddress());
        assertEquals("Cy C", mailTo.getCc()[0].getPersonal());
        assertEquals("Hi there", mailTo.getSubject());
        assertEquals("a&b", mailTo.getBody());
    }

    @Test
    public void pushedFolderNamesAreDecodedFromModifiedUtf7() {
        assertEquals("INBOX/Vēstules", FolderNameCodec.decode("INBOX/V&ARM-stules"));
        // In modified UTF-7, "&-" stands for a literal ampersand, so "A&-B" must decode to "A&B".
        assertEquals("INBOX/A&B", FolderNameCodec.decode("INBOX/A&-B"));
    }

    @Test
    public void typedAddressIsParsedOrRefused() {
        EmailAddress address = EmailAddress.from("Ann Bērziņa <ann@mail.example>");
        assertEquals("Ann Bērziņa", address.getPersonal());
        assertEquals("ann@mail.example", address.getAddress());
        // A malformed address is expected to give null rather than throw.
        assertNull(EmailAddress.from("ann@@"));
    }
}
