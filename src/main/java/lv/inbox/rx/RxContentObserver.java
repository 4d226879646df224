/*
 * Each subscriber gets its own observer. onChange ignores selfChange and which uri changed, so the
 * items carry no data and only signal that something changed.
 */
package lv.inbox.rx;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import rx.Emitter;
import rx.Observable;

/**
 * Emits (null) each time the content under the uri, or under any path below it, changes. The
 * observer lives while subscribed and is called on the handler's thread.
 */
public class RxContentObserver {

    public static Observable<Void> fromContentUri(Context context, Uri uri, Handler handler) {
        // LATEST keeps only the newest pending item, which loses nothing because every item is the
        // same null.
        return Observable.create(emitter -> {
            ContentObserver observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    emitter.onNext(null);
                }
            };
            context.getContentResolver().registerContentObserver(uri, true, observer);
            emitter.setCancellation(() -> context.getContentResolver().unregisterContentObserver(observer));
        }, Emitter.BackpressureMode.LATEST);
    }
}
