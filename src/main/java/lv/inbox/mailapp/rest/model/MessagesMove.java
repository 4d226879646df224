/*
 * Body that MailApiService.moveMessages posts. The source folder is in the path, so only the
 * target and the uids travel here.
 */
package lv.inbox.mailapp.rest.model;

/**
 * Body of a move: the uids of the source folder go to the target folder.
 */
public class MessagesMove {

    public String toFolder;
    public long[] msguids;

    public MessagesMove() {
    }

    public MessagesMove(String toFolder, long[] msguids) {
        this.toFolder = toFolder;
        this.msguids = msguids;
    }
}
