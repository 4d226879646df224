/*
 * Holds the server's sequence id alone; toString prints only that.
 */
package lv.inbox.mailapp.sync.contacts.response.entity;

/**
 * The server's answer to a contact delete.
 */
public class DeleteResponse {
    public long seqId;

    @Override
    public String toString() {
        return "DeleteResponse{seqId=" + seqId + "}";
    }
}
