/*
 * Sets up logging, notification channels, the tracker and a connectivity receiver at process
 * start, and builds the dependency component lazily for all callers.
 */
package lv.inbox.mailapp;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import lv.inbox.mailapp.notification.ChannelManager;
import lv.inbox.mailapp.util.GemiusTracker;
import lv.inbox.v2.NetworkChangeBroadcastReceiver;

import timber.log.Timber;

/**
 * The application named in the manifest. It holds the one DaggerMailAppComponent that every
 * activity, fragment, service and receiver reaches through getComponent(context).
 */
public class MailAppApplication extends Application {
    private MailAppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        // Planted once per process, however often the application is created (as in tests).
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        try {
            ChannelManager.init(this);
        } catch (SecurityException e) {
            // A custom tone the app may not read leaves the channels as they are.
            Timber.e(e, "Notification channels not created");
        }
        GemiusTracker.init(this);
        // Sends the queued outbox when the device gets a network; since API 24 only a receiver
        // registered at run time hears of it.
        IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 the flag overload is used, and RECEIVER_NOT_EXPORTED limits senders to the
        // system and this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new NetworkChangeBroadcastReceiver(), connectivity, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new NetworkChangeBroadcastReceiver(), connectivity);
        }
    }

    /**
     * Any context of this app will do: activities, services, receivers' contexts and the
     * application itself all lead to the same component. It is built on first use, so a receiver
     * or provider that runs before onCreate still gets it.
     */
    public static MailAppComponent getComponent(Context context) {
        // A context whose application object is not this class would throw ClassCastException
        // here.
        MailAppApplication app = (MailAppApplication) context.getApplicationContext();
        // Locking on the application object means concurrent first calls from several threads
        // build only one component.
        synchronized (app) {
            if (app.component == null) {
                // The module receives the application object, not the caller's context.
                app.component = DaggerMailAppComponent.builder().mailAppModule(new MailAppModule(app)).build();
            }
            return app.component;
        }
    }
}
