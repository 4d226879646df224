/*
 * Wraps each EnvelopeDataSource call in a deferred Observable. Each Observable emits exactly one
 * value and then completes, or fails with whatever the wrapped call throws. Subscribing twice runs
 * the query or update twice. A Factory gives one wrapper per account name.
 */
package lv.inbox.mailapp.dal.envelope;

import android.database.Cursor;

import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import rx.Observable;

/**
 * Rx face of EnvelopeDataSource: each call runs when subscribed, on the subscriber's scheduler.
 */
public class RXEnvelopeDataSource {

    /**
     * Every call goes to this one source; the wrapper keeps no state of its own.
     */
    private final EnvelopeDataSource dataSource;

    public RXEnvelopeDataSource(EnvelopeDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The wrapper never closes the emitted Cursor; the subscriber has to.
     */
    public Observable<Cursor> getSingleEnvelopeCursor(long id) {
        return Observable.fromCallable(() -> dataSource.getSingleEnvelopeCursor(id));
    }

    /**
     * The lambda captures the rowIds reference, so changes made to the array before subscription
     * are seen by the query.
     */
    public Observable<Cursor> getCursorForRowIds(long[] rowIds, int flag) {
        return Observable.fromCallable(() -> dataSource.getCursorForRowIds(rowIds, flag));
    }

    public Observable<Cursor> getCursorForEnvelopesByFolderFlagAndQuery(String folder, int flag, String query) {
        return Observable.fromCallable(() -> dataSource.getCursorForEnvelopesByFolderFlagAndQuery(folder, flag, query));
    }

    public Observable<long[]> getMsgUidsByRowIds(long[] rowIds) {
        return Observable.fromCallable(() -> dataSource.getMsgUidsByRowIds(rowIds));
    }

    public Observable<Envelope> getEnvelopeByRowId(long rowId) {
        return Observable.fromCallable(() -> dataSource.getEnvelopeByRowId(rowId));
    }

    public Observable<Void> deleteByMsgUids(String folder, long[] msguids) {
        // The callable returns null, so the Observable emits a single null and completes. This
        // lets callers chain further steps on the end of the delete.
        return Observable.fromCallable(() -> {
            dataSource.deleteByMsgUids(folder, msguids);
            return null;
        });
    }

    public Observable<EnvelopeKey[]> getEnvelopeKeysByRowIds(long[] rowIds) {
        return Observable.fromCallable(() -> dataSource.getEnvelopeKeysByRowIds(rowIds));
    }

    public Observable<Integer> deleteByRowids(long[] rowIds) {
        return Observable.fromCallable(() -> dataSource.deleteByRowids(rowIds));
    }

    public Observable<Integer> removeFlag(long[] rowIds, int flag) {
        return Observable.fromCallable(() -> dataSource.removeFlag(rowIds, flag));
    }

    public Observable<Integer> addFlag(long[] rowIds, int flag) {
        return Observable.fromCallable(() -> dataSource.addFlag(rowIds, flag));
    }

    public Observable<Envelope[]> getEnvelopesByRowIds(long[] rowIds) {
        return Observable.fromCallable(() -> dataSource.getEnvelopesByRowIds(rowIds));
    }

    public Observable<long[]> idsForState(String folder, int state) {
        return Observable.fromCallable(() -> dataSource.idsForState(folder, state));
    }

    public Observable<Integer> setEnvelopeState(long[] ids, int state) {
        return Observable.fromCallable(() -> dataSource.setEnvelopeState(ids, state));
    }

    public Observable<Integer> setEnvelopeState(long id, int state) {
        return Observable.fromCallable(() -> dataSource.setEnvelopeState(id, state));
    }

    public interface Factory {
        RXEnvelopeDataSource create(String accountName);
    }
}
