/*
 * Turns Android broadcasts into RxJava Observables of Intent. Both factories build a fresh
 * BroadcastReceiver through receiver() for each subscription. They register it with either the
 * Context or LocalBroadcastManager and tie unregistration to the emitter's cancellation. Each
 * subscriber thus has its own registration, lasting exactly as long as its subscription, and
 * intents are delivered on the main thread.
 */
package lv.inbox.rx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rx.Emitter;
import rx.Observable;

/**
 * Broadcasts as an Observable: the receiver is registered on subscribe and unregistered on
 * unsubscribe.
 */
public class RxBroadcast {

    /**
     * App-internal broadcasts sent with Context.sendBroadcast.
     */
    public static Observable<Intent> fromBroadcast(Context context, IntentFilter filter) {
        // BUFFER queues every intent that arrives before the subscriber has requested it, so none
        // is dropped.
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = receiver(emitter);
            // From API 33 the receiver is registered as not exported, so other apps cannot deliver
            // to it; older releases use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            emitter.setCancellation(() -> context.unregisterReceiver(receiver));
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * Broadcasts sent through LocalBroadcastManager.
     */
    public static Observable<Intent> fromLocalBroadcast(Context context, IntentFilter filter) {
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = receiver(emitter);
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.registerReceiver(receiver, filter);
            emitter.setCancellation(() -> manager.unregisterReceiver(receiver));
        }, Emitter.BackpressureMode.BUFFER);
    }

    private static BroadcastReceiver receiver(Emitter<Intent> emitter) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                emitter.onNext(intent);
            }
        };
    }
}
