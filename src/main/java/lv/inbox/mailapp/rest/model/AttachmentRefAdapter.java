/*
 * Presents a server-side Attachment as a ComposeAttachment. Name, mime, size, id and href come
 * from the wrapped attachment; folder and msguid come from the constructor. Every local-file hook
 * (URI, stream, update) is empty, and isRef true with isLocal false marks it as a reference.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.Serializable;

/**
 * An attachment of the message being forwarded. It is not uploaded: the server copies it from
 * the original message, named by folder, msguid and attachment id.
 */
public class AttachmentRefAdapter implements ComposeAttachment, Serializable {

    private final Attachment attachment;
    private final String folder;
    private final long msguid;

    public AttachmentRefAdapter(Attachment attachment, String folder, long msguid) {
        this.attachment = attachment;
        this.folder = folder;
        this.msguid = msguid;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    /**
     * Ignored, since a reference has no local file behind it.
     */
    @Override
    public void setUri(Uri uri) {
    }

    @Override
    public String getHref() {
        return attachment.href;
    }

    @Override
    public int getId() {
        return attachment.id;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRef() {
        return true;
    }

    @Override
    public String getName() {
        return attachment.name;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getMime() {
        return attachment.mime;
    }

    @Override
    public long getMsguid() {
        return msguid;
    }

    @Override
    public String getFolder() {
        return folder;
    }

    @Override
    public long getSize() {
        return attachment.size;
    }

    @Override
    public long mimeSize() {
        // Adds 37 percent of the size, with the cast dropping the fraction: 1000 gives 1000 + 370
        // = 1370, and 10 gives 10 + 3 = 13.
        return attachment.size + (long) (attachment.size * .37);
    }

    /**
     * No local stream: the content stays on the server.
     */
    @Override
    public InputStream in() {
        return null;
    }

    /**
     * Nothing to refresh; the wrapped attachment stays as given.
     */
    @Override
    public void update(Context ctx) {
    }
}
