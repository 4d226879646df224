/*
 * Defers the two outbox reads into Observables that emit one value each and rerun the read on
 * every subscription. A Factory gives one wrapper per account name.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.database.Cursor;

import rx.Observable;

/**
 * Rx face of OutboxDataSource: each call runs when subscribed.
 */
public class RXOutboxDataSource {

    private final OutboxDataSource dataSource;

    public RXOutboxDataSource(OutboxDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public Observable<Cursor> getCursorAllBy(Account account) {
        // The wrapper never closes the emitted Cursor; the subscriber has to.
        return Observable.fromCallable(() -> dataSource.getCursorBy(account));
    }

    public Observable<OutboxItem> findById(long id) {
        return Observable.fromCallable(() -> dataSource.findById(id));
    }

    public interface Factory {
        RXOutboxDataSource create(String accountName);
    }
}
