package lv.inbox.mailapp;

import android.app.Application;
import android.content.Context;

import lv.inbox.mailapp.notification.ChannelManager;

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
        Timber.plant(new Timber.DebugTree());
        try {
            ChannelManager.init(this);
        } catch (SecurityException e) {
            // A custom tone the app may not read leaves the channels as they are.
            Timber.e(e, "Notification channels not created");
        }
    }

    /**
     * Any context of this app will do: activities, services, receivers' contexts and the
     * application itself all lead to the same component. It is built on first use, so a receiver
     * or provider that runs before onCreate still gets it.
     */
    public static MailAppComponent getComponent(Context context) {
        MailAppApplication app = (MailAppApplication) context.getApplicationContext();
        synchronized (app) {
            if (app.component == null) {
                app.component = DaggerMailAppComponent.builder().mailAppModule(new MailAppModule(app)).build();
            }
            return app.component;
        }
    }
}
