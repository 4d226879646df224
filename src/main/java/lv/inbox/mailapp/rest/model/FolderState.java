/*
 * Holds the two IMAP values a quick sync starts from, sent to MailApiService.qsync as
 * highestmodseq and uidvalidity.
 */
package lv.inbox.mailapp.rest.model;

/**
 * IMAP sync state of a folder, as the server reports it and as the client stores it.
 */
public class FolderState {

    public long highestmodseq;
    public long uidvalidity;

    public FolderState() {
    }

    public FolderState(long highestmodseq, long uidvalidity) {
        this.highestmodseq = highestmodseq;
        this.uidvalidity = uidvalidity;
    }
}
