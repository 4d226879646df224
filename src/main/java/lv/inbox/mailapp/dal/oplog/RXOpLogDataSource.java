/*
 * Defers each OpLogDataSource call into an Observable that emits one value: the keys, the folder
 * or a single null, depending on the call. Callers can chain the queueing with other Rx steps.
 * Every subscription inserts the rows again, so subscribing twice queues the action twice.
 */
package lv.inbox.mailapp.dal.oplog;

import android.accounts.Account;

import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.rest.model.EnvelopeKey;
import rx.Observable;

/**
 * Rx face of OpLogDataSource: each call queues its action when subscribed.
 */
public class RXOpLogDataSource {

    private final OpLogDataSource dataSource;

    public RXOpLogDataSource(OpLogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * One delete entry per folder of the keys; emits the keys.
     */
    public Observable<EnvelopeKey[]> deleteMessage(EnvelopeKey[] keys) {
        return Observable.fromCallable(() -> {
            // Example: keys (INBOX, 5), (INBOX, 9), (Trash, 3) queue two delete rows, INBOX with
            // [5, 9] and then Trash with [3]. Empty keys queue nothing and still emit the empty
            // array.
            for (Map.Entry<String, List<Long>> entry : dataSource.getMessagesByFolder(keys).entrySet()) {
                long[] uids = new long[entry.getValue().size()];
                for (int i = 0; i < uids.length; i++) {
                    uids[i] = entry.getValue().get(i);
                }
                dataSource.deleteMessagesByFolder(entry.getKey(), uids);
            }
            return keys;
        });
    }

    public Observable<EnvelopeKey[]> flagMessage(EnvelopeKey[] keys, int flag, boolean set) {
        return Observable.fromCallable(() -> {
            dataSource.flagMessage(keys, flag, set);
            return keys;
        });
    }

    public Observable<Void> moveMessage(String fromFolder, String toFolder, long[] msguids) {
        // Emits a single null and completes once the move row has been inserted.
        return Observable.fromCallable(() -> {
            dataSource.moveMessage(fromFolder, toFolder, msguids);
            return null;
        });
    }

    public Observable<String> purgeAll(String folder) {
        return Observable.fromCallable(() -> {
            dataSource.purgeAll(folder);
            return folder;
        });
    }

    public interface Factory {
        RXOpLogDataSource create(Account account);
    }
}
