/*
 * Mirrors a folder as the server lists it: counters, IMAP sync values and a push switch. It also
 * maps default folders to translated names through the table in FolderOpsKt. isWasteFolder tells
 * whether a full path is trash or spam.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;

import lv.inbox.v2.folders.data.FolderOpsKt;

/**
 * A mail folder as the server lists it. fullname is the path ("INBOX/sent"), name the last part.
 */
public class Folder {

    public String name;
    public String fullname;
    /**
     * unread and recent are message counts. highestmodseq and uidvalidity are the same sync values
     * that FolderState carries.
     */
    public long unread;
    public long recent;
    public long highestmodseq;
    public long uidvalidity;
    /**
     * This value stays in place when the no-argument constructor is used and nothing sets the
     * field.
     */
    public boolean pushEnabled = true;

    public Folder() {
    }

    public Folder(String name, String fullname, long unread, long recent, long highestmodseq, long uidvalidity, boolean pushEnabled) {
        this.name = name;
        this.fullname = fullname;
        this.unread = unread;
        this.recent = recent;
        this.highestmodseq = highestmodseq;
        this.uidvalidity = uidvalidity;
        this.pushEnabled = pushEnabled;
    }

    public String getFullname() {
        return fullname;
    }

    /**
     * The translated name of a default folder, else the name as stored.
     */
    public String getName(Context context) {
        // Looks up the trimmed name in the default-folder table, or the fullname when name is
        // null. A name " X " finds the same entry as "X".
        Integer res = FolderOpsKt.getFolders().get(name == null ? fullname : name.trim());
        // With no entry the raw, untrimmed name is returned, which is null when only fullname was
        // set.
        return res == null ? name : context.getString(res);
    }

    /**
     * Trash and spam: their messages are deleted for good, not moved.
     */
    public static boolean isWasteFolder(String fullname) {
        // Compared with equals on the full path, so only an exact path match counts.
        return FolderOpsKt.FULL_MAILBOX_TRASH.equals(fullname) || FolderOpsKt.FULL_MAILBOX_SPAM.equals(fullname);
    }

    /**
     * Body of a rename: the new full name.
     */
    public static class FolderUpdate {
        public final String fullname;

        public FolderUpdate(String fullname) {
            this.fullname = fullname;
        }
    }
}
