/*
 * Handles a broadcast asking to remove an account. It unregisters the device from push messages
 * using the removed account's credentials, then deletes that account's stored access token, local
 * data and prefs, and refreshes home-screen widgets. Dependencies are injected on the first
 * onReceive. The network call and cleanup run as one Rx chain on the IO scheduler, with results
 * observed on the main thread. The subscription is held in a CompositeSubscription that is
 * unsubscribed when the chain completes.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.widget.InboxAppWidgetProvider;
import lv.inbox.mailapp.dal.account.AccountDataSource;
import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.FolderRepository;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class AccountChangedReciever extends BroadcastReceiver {
    public static final String TAG = AccountChangedReciever.class.getName();
    /**
     * Per-instance flag, so each receiver instance is injected once, on its first broadcast.
     */
    public boolean isInjected = false;

    @Inject public AppConf appConf;
    @Inject public AccountManager am;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject public FolderRepository folderRepository;

    public CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Injection must happen before am, appConf or serviceBuilderFactory is read below.
        if (!isInjected) {
            MailAppApplication.getComponent(context).inject(this);
            isInjected = true;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // The broadcast carries an "operation" string and a parcelable "account". Only "remove"
        // starts any work; other operations are ignored.
        String operation = bundle.getString("operation");
        final Account account = bundle.getParcelable("account");
        if (account != null) {
            if (operation != null && operation.equals("remove")) {
                final Prefs prefs = MailAppApplication.getComponent(context).prefs();
                final List<String> emails = new LinkedList<>();
                // Collects the names of every other account of the app's type. For example, with
                // accounts a, b and c and b being removed, emails is [a, c]. The list goes into
                // the GCMRegister along with the stored registration id.
                for (Account other : am.getAccountsByType(appConf.getAccountType())) {
                    if (!other.equals(account)) {
                        emails.add(other.name);
                    }
                }

                GCMRegister gcmRegister = AndroidUtils.getGCMRegister(prefs.getRegId(), context, emails);
                // The service is built for the removed account, so the unregister request uses
                // that account's credentials.
                PushApiService pushService = serviceBuilderFactory
                    .create(appConf.getMapiEndpoint(), Optional.of(account))
                    .build(PushApiService.class);

                subscriptions.add(
                    pushService
                        .unregisterByDeviceIdWithToken(gcmRegister.deviceId)
                        // The account may be gone by now, so its token and the unregister call
                        // can fail; its local data is dropped all the same.
                        .onErrorReturn(th -> null)
                        .flatMap(v -> {
                            // Runs on the IO thread after the unregister call, or after its error
                            // has been turned into null.
                            prefs.removeAccessTokenForAccount(account.name);
                            // Wraps the blocking local cleanup so that it runs on the IO scheduler
                            // set below and signals completion once it is done.
                            return Observable.create(subscriber -> {
                                AccountDataSource.dropDataForAccount(
                                    context.getContentResolver(),
                                    account,
                                    appConf,
                                    folderRepository
                                );
                                Prefs.dropDataForAccount(context, account);
                                // Failures while refreshing widgets are logged and swallowed, so
                                // onCompleted below is still reached.
                                try {
                                    AppWidgetManager wm = AppWidgetManager.getInstance(context);
                                    final List<AppWidgetProviderInfo> infos = wm.getInstalledProviders();
                                    for (final AppWidgetProviderInfo info : infos) {
                                        // Passes every widget id of every installed provider on
                                        // the device to InboxAppWidgetProvider.updateAppWidget.
                                        for (final int appWidgetId : wm.getAppWidgetIds(info.provider)) {
                                            InboxAppWidgetProvider.updateAppWidget(context, wm, appWidgetId);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Weird error, while processing widgets: " + e.getMessage());
                                }
                                subscriber.onCompleted();
                            });
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            x -> {},
                            th -> {},
                            subscriptions::unsubscribe
                        )
                );

            }
        } else {
            // Broadcasts that carry no account are logged and otherwise ignored.
            Log.e(TAG,"Recieved null account");
        }
    }
}
