/*
 * Forwards lifecycle events to an EnvelopeListFragment: ON_START calls its appInForeground, and
 * when a logger is given, the call happens only if the logger approves it. Calls made for
 * any-event observers, and all other events, do nothing.
 */
package lv.inbox.mailapp.activity.main;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adaptor class for EnvelopeListFragment to handle methods with @OnLifecycleEvent annotation.
 */

public class EnvelopeListFragment_LifecycleAdapter implements GeneratedAdapter {
    public final EnvelopeListFragment mReceiver;

    public EnvelopeListFragment_LifecycleAdapter(EnvelopeListFragment receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No handler here listens for every event, so an any-event pass returns at once.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("appInForeground", 1)) {
                mReceiver.appInForeground();
            }
            return;
        }
    }
}
