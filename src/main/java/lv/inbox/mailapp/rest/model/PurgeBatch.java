/*
 * Names one account and one folder. A batch sends one entry for each folder to empty.
 */
package lv.inbox.mailapp.rest.model;

/**
 * One entry of a batch purge: every message of the folder is removed.
 */
public class PurgeBatch {

    public String account;
    public String folder;

    public PurgeBatch() {
    }

    public PurgeBatch(String account, String folder) {
        this.account = account;
        this.folder = folder;
    }
}
