/*
 * Runs the main mail screen for one account. On create it applies the user's language, reads the
 * cached account and builds a FolderViewModel bound to that account. It then sets the layout, puts
 * a message list fragment in the main frame and wires the folder drawer, before running push
 * registration, push-service and calendar-permission checks and the changelog flow. Without a
 * cached account it asks AuthenticationHelper for one and restarts itself when that resolves.
 * Folder picks from the drawer, notifications and new intents all end in a fresh
 * EnvelopeListFragment built from FragmentArgs. Account add, switch and logout restart the
 * activity in a cleared task.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableMap;
import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import de.cketti.library.changelog.NewChangeLog;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.android.avatar.LetterTileProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.PushNotificationsFolderListDialog;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.retrofit.Oauth2ApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.mailapp.versioncheck.VersionService;
import lv.inbox.mailapp.view.BadgedDrawerArrowDrawable;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderListFragmentBuilder;
import lv.inbox.v2.folders.FolderRecyclerViewAdapter;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.main.FolderDrawer;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Serves as listener for the move-to dialog, the folder list and the adapter's selected-folder
 * query, and each of these routes to the message list fragment in message_list_frame.
 */
@SuppressWarnings("ConstantConditions")
public class MainActivity extends AppStateFragmentActivity
        implements MoveToDialogFragment.FolderChooserDialogListener,
        FolderListFragment.FolderSelectedListener, FolderRecyclerViewAdapter.SelectedFolderProvider {

  private static final String TAG = MainActivity.class.getName();

  /**
   * Request code handed to the Play services error dialog in checkPlayServices.
   */
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  /**
   * Names both the SharedPreferences file and the key inside it that holds epoch millis read by
   * isTimeToShow; a missing entry reads as 0.
   */
  public static final String FOLDER_LIST_NOTIFICATION_DIALOG = "folder_list_notification_dialog";
  /**
   * A count of days, used with Duration.ofDays in isTimeToShow.
   */
  public static final int THREE_MONTHS = 90;

  /**
   * App locale code to web-app language code, used in both directions: the system language is
   * turned into web form in languageChangeDialog, and list values are turned into web form in
   * getLanguageValue.
   */
  public Map<String, String> changedLanguageValueToWeb = ImmutableMap.of("et", "ee", "bn", "bd", "pa", "pk");

  /**
   * Guard for initFolderList: once set, later calls return without adding another fragment.
   */
  private Fragment             flistFrag;
  /**
   * Latest list fragment created here; onAction, selectedFolder and the language snackbar read it,
   * so they need initListFragment to have run, which happens only on the cached-account path of
   * onCreate.
   */
  private EnvelopeListFragment envelopeListFrag;
  @Nullable
  private ActionBarDrawerToggle             drawerToggle;
  private DrawerLayout                      drawerLayout;
  private DrawerArrowDrawable               arrowDrawable;
  private BadgedDrawerArrowDrawable         badgedArrowDrawable;
  /**
   * Last value from getHasRecent, kept so the drawer listener can redraw the matching arrow on
   * open and close.
   */
  private boolean hasRecentCache;
  private FolderViewModel                   folderViewModel;
  private FolderDrawer                      folderDrawer;
  private MaterialDrawerSliderView          slider;

  @Inject
  public UserPrefs.Factory                userPrefsFactory;
  @Inject
  public MailSyncRequester                syncRequester;
  @Inject
  public AppConf                          appConf;
  @Inject
  public AuthenticationHelper             authenticationHelper;
  @Inject
  public AvatarProvider                   avatarProvider;
  @Inject
  public LetterTileProvider               letterTileProvider;
  @Inject
  public NotificationRegistrant.Factory   notificationRegistrationFactory;
  @Inject
  public ServiceBuilder.Factory           serviceBuilderFactory;
  @Inject
  public Prefs                            prefs;
  @Inject
  public SyncPermissions                  permissions;
  @Inject
  public Application                      application;
  @Inject
  public VersionService                   versionService;
  @Inject
  public OkHttpClient                     okHttpClientBuilder;
  @Inject
  public AccountManager                   accountManager;
  @Inject
  public Logger                           logger;

  /**
   * Set only when the calendar permission is asked; onRequestPermissionsResult ignores results
   * while it is null.
   */
  private       Account currentAccount;

  /**
   * Opens the folder the intent names (INBOX when it names none). The push row ids come from
   * prefs. The intent extra is only checked for presence; its own values are not used.
   */
  private void initListFragment(Account account) {
    try {
      long[] pendingRowIds = null;
      if (getIntent().getLongArrayExtra(NotificationBroadcastReceiver.NEW_ROW_IDS) != null) {
        pendingRowIds = MailAppApplication.getComponent(getContext()).prefs().getPendingRowIds();
      }
      FragmentArgs.ArgBuilder fragArgs = FragmentArgs.ArgBuilder.newInstance()
              .setAccount(account)
              .setFolder(getIntent().getStringExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME()))
              .setNewIdsFromPush(pendingRowIds);
      envelopeListFrag = EnvelopeListFragment.newInstance(fragArgs);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.replace(R.id.message_list_frame, envelopeListFrag);
      // commitAllowingStateLoss lets this run from onNewIntent after state may already be saved,
      // where commit would throw; the change can then be lost on restore.
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      Log.e(TAG, "FAILURE TO INIT FRAGMENT", e);
    }
  }

  /**
   * onAction runs on the current list before it is replaced. Only the unread-filter path sets
   * the unread filter flag and closes the drawer.
   */
  @Override
  public void onFolderSelected(String folder, Account account, boolean showUnread) {
    onAction();
    FragmentArgs.ArgBuilder argBuilder = FragmentArgs.ArgBuilder.newInstance().setFolder(folder)
            .setAccount(account);

    if (showUnread) {
      argBuilder.setFilterFlag(Envelope.BIT_FLAG_UNSEEN);
      drawerLayout.closeDrawer(GravityCompat.START, true);
    }
    envelopeListFrag = EnvelopeListFragment.newInstance(argBuilder);

    // Plain commit here, since this path comes from user clicks while the activity is resumed.
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    ft.replace(R.id.message_list_frame, envelopeListFrag);
    ft.commit();
  }

  @Override
  public void onResume() {
    super.onResume();
    AccountManager ac = AccountManager.get(this);
    // Only the first account of the app's type is checked; with none, no network, sync or version
    // check runs on resume.
    Account accounts[] = ac.getAccountsByType(appConf.getAccountType());
    if (accounts.length > 0) {
      checkNetwork(accounts[0]);
    }
    LanguageContextWrapper.create(getContext(), LanguageContextWrapper.getUserPreferLanguage(getContext()));
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Applies the user's preferred language to this activity's resources before injection and
    // layout, so later string lookups use it; the wrapper is built once for the configuration and
    // once for the display metrics.
    this.getResources().updateConfiguration(LanguageContextWrapper.create(this, LanguageContextWrapper.getUserPreferLanguage(getContext())).getResources().getConfiguration(),
            LanguageContextWrapper.create(this, LanguageContextWrapper.getUserPreferLanguage(getContext())).getResources().getDisplayMetrics());
    LanguageContextWrapper.create(getContext(), LanguageContextWrapper.getUserPreferLanguage(getContext()));

    // Injection must come before any use of the @Inject fields, starting with appConf in
    // deleteAllAccountOnFirstRun.
    MailAppApplication.getComponent(getContext())
            .inject(this);
    deleteAllAccountOnFirstRun();
    // An intent that names an account of this app (the widget's) opens that account.
    String named = getIntent().getStringExtra(Prefs.ACTIVE_USER);
    if (named != null && authenticationHelper.isValidAccount(named)) {
      prefs.setActiveUser(named);
    }
    // Null when no account is cached, which sends control to the sign-in branch at the end.
    Account account = authenticationHelper.getCachedAccount();
    if (account != null) {
      // The custom factory passes application and account into FolderViewModel; ViewModelProvider
      // returns the existing instance across configuration changes, so the account captured at
      // first creation is kept.
      folderViewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
          return (T) new FolderViewModel(application, account);
        }
      }).get(FolderViewModel.class);
      MailSyncAdapter.enableSyncOnce(account, appConf.getContentAuthority(), this);

      // Order matters: initLayout sets the content view holding the frames, and initDrawer calls
      // selectedFolder(), which reads the fragment that initListFragment creates just before.
      initLayout(account);
      initListFragment(account);
      initDrawer(account, savedInstanceState);

      registerGCM(account);
      checkGCM();
      checkIsCalendarPermissionAsked(account);

      NewChangeLog changeLog = new NewChangeLog(this);
      AlertDialog alertDialogChangeLog = changeLog.getLogDialog();
      // Back on key up dismisses the changelog and calls skipLogDialog; returning true consumes
      // the key so the default handling does not also run.
      alertDialogChangeLog.setOnKeyListener((di, keyCode, e) -> {
        if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
          alertDialogChangeLog.dismiss();
          changeLog.skipLogDialog();
          return true;
        }
        return false;
      });
      // Every dismissal of the changelog, the back path included, leads on to the language check.
      alertDialogChangeLog.setOnDismissListener(dialog -> languageChangeDialog(account));

      // Shown only when NewChangeLog reports a first run and has entries; Plus accounts that are
      // due see the folder push dialog first, and its continue button then opens the changelog.
      if (changeLog.isFirstRun() && !changeLog.getChangeLog(false).isEmpty()) {
        try {
          if (prefs.isMailPlusAccount(account) && isTimeToShow()) {
            showFolderPushNotificationDialog(alertDialogChangeLog);
          } else {
            alertDialogChangeLog.show();
          }
        } catch (Exception e) {
          // Failures while showing are logged so that onCreate still finishes.
          logger.e(TAG, "Failed to show changelog", e);
        }
      }
    } else {
      // On success the activity restarts so that onCreate runs again with the account now cached.
      // A cancel closes the activity. Any other error shows its message and restarts as well.
      subscriptions.add(authenticationHelper.getAccount(this)
          .subscribe(a -> reloadActivity(new Intent(MainActivity.this, MainActivity.class)), e -> {
            if (e instanceof OperationCanceledException) {
              finish();
            } else {
              Log.e(TAG, "Got error while fetching account", e);
              if (e.getMessage() != null) {
                Toast.makeText(getContext(), "EFrror: " + e.getMessage(), Toast.LENGTH_SHORT).show();
              }
              reloadActivity(new Intent(MainActivity.this, MainActivity.class));
            }
          })
      );
    }

  }

  private void languageChangeDialog(Account account) {
    AccountManager accountManager = AccountManager.get(getContext());
    // Account user data key holding the web app's language code; null when the account has none.
    String webAppLanguage = accountManager.getUserData(account, "language");

    // Prompts when the system language differs from the account's web-app language, or when the
    // user has picked an in-app language. A null account language never equals the system one, so
    // it also prompts.
    // The system language is compared in its web-app form, for example "et" as "ee".
    String systemLanguage = LanguageContextWrapper.systemLocal(getContext().getResources().getConfiguration()).getLanguage();
    if (changedLanguageValueToWeb.containsKey(systemLanguage)) {
      systemLanguage = changedLanguageValueToWeb.get(systemLanguage);
    }
    if (!systemLanguage.equals(webAppLanguage) || !LanguageContextWrapper.getUserPreferLanguage(getContext()).isEmpty()) {
      // The single entry has the app locale code as key and display name as value, for example key
      // "et" with its name when the account language is "ee".
      Map<String, String> lanMap = getLanguageValue(webAppLanguage);
      // Anchored to the list fragment's view; setDuration(7000) replaces the indefinite length
      // with 7000 ms.
      Snackbar.make(envelopeListFrag.getView(), getResources().getString(R.string.change_language_to) + " " + lanMap.entrySet().iterator().next().getValue(), Snackbar.LENGTH_INDEFINITE)
              .setDuration(7000)
              .setAction(R.string.ok, view -> {
                // OK applies the chosen locale and restarts the activity so onCreate applies the
                // resources again.
                LanguageContextWrapper.create(getBaseContext(), lanMap.entrySet().iterator().next().getKey());
                finish();
                startActivity(new Intent(MainActivity.this, MainActivity.class));
              })
              .show();
    }
  }

  /**
   * Walks the parallel arrays language_array_values and language_array_name by index, so both need
   * the same length and order. It converts each value to web form, for example "et" to "ee", and
   * returns the first match as a one-entry map. A null webAppLanguage matches nothing and falls
   * through to the last line.
   */
  private Map<String, String> getLanguageValue(String webAppLanguage) {
    String[] languageValues = getResources().getStringArray(R.array.language_array_values);
    String[] languageName = getResources().getStringArray(R.array.language_array_name);
    for (int i = 0; i < languageValues.length; i++) {
      String key = changedLanguageValueToWeb.containsKey(languageValues[i]) ?
              Optional.ofNullable(changedLanguageValueToWeb.get(languageValues[i])).orElse("") :
              languageValues[i];
      if (key.equals(webAppLanguage)) {
        return Collections.singletonMap(languageValues[i], languageName[i]);
      }
    }
    return Collections.singletonMap("", "");
  }

  /**
   * True when nothing is stored or the stored time is more than 90 days ago; a time from 100 days
   * ago gives true, one from 30 days ago gives false.
   */
  private boolean isTimeToShow() {
    long timeInMillis = getContext().getSharedPreferences(FOLDER_LIST_NOTIFICATION_DIALOG, Context.MODE_PRIVATE)
            .getLong(FOLDER_LIST_NOTIFICATION_DIALOG, 0);
    if (timeInMillis == 0) {
      return true;
    }
    Instant instantLastShowed = Instant.ofEpochMilli(timeInMillis);
    return instantLastShowed.isBefore(Instant.now().minus(Duration.ofDays(THREE_MONTHS)));
  }

  /**
   * Chains the changelog after the folder push dialog: the continue button runs continueClick,
   * dismisses the dialog, then shows the changelog.
   */
  private void showFolderPushNotificationDialog(AlertDialog alertDialogChangeLog) {
     PushNotificationsFolderListDialog folderListDialog = new PushNotificationsFolderListDialog(
             getContext(), folderViewModel, this, this);
    folderListDialog.showFolderNotificationDialog();
    folderListDialog.continueButton.setOnClickListener(view -> {
      folderListDialog.continueClick();
      folderListDialog.dismiss();
      alertDialogChangeLog.show();
    });
  }

  public void onAction() {
    // Needs envelopeListFrag set, as with the drawer-open and folder-selection callers.
    envelopeListFrag.onAction();
  }

  private void checkSync(final Account account) {
    // A sync already running counts as working, so no ping is sent.
    if (ContentResolver.isSyncActive(account, appConf.getContentAuthority())) {
      return;
    }
    // Sends a ping sync, then waits up to 10 seconds for the first SYNC_PONG broadcast carrying
    // this package's name as category; a pong ends the check with no effect.
    Bundle params = new Bundle();
    params.putInt("SYNC_KEY", MailSyncAdapter.SYNC_PING);
    MailSyncAdapter.requestSync(account, appConf.getContentAuthority(), params, getContext());

    IntentFilter filter = new IntentFilter();
    filter.addAction(MailSyncAdapter.SYNC_PONG);
    filter.addCategory(getContext().getPackageName());
    subscriptions.add(RxBroadcast
        .fromBroadcast(getContext(), filter)
        .first()
        .timeout(10, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(action -> {
        }, e -> {
          // Only a timeout means no pong arrived; other errors are dropped without a dialog.
          if (!(e instanceof TimeoutException)) {
            return;
          }
          AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
          int messageRes = R.string.sync_not_working;

          // When the AndroidUtils device check holds, the message asks to re-add autostart and OK
          // opens the autostart permission helper; otherwise a feedback button is added and OK
          // closes the activity.
          if (AndroidUtils.isXiaomi()) {
            messageRes = R.string.re_add_to_autostart;
          } else {
            builder.setNeutralButton(R.string.write_feedback, (dialog, which) -> {
              Intent intent = new Intent(MainActivity.this, SendFeedbackActivity.class);
              intent.putExtra(Prefs.ACTIVE_USER, account.name);

              startActivity(intent);
            });
          }

          builder.setMessage(messageRes)
              .setTitle(R.string.sync_not_enabled)
              .setPositiveButton(R.string.ok, (dialog, which) -> {
                if (AndroidUtils.isXiaomi()) {
                  AutoStartPermissionHelper.getInstance().getAutoStartPermission(MainActivity.this);
                } else {
                  finish();
                }
                dialog.dismiss();
              })
              .show();
        }));
  }

  /**
   * The dialog appears only when push is on, the services check fails and the device is online;
   * push is then turned off.
   */
  private void checkGCM() {
    if (!prefs.isPushEnabled()) {
      return;
    }
    if (AndroidUtils.isGooglePlayHuaweiMobileServicesAvailable(this) || !isNetworkAvailable()) {
      return;
    }
    // Push is turned off before the dialog, so it stays off whether the user opens settings or
    // cancels.
    prefs.setPushState(false);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    DialogInterface.OnClickListener listener = (di, index) -> {
      // The negative button also reaches this listener and does nothing.
      if (index != Dialog.BUTTON_POSITIVE) {
        return;
      }
      startActivity(new Intent(MainActivity.this, PreferencesActivity.class)
              .putExtra(Prefs.ACTIVE_USER, prefs.getActiveUser()));
    };

    builder.setMessage(R.string.notifications_are_disabled_coz_of_play_services)
        .setPositiveButton(R.string.settings, listener)
        .setNegativeButton(R.string.cancel, listener)
        .show();
  }

  /**
   * Registers when this account has no registration yet or prefs ask for a re-registration under
   * its name; success needs no further step and errors are only logged.
   */
  private void registerGCM(Account account) {
    UserPrefs userPrefs = userPrefsFactory.create(account);
    if (!userPrefs.isRegisteredWithGCM() || prefs.haveToReregisterWithGCM(account.name)) {
      notificationRegistrationFactory.create(account).registerAsync(new NotificationRegistrant.RegistrationListener() {
        @Override
        public void onRegistration(String regid) {
          // Nothing else to do once registered
        }

        @Override
        public void onError(Throwable e) {
          Log.e(TAG, "Error retrieving regid", e);
        }
      });
    }
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // drawerToggle stays null when onCreate took the no-account branch, so these callbacks skip it
    // then.
    if (drawerToggle != null) {
      drawerToggle.syncState();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (drawerToggle != null) {
      drawerToggle.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Data reloads only if a list fragment is present and an account is obtained.
   */
  private void loadMessageListData(Intent intent) {
    // Looks up the fragment in the frame rather than using envelopeListFrag, so it acts on
    // whatever list is attached; a failure to get the account shows its message as a toast.
    Optional.ofNullable((EnvelopeListFragment) getSupportFragmentManager().findFragmentById(R.id.message_list_frame))
            .ifPresent(envelopeListFrag -> {
              subscriptions.add(authenticationHelper.getAccount(MainActivity.this).subscribe(account ->
                              envelopeListFrag.loadData(),
                      throwable -> Toast.makeText(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show()));
            });
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An intent that names another account of this app opens that account anew, as the drawer's switch does.
    String named = intent.getStringExtra(Prefs.ACTIVE_USER);
    if (named != null && authenticationHelper.isValidAccount(named) && !named.equals(prefs.getActiveUser())) {
      // The copied intent keeps its extras, and the cleared task makes onCreate run again, where
      // the named account is stored as the active user.
      startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
      return;
    }
    // An intent that names a folder or carries push rows opens a new list for it.
    Account account = authenticationHelper.getCachedAccount();
    if (account != null && (intent.hasExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME())
            || intent.hasExtra(NotificationBroadcastReceiver.NEW_ROW_IDS))) {
      // setIntent makes initListFragment read this intent's folder and push extras instead of the
      // launch intent.
      setIntent(intent);
      initListFragment(account);
      return;
    }
    // Any other intent only reloads the list currently shown.
    loadMessageListData(intent);
  }

  /**
   * Returns true at once when AndroidUtils reports a usable push service. Otherwise it shows the
   * Play services error dialog for the result code, where cancelling turns push off, and returns
   * false. In the non-recoverable branch, a failure to build or show the dialog is only logged.
   */
  public static boolean checkPlayServices(final Activity activity, final Prefs prefs) {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
    if (AndroidUtils.isGooglePlayHuaweiMobileServicesAvailable(activity)) { //or HMS(huawei)
      return true;
    }

    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
          PLAY_SERVICES_RESOLUTION_REQUEST);
      dialog.setOnCancelListener(dialog1 -> prefs.setPushState(false));
      dialog.show();
    } else {
      try {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
            PLAY_SERVICES_RESOLUTION_REQUEST);
        dialog.setOnCancelListener(dialog1 -> prefs.setPushState(false));
        dialog.show();
      } catch (Exception ex) {
        Log.e(TAG, "Could not show error dialog for code: " + resultCode, ex);
      }
      Log.e(TAG, "This device is not supported.");
    }
    return false;
  }

  private boolean isPlus(Account account) {
    return userPrefsFactory.create(account).isPlus();
  }

  private boolean isAdsEnabled() {
    boolean configValue = appConf.isAdsEnabled();
    // The config value is handed to prefs, which give the final answer.
    return prefs.isAdsEnabled(configValue);
  }

  private void initLayout(Account account) {
    // The ads path is taken only when ads are enabled and the account is not Plus.
    if (isAdsEnabled() && !isPlus(account)) {
      initAdlib(R.layout.message_list_layout, appConf.getAdsPortalId(), 1);
    } else {
      setContentView(R.layout.message_list_layout);
    }

    // Turns on the home button that the drawer toggle draws as the drawer arrow.
    Optional.ofNullable(this.getSupportActionBar()).ifPresent(bar -> {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setDefaultDisplayHomeAsUpEnabled(true);
    });
  }

  private void checkNetwork(final Account account) {
    // When offline, a notice is shown and the method returns, so neither the sync ping nor the
    // version check runs until a later resume finds a network.
    if (!isNetworkAvailable()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
      DialogInterface.OnClickListener listener = (di, index) -> {
      };

      builder.setTitle(R.string.no_internet_connection)
          .setMessage(R.string.app_usability_will_be_limited)
          .setPositiveButton(R.string.ok, listener)
          .show();
      return;
    }

    // Same AndroidUtils device check as in checkSync's dialog; only those devices get the sync
    // ping.
    if (AndroidUtils.isXiaomi()) {
      checkSync(account);
    }
    checkVersion();
  }

  /**
   * Looks only at the active network; no active network counts as offline.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(
        Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toggle consumes the home button to open or close the drawer.
    if (drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onFolderSelected(Folder folder, long[] selectedIds) {
    EnvelopeListFragment fragment = (EnvelopeListFragment) getSupportFragmentManager()
        .findFragmentById(R.id.message_list_frame);

    if (fragment != null) {
      fragment.onFolderSelected(folder, selectedIds);
    }
  }

  private void initFolderList(Account account) {
    if (flistFrag != null) {
      return;
    }

    FragmentManager fman = getSupportFragmentManager();
    flistFrag = FolderListFragmentBuilder.newFolderListFragment(account);
    fman.beginTransaction().replace(R.id.drawer_folder_list, flistFrag).commitAllowingStateLoss();
  }

  /**
   * Restarts in a cleared task opening INBOX for the current active user; skipped when the
   * activity is already finishing.
   */
  public void onAfterAddAccount() {
    if (isFinishing()) {
      return;
    }
    Intent intent = new Intent(MainActivity.this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
    intent.putExtra(Prefs.ACTIVE_USER, prefs.getActiveUser());
    startActivity(intent);
  }

  private BadgedDrawerArrowDrawable getBadgedArrowDrawable() {
    if (badgedArrowDrawable == null) {
      badgedArrowDrawable = new BadgedDrawerArrowDrawable(this);
      arrowDrawable = new DrawerArrowDrawable(this);
    }
    return badgedArrowDrawable;
  }

  private DrawerArrowDrawable getArrowDrawable() {
    if (arrowDrawable == null) {
      arrowDrawable = new DrawerArrowDrawable(this);
    }
    return arrowDrawable;
  }

  /**
   * The badged arrow is drawn while the view model reports recent items, the plain one otherwise.
   */
  private void drawArrow(boolean hasRecent) {
    if (hasRecent) {
      drawerToggle.setDrawerArrowDrawable(getBadgedArrowDrawable());
    } else {
      drawerToggle.setDrawerArrowDrawable(getArrowDrawable());
    }
  }

  private void initDrawer(final Account account, Bundle savedInstanceState) {
    drawerLayout = findViewById(R.id.root);
    drawerLayout
        .setDrawerShadow(getThemedDrawable(R.attr.drawerShadow), GravityCompat.START);

    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.material_drawer_open,
        R.string.material_drawer_close);

    // The assignment inside the call stores the value for the drawer listener below before
    // redrawing.
    folderViewModel.getHasRecent().observe(this, hasRecent -> drawArrow(hasRecentCache = hasRecent));

    slider = drawerLayout.findViewById(R.id.slider);
    slider.setSavedInstance(savedInstanceState);

    RecyclerView recyclerView = drawerLayout.findViewById(R.id.material_drawer_recycler_view);
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    SwipeRefreshLayout swipeRefreshLayout = slider
        .findViewById(R.id.material_drawer_swipe_refresh);
    // Pull to refresh requests a folder list sync; the spinner follows isLoading and is also
    // cleared when folders arrive.
    swipeRefreshLayout.setOnRefreshListener(() -> syncRequester.requestFolderListSync(account,
        appConf.getContentAuthority(), true, getContext()));

    folderViewModel.isLoading()
        .observe(this, isLoading -> {
          Timber.tag(TAG).d("Is folders loading: " + isLoading);
          swipeRefreshLayout.setRefreshing(isLoading);
        });

    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
      }

      @Override
      public void onDrawerOpened(@NonNull View drawerView) {
        // Each opening redraws the arrow, calls onAction on the list and requests a folder list
        // sync.
        drawArrow(hasRecentCache);
        onAction();
        syncRequester.requestFolderListSync(account, appConf.getContentAuthority(), true,
                getContext());
      }

      @Override
      public void onDrawerClosed(@NonNull View drawerView) {
        drawArrow(hasRecentCache);
      }

      @Override
      public void onDrawerStateChanged(int newState) {
      }
    });

    // FolderDrawer takes its callbacks in this order: folder click, folder long click, add
    // account, account switch, ask logout, folder settings, preferences, image pick;
    // selectedFolder() here needs the list fragment created earlier in onCreate.
    folderDrawer = new FolderDrawer(savedInstanceState, AccountManager.get(this), prefs,
        letterTileProvider, drawerLayout, slider, this,
        account, selectedFolder(), AccountManager.get(this).getAccountsByType(appConf.getAccountType()),
        (view, folder, folderWithUnseenFilter) -> {
          Timber.tag(TAG).d("On folder: " + folder);

          // The outbox, matched case-insensitively by full name, opens its own activity instead of
          // a list; every other folder replaces the list, with the unseen filter when the drawer
          // asks for it.
          if (folder.getFullname().equalsIgnoreCase("SPECIAL/outbox")) {
            Intent intent = new Intent(MainActivity.this, OutboxActivity.class);
            intent.putExtra(Prefs.ACTIVE_USER, account.name);
            startActivity(intent);
          } else {
            onFolderSelected(folder.getFullname(), account, folderWithUnseenFilter);
          }

          return false;
        },
        (view, folder) -> {
          Timber.tag(TAG).d("On folder long clicked: " + folder);
          return false;
        },
        () -> {
          Timber.tag(TAG).d("ON ADD ACCOUNT");
          // Runs the account type's add flow with this activity; the callback comes through a
          // Handler on this thread and restarts into INBOX.
          AccountManager.get(getContext()).addAccount(appConf.getAccountType(), null, null, null, MainActivity.this,
                  future -> onAfterAddAccount(), new Handler());
          return true;
        },
        selectedAccount -> {
          Timber.tag(TAG).d("Selected profile: " + selectedAccount);
          // Switching stores the chosen name as active user and restarts into its INBOX in a
          // cleared task.
          Intent intent = new Intent(MainActivity.this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
          intent.putExtra(Prefs.ACTIVE_USER, selectedAccount.name);
          prefs.setActiveUser(selectedAccount.name);
          startActivity(intent);
          return true;
        },
        selectedAccount -> {
          askLogout(selectedAccount);
          return true;
        },
        selectedAccount -> {
          startActivity(FolderSettingsActivity.Companion.newIntent(MainActivity.this, selectedAccount));
          return true;
        },
        selectedAccount -> {
          Intent intent = new Intent(MainActivity.this, PreferencesActivity.class);
          intent.putExtra(Prefs.ACTIVE_USER, account.name);

          startActivity(intent);
          return true;
        },
        (selectedAccount, imagesPicked) -> {
          // Picks a single image, camera allowed; the result comes back through onActivityResult,
          // which hands its path to the drawer.
          ImagePicker.create(this)
              .returnMode(ReturnMode.ALL)
              .folderMode(true)
              .single()
              .showCamera(true)
              .start();
          return true;
        });

    // Recent items and the folder list feed the drawer; a folder load also stops the refresh
    // spinner.
    folderViewModel.getAllRecents().observe(this, allRecents -> folderDrawer.onRecents(allRecents));
    folderViewModel.getFolders().observe(this, folders -> {
      Timber.tag(TAG).d("Loaded folders: " + folders.toString());
      folderDrawer.onFolderList(folders);
      swipeRefreshLayout.setRefreshing(false);
    });
  }

  private void checkIsCalendarPermissionAsked(Account account) {
    // Asked once per account: onRequestPermissionsResult sets the flag, and currentAccount tells
    // it which account the answer is for.
    if (!userPrefsFactory.create(account).isCalendarPermissionAsked()) {
      currentAccount = account;
      permissions.ask(permissions.SYNC_ID_CALENDAR, this);
    }
  }

  @Override
  public void onActivityResult(int requestCode, final int resultCode, Intent data) {
    // Only image picker results are handled here; the first picked image goes to the drawer for
    // the cached account, and super still runs for every result.
    if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
      Image image = ImagePicker.getFirstImageOrNull(data);
      Timber.tag(TAG).d("ImagePicker.shouldHandle " + image);
      if (image != null) {
        folderDrawer.onProfileImagePicked(image.getPath(),
            authenticationHelper.getCachedAccount());
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int permissionCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (currentAccount == null) {
      return;
    }

    // this.permissions is needed because the parameter of the same name shadows the field.
    this.permissions.resolve(permissionCode, currentAccount, permissions, grantResults);
    // Marked as asked whatever the user answered, so the prompt does not return.
    userPrefsFactory.create(currentAccount).setCalendarPermissionAsked(true);
  }

  @Override
  public String selectedFolder() {
    // Answers the adapter's query from the current list; needs envelopeListFrag set.
    return envelopeListFrag.selectedFolder();
  }

  private void askLogout(final Account account) {
    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
    // Peeked before the dialog so deleteToken gets it; peekAuthToken returns null when no token is
    // cached.
    String token = accountManager.peekAuthToken(account, appConf.getAccountType());
    DialogInterface.OnClickListener listener = (di, index) -> {
      if (index != Dialog.BUTTON_POSITIVE) {
        return;
      }

      // On yes it clears notifications, resets the counter and starts the token deletion, then
      // removes the account. The removal callback drops the active user and restarts into INBOX in
      // a cleared task.
      AccountManager accountManager = AccountManager.get(getContext());
      clearAllNotifications();
      new NotificationCounter(getContext()).reset();
      deleteToken(token, account);

      // From API 22 the removeAccount overload taking an Activity is used; older versions use the
      // boolean-future form with a Handler on this thread.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        Timber.tag(TAG).d("Removing account: " + account);
        accountManager.removeAccount(account, MainActivity.this, future ->  {
          Intent intent = new Intent(MainActivity.this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
          prefs.removeActiveUser();
          startActivity(intent);
        }, null);
      } else {
        Timber.tag(TAG).d("Removing account: " + account);
        accountManager.removeAccount(account, future ->  {
          Intent intent = new Intent(MainActivity.this, MainActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
          prefs.removeActiveUser();
          startActivity(intent);
        }, new Handler());
      }
    };

    builder.setMessage(R.string.sure_to_logout_current_account)
        .setPositiveButton(R.string.yes, listener)
        .setNegativeButton(R.string.no, listener).show();
  }

  private void clearAllNotifications() {
    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // getActiveNotifications needs API 23, hence the isPostM check; on older versions nothing is
    // cancelled here.
    if (AndroidUtils.isPostM() && notificationManager.getActiveNotifications().length >= 1) {
      notificationManager.cancelAll();
    }
  }

  private void deleteToken(String token, Account account) {
    // Builds an OAuth service against the login endpoint for this account and enqueues the delete;
    // the outcome is only logged, so logout does not wait for it.
    ServiceBuilder builder = serviceBuilderFactory.create(appConf.getLoginEndPoint(),
            Optional.of(account));
    Oauth2ApiService service = builder.build(Oauth2ApiService.class);
    Call<ResponseBody> call = service.deleteToken();
    call.enqueue(new retrofit2.Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.isSuccessful()) {
          Timber.tag(TAG).d("Token deleted");
        } else {
          Timber.tag(TAG).d("Deleting token response code: " + response.code());
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable throwable) {
       Timber.tag(TAG).e("Deleting token failure ", throwable.getMessage());
      }
    });
  }

  private void deleteAllAccountOnFirstRun() {
    // Only in non-release builds: on the first run, tracked by first_run in the shared prefs, it
    // requests removal of every account of this app's type.
    if (!AndroidUtils.isReleaseBuild()) {
      SharedPreferences sharedPreferences = getSharedPreferences(Prefs.SHARED_PREFS,
              Context.MODE_PRIVATE);
      boolean firstRun = sharedPreferences.getBoolean("first_run", true);
      if (firstRun) {
        Timber.tag(TAG).i("Removing all account on first run");
        // The flag is written before removal starts, so this branch runs once even if a removal
        // fails.
        sharedPreferences.edit().putBoolean("first_run", false).apply();
        AccountManager accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType(appConf.getAccountType());
        for (Account account : accounts) {
          Timber.tag(TAG).d("deleteAllAccountOnFirstRun Removing account: " + account);
          accountManager.removeAccount(account, null, null);
        }
      }
    }
  }

  private void checkVersion() {
    // Takes the first constraint from the version service on the io scheduler and handles it on
    // the main thread; a valid one does nothing and errors are only logged.
    subscriptions.add(versionService.constraints()
            .first()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(constraint -> {
              if (constraint.isValid()) {
                return;
              }

              // A non-cancelable dialog for an outdated version; upgrade opens the store app by
              // its market scheme, or the web listing when no app handles it.
              new AlertDialog.Builder(MainActivity.this)
                      .setMessage(R.string.version_outdated)
                      .setTitle(R.string.version_outdated_title)
                      .setPositiveButton(R.string.upgrade, (dialog, which) -> {

                        final String appPackageName = getPackageName();
                        try {
                          startActivity(new Intent(Intent.ACTION_VIEW,
                                  Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                          startActivity(new Intent(Intent.ACTION_VIEW,
                                  Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                      })
                      .setCancelable(false)
                      .show();
            }, e -> {
              Log.e(TAG, "Error CheckVersion()", e);
            }));
  }

  @Override
  public String gemiusId() {
    return "Mailbox";
  }

  private void initAdlib(int mainLayout, int portal, int itemAboveAds) {
    // The banner is a row of the message list (AdsBannerAdapter), so the layout is the same.
    setContentView(mainLayout);
  }
}
