/*
 * Describes one attachment of a mail being composed so that MailerRequestBuilder can write it: a
 * local one is read through in() with getMime, a reference (isRef) is sent as its getHref URL, and
 * both carry getName.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * An attachment of a mail being written: a local file, or a reference to an attachment of the
 * message that is forwarded.
 */
public interface ComposeAttachment {

    Uri getUri();

    void setUri(Uri uri);

    String getHref();

    int getId();

    boolean isLocal();

    boolean isRef();

    String getName();

    String getDisplayName();

    String getMime();

    long getMsguid();

    String getFolder();

    long getSize();

    long mimeSize();

    InputStream in();

    void update(Context ctx);
}
