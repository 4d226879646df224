/*
 * Builds the authenticator once in onCreate, and every bind returns its binder, so all
 * AccountManager calls reach that one instance.
 */
package lv.inbox.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands AccountManager the InboxAccountAuthenticator for this app's account type
 * (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {
    private InboxAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new InboxAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
