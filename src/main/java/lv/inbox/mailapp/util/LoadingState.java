/*
 * Holds one listener slot. Registering a listener replaces the previous one, and nothing is
 * replayed to it. A setLoading call made while no listener is set is simply lost. The constructor
 * ignores its context.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

/**
 * Tells one listener when loading starts and stops.
 */
public class LoadingState {

    private LoadingStateChangeListener listener;

    public LoadingState(Context context) {
    }

    public void registerListener(LoadingStateChangeListener listener) {
        this.listener = listener;
    }

    public void unregisterListener() {
        this.listener = null;
    }

    public void setLoading(boolean loading) {
        if (listener != null) {
            listener.onLoadingStateChange(loading);
        }
    }

    public interface LoadingStateChangeListener {
        void onLoadingStateChange(boolean isLoading);
    }
}
