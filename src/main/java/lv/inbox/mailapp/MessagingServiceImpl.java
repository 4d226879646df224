/*
 * Handles push-messaging events for the mail accounts. onNewToken registers a new push token with
 * the server for every account of the app's account type, off the caller's thread, and onMessage
 * turns a data payload into either an ads setting change or a mail sync request. Both return early
 * when push is disabled in Prefs. Injection in the constructor must finish before either method
 * runs, since both read the injected fields.
 */
package lv.inbox.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import lv.inbox.mailapp.rest.model.GCMRegister;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.FolderNameCodec;
import lv.inbox.mailapp.util.Prefs;

public class MessagingServiceImpl {
    private static final String TAG = "MessagingServiceImpl";
    @Inject public Prefs prefs;
    @Inject public AppConf appConf;
    @Inject public PushApiService.Factory pushServiceFactory;
    @Inject public AccountManager am;
    @Inject public MailSyncRequester syncRequester;

    private Context context;

    /**
     * Each instance has one worker thread, so token registrations run one at a time in the order
     * they were submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public MessagingServiceImpl(Context context){
        // Injection fills prefs, appConf, pushServiceFactory, am and syncRequester; without it
        // both methods would read null fields.
        MailAppApplication.getComponent(context).inject(this);
        this.context = context;
    }

    public void onNewToken(final String refreshedToken, final String serviceType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if(!prefs.isPushEnabled())
                    return;

                // With no accounts of this type the loops do nothing and no request is sent.
                Account[] accounts = am.getAccountsByType(appConf.getAccountType());
                //FIXME: isPushEnabled is Application wide.
                List<String> addresses = new LinkedList<>();
                for(Account account:accounts){
                    addresses.add(account.name);
                }
                for(Account account:accounts) {
                    // Every registration carries the full address list, so with accounts a and b
                    // two requests are sent, each listing both.
                    GCMRegister registration = new
                            GCMRegister(refreshedToken, AndroidUtils.getId(context),
                            AndroidUtils.getDeviceName(), AndroidUtils.getAppVerionCode(context),
                            addresses,serviceType);
                    // The request is started once per account. Nothing here waits for the result;
                    // a failure is only logged.
                    pushServiceFactory.create(account).register(registration).subscribe(
                            r -> {}, e -> Log.e(TAG, "Push registration failed", e));
                }
            }
        });
    }

    public void onMessage(Context context,Map data) {

        if(!prefs.isPushEnabled()){
            Log.w(TAG,"Push is disabled, but got message");
            return;
        }
        // This is read before the empty check and is null when the payload has no email key.
        String email = (String) data.get("email");
        if(data.isEmpty()){
            Log.e(TAG, "NULL extras recieved, sync all accounts");
            syncRequester.requestSyncAllAccounts(appConf.getContentAuthority()
                    ,appConf.getAccountType(),context);
        }else {
            if(BuildConfig.DEBUG) Log.d(TAG,"Push extras: "+data);

            String action = (String) data.get("action");
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "TRUE"
            // enables ads, while "1", "yes" or a missing value disables them.
            if(action!=null && action.equals("ads")){
                String ads = (String) data.get("value");
                boolean enabled = Boolean.parseBoolean(ads);
                prefs.setAdsEnabled(enabled);
            } else {
                // Any other payload syncs the named mailbox of the given email after
                // FolderNameCodec decodes the name.
                String mbox = (String) data.get("mailbox");
                mbox = FolderNameCodec.decode(mbox);
                syncRequester.requestSyncAccount(email,mbox,context
                        ,appConf.getContentAuthority(),appConf.getAccountType());
            }
        }
    }
}
