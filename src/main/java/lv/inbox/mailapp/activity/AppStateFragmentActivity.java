/*
 * Base activity that injects shared dependencies, applies the user's theme and language, and
 * reports to ApplicationStateService while it is in the foreground. onResume binds to that
 * service, and registration happens once the binder arrives. onPause unbinds and unregisters, and
 * isRegistered keeps registerActivity and unRegisterActivity calls paired. On each resume the
 * activity also clears notifications through a broadcast and restarts MainActivity if
 * AuthenticationHelper reports an account other than the stored active user. The theme helpers
 * resolve colors and resource ids from the currently applied theme.
 */
package lv.inbox.mailapp.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.agconnect.crash.AGConnectCrash;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.ApplicationStateService;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.activity.main.LanguageContextWrapper;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.notification.NotificationRemovalBroadcastReceiver;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GemiusTracker;
import lv.inbox.mailapp.util.Prefs;

import rx.subscriptions.CompositeSubscription;

public abstract class AppStateFragmentActivity extends AppCompatActivity {
    @Inject
    public AppConf appConf;
    @Inject
    public Prefs prefs;
    @Inject
    public AuthenticationHelper authenticationHelper;
    @Inject
    public AccountManager accountManager;
    private final String TAG = AppStateFragmentActivity.class.getName();
    private ApplicationStateService applicationStateService;
    /**
     * Set only after a successful registerActivity and cleared only after unRegisterActivity, so
     * repeated register or unregister calls from different lifecycle paths do nothing extra.
     */
    private boolean isRegistered = false;
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;
    public CompositeSubscription subscriptions;
    /**
     * The context exactly as passed in, before the language wrapper is applied.
     */
    public Context originalContext;

    @Override
    public void attachBaseContext(Context newBase) {
        this.originalContext = newBase;
        // Wrapping the base context makes the resources this activity resolves use the user's
        // preferred language instead of the device default.
        super.attachBaseContext(LanguageContextWrapper.create(newBase, LanguageContextWrapper.getUserPreferLanguage(newBase)));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder service) {
            // With a null binder the service field stays unset, so register remains a no-op.
            if (service == null) return;
            applicationStateService = ((ApplicationStateService.LocalBinder) service).getService();
            register();
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Unregistering has to come before the field is cleared, because unregister needs the
            // service reference to call unRegisterActivity.
            unregister();
            applicationStateService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection must come first because setTheme reads prefs. The theme is set before
        // super.onCreate so the views created afterwards use it.
        MailAppApplication.getComponent(this).inject(this);
        setTheme(prefs.getTheme());
        super.onCreate(savedInstanceState);
        // Installed once for the process; each install adds watchers to the application.
        if (LeakCanary.installedRefWatcher() == RefWatcher.DISABLED) {
            LeakCanary.install(getApplication());
        }
        subscriptions = new CompositeSubscription();
        // These colors are read from the theme that was just applied.
        setStatusBarColor(getThemedPrimaryDark());
        getWindow().getDecorView().setBackgroundColor(getThemedBackground());
        setUserIdForCrashlytics();
        // When the launching intent carries an active-user extra, it is recorded as a crash-report
        // custom key.
        Optional.ofNullable(getIntent().getStringExtra(Prefs.ACTIVE_USER)).ifPresent(s -> FirebaseCrashlytics.getInstance().setCustomKey("account", s));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private void setUserIdForCrashlytics() {
        try {
            // Any failure here is logged and no user id is set, for example an empty active-user
            // name that Account rejects.
            String userId = accountManager.getUserData(new Account(prefs.getActiveUser(), appConf.getAccountType()), "id");
            // Google Play services is checked first, and the Huawei crash reporter is used only
            // when Play services is not available.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getContext()) == ConnectionResult.SUCCESS) {
                FirebaseCrashlytics.getInstance().setUserId(userId);
            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this.getContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                AGConnectCrash.getInstance().enableCrashCollection(true);
                AGConnectCrash.getInstance().setUserId(userId);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        restNotifications();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onPause also unregisters, and the isRegistered check turns the second call into a no-op.
        unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding is asynchronous, so the service may not be connected yet and the register call
        // below may do nothing. In that case onServiceConnected registers once the connection
        // arrives.
        bindService(new Intent(this, ApplicationStateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        restNotifications();
        register();
        GemiusTracker.track(this);
        // With no stored active user the account check is skipped.
        String activeUser = prefs.getActiveUser();
        if (activeUser != null) {
            reloadMainWhenUserChanges(new Account(activeUser, appConf.getAccountType()));
        }
    }

    public void reloadToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so MainActivity starts as
        // the only activity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void reloadMainWhenUserChanges(Account receivedAccount) {
        // Example: if the stored user is "a" and the helper emits account "b", MainActivity is
        // reloaded. An error from getAccount also reloads. The subscription is held so that
        // onDestroy can cancel it.
        subscriptions.add(authenticationHelper.getAccount(this).subscribe(
                account -> {
                    if (!account.equals(receivedAccount)) {
                        reloadToMain();
                    }
                },
                e -> reloadToMain()
        ));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bindService call in onResume, so every resume binds anew.
        unbindService(serviceConnection);
        unregister();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    private void unregister() {
        if (isRegistered == false) return;
        // If the service is gone, the flag is left unchanged.
        if (applicationStateService != null) {
            applicationStateService.unRegisterActivity();
            isRegistered = false;
        }
    }

    private void register() {
        if (isRegistered) return;
        if (applicationStateService != null) {
            applicationStateService.registerActivity();
            isRegistered = true;
        }
    }

    private void restNotifications() {
        Intent intent = new Intent(this, NotificationRemovalBroadcastReceiver.class);
        intent.setAction("notification.CLEAR_NOTIFICATION");
        sendBroadcast(intent);
    }

    public void reloadActivity(Intent intent) {
        // Adding these flags gives the same result as a bitwise OR, because each flag is a
        // distinct single bit.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void showExceptionToast(Throwable throwable) {
        CharSequence message = throwable.getMessage();
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists only from Lollipop onward, so the call is skipped on
        // older versions.
        if (AndroidUtils.isPostLollipop()) {
            getWindow().setStatusBarColor(color);
        }
    }

    public Context getContext() {
        // The application context is fetched lazily and cached after the first call.
        if (this.context == null) {
            this.context = getApplicationContext();
        }
        return this.context;
    }

    public int getThemedDrawable(int name) {
        // Returns 0 when the theme does not define the attribute. recycle returns the TypedArray
        // to the system after use.
        TypedArray arr = getTheme().obtainStyledAttributes(new int[]{name});
        int resId = arr.getResourceId(0, 0);
        arr.recycle();
        return resId;
    }

    public int getThemedPrimary() {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value. If the attribute is unset,
        // data keeps its default of 0.
        getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        return value.data;
    }

    public int getThemedPrimaryDark() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true);
        return value.data;
    }

    public int getThemedBackground() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    public abstract String gemiusId();
}
