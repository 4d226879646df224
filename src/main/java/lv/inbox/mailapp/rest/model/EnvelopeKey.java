/*
 * Pairs a message uid with the folder that holds it, as the key of one server message. Instances
 * come only through create, since the constructor is private.
 */
package lv.inbox.mailapp.rest.model;

import java.io.Serializable;

/**
 * Identifies one message on the server: its uid within a folder.
 */
public class EnvelopeKey implements Serializable {

    private final long msguid;
    private final String folder;

    private EnvelopeKey(long msguid, String folder) {
        this.msguid = msguid;
        this.folder = folder;
    }

    public static EnvelopeKey create(long msguid, String folder) {
        return new EnvelopeKey(msguid, folder);
    }

    public long getMsguid() {
        return msguid;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public String toString() {
        // Reads as folder:uid, e.g. INBOX:42.
        return folder + ":" + msguid;
    }
}
