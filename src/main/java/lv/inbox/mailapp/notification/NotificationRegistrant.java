/*
 * Registration runs on an io thread. It fetches a push token, lists the names of all accounts,
 * posts both to the push API and waits for the answer, and only then stores the token and sets the
 * registered flag. A failure at any step skips the storing and reaches the listener's onError.
 */
package lv.inbox.mailapp.notification;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.aaid.HmsInstanceId;

import java.util.ArrayList;
import java.util.List;

import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers this device for push with the server for one account: the token of the push service
 * that is there (Firebase when Play services are, else HMS) goes to the server together with the
 * addresses of all accounts. A registration that got through is remembered (reg id in Prefs, the
 * account's registered flag).
 */
public class NotificationRegistrant {

    /**
     * Scope passed to the HMS token request.
     */
    public static final String HMS_TOKEN_SCOPE = "HCM";

    private final Context context;
    private final Prefs prefs;
    private final UserPrefs userPrefs;
    private final PushApiService pushApiService;

    public interface Factory {
        NotificationRegistrant create(Account account);
    }

    public interface RegistrationListener {
        void onRegistration(String regid);

        void onError(Throwable t);
    }

    public NotificationRegistrant(Context context, Prefs prefs, UserPrefs userPrefs, PushApiService pushApiService) {
        this.context = context;
        this.prefs = prefs;
        this.userPrefs = userPrefs;
        this.pushApiService = pushApiService;
    }

    /**
     * Works off the main thread; the listener is called back on the main thread.
     */
    public void registerAsync(RegistrationListener listener) {
        // The subscription is not kept, so the work cannot be unsubscribed once started.
        Observable.fromCallable(this::register)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::onRegistration, listener::onError);
    }

    private String register() throws Exception {
        // Tasks.await blocks until the token arrives and may not run on the main thread; the io
        // scheduler in registerAsync provides that.
        String token = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                ? Tasks.await(FirebaseMessaging.getInstance().getToken())
                : HmsInstanceId.getInstance(context).getToken(null, HMS_TOKEN_SCOPE);
        List<String> addresses = new ArrayList<>();
        // All accounts from prefs are listed, so one registration covers every address on the
        // device.
        for (Account account : prefs.getAllAccounts()) {
            addresses.add(account.name);
        }
        // Blocks until the call finishes and discards the response. An error surfaces as an
        // exception, so the lines below run only after a successful call.
        pushApiService.register(AndroidUtils.getGCMRegister(token, context, addresses)).toBlocking().lastOrDefault(null);
        prefs.storeRegId(token);
        userPrefs.setRegisteredWithGCM(true);
        return token;
    }
}
