/*
 * Broadcast receiver that ignores the intent's contents and, on each broadcast, re-registers push
 * notifications for every account of the configured account type. On first receipt it injects its
 * fields from the application component. Then, for each account, reRegisterGCM returns early when
 * push is disabled. It switches push off when Google Play or Huawei mobile services are
 * unavailable. Otherwise it starts an asynchronous registration whose errors are only logged.
 */
package lv.inbox.mailapp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Guards injection per receiver instance, so a reused instance does not inject twice.
     */
    private boolean isInjected = false;

    @Inject
    public NotificationRegistrant.Factory notificationRegistrantFactory;

    @Inject
    public AccountManager accountManager;

    @Inject
    public AppConf appConf;

    private static final String TAG = UpdateReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isInjected) {
            MailAppApplication
                    .getComponent(context)
                    .inject(this);

            isInjected = true;
        }


        Account[] accounts = accountManager
                .getAccountsByType(appConf.getAccountType());

        for (Account account : accounts) {
            reRegisterGCM(context, account);
        }
    }

    private void reRegisterGCM(Context context, Account account) {

        // Prefs is taken from the component on every call instead of being an injected field.
        Prefs prefs = MailAppApplication
                .getComponent(context)
                .prefs();

        if (!prefs.isPushEnabled()) {
            return;
        }

        boolean servicesAvailable = AndroidUtils.isGooglePlayHuaweiMobileServicesAvailable(context);
        if (!servicesAvailable) {
            // Stores push as off, so later broadcasts return at the isPushEnabled check.
            prefs.setPushState(false);
        } else {
            notificationRegistrantFactory
                    .create(account)
                    .registerAsync(new NotificationRegistrant.RegistrationListener() {
                        // The returned registration id is not used here.
                        @Override
                        public void onRegistration(String regid) {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(TAG, "Error retrieving regid", throwable);
                        }
                    });
        }
    }

}
