/*
 * Chains RxContentObserver.fromContentUri into a query stream: a leading null item triggers the
 * first query, and every later change item triggers another.
 */
package lv.inbox.rx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * A cursor that follows its data: the factory is queried on subscribe and again after each change
 * notified on the uri, and every new cursor is emitted. The caller owns (and closes) the cursors.
 */
public class RxObservableCursor {

    public static Observable<Cursor> fromCursorFactory(Context context, Uri uri, Handler handler, Func0<Cursor> factory) {
        // observeOn moves factory.call() onto the io scheduler, so queries do not run on the
        // handler's thread.
        return RxContentObserver.fromContentUri(context, uri, handler)
                .startWith((Void) null)
                .onBackpressureLatest()
                .observeOn(Schedulers.io())
                .map(change -> factory.call());
    }
}
