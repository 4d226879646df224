/*
 * Shows one mail folder's envelopes in a RecyclerView fed by a cursor over the local envelope
 * store, and handles the list's actions: open, compose, search, filters, selection, mark, move,
 * delete with undo, purge, an ads banner and an in-app review prompt. onCreate injects the
 * dependencies, subscribes to sync-state broadcasts and creates the loading subject that drives
 * the refresh spinner. onCreateView builds a ConcatAdapter of banner and cursor adapters and
 * starts loadData, which onResume repeats after onPause unsubscribes it. Each mutation updates
 * local rows, records an oplog entry and then calls requestSyncToServer. fragArgs holds the shared
 * view state (folder, filter flag, search query, push row ids) that every query and action reads.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.jakewharton.rxbinding.view.RxView;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.LoadingState;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.rx.RxObservableCursor;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.MoveToDialogFragmentBuilder;
import lv.inbox.v2.promotion.PromotionListRepository;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Implements the folder chooser listener so the move dialog reports back through onFolderSelected,
 * and is a LifecycleObserver so that, once onCreate registers it on the process lifecycle,
 * appInForeground runs each time the whole app returns to the foreground.
 */
public class EnvelopeListFragment extends InboxFragment implements MoveToDialogFragment.FolderChooserDialogListener, LifecycleObserver {
    private static final String TAG = EnvelopeListFragment.class.getName();
    /**
     * Taken from the hash of the fully qualified class name, so it is the same on every run for
     * this class and may be negative.
     */
    public static final int MESSAGE_LIST_LOADER_ID = TAG.hashCode();
    /**
     * Intent extra keys are prefixed with the class name; startUpstreamActivity puts the clicked
     * row's position and row id under them.
     */
    public final static String ENVELOPE_POSITION = TAG + ".ENVELOPE_POSITION";
    public final static String ENVELOPE_ROWID = TAG + ".ENVELOPE_ROWID";
    public static String MESSAGE_ENVELOPE = "MESSAGE_ENVELOPE";
    public static final String FILTER_FLAG_KEY = "FILTER_KEY";
    public static final String FILTER_QUERY = "FILTER_QUERY";
    public static final String FROM_MAIN_ACTIVITY = "FROM_MAIN_ACTIVITY";
    public static final String ADS_TIME_PREF = "ADS_TIME_PREF";
    /**
     * Process-wide static flags shared by every instance. appInForeground sets BANNER_ON_VIEW to
     * true and BACKGROUND_TIMES to 1 when a loaded banner is on screen and the counter is 0. The
     * next onResume consumes BANNER_ON_VIEW and skips re-adding the banner. A later resume with
     * the flag false resets the counter and evaluates the banner again.
     */
    public static boolean BANNER_ON_VIEW = false;
    public static int BACKGROUND_TIMES = 0;
    private static final String FIRST_VISIBLE_ITEM = "FIRST_VISIBLE_ITEM";
    /**
     * Read as days: newInstallAppUser and the review-prompt check both pass it to Duration.ofDays,
     * so 60 means sixty days.
     */
    public static final int TWO_MONTHS = 60;
    public static final int THREE_MINUTES = 3;
    /**
     * Remote Config key for a boolean that showFeedbackDialog reads after a successful
     * fetchAndActivate.
     */
    public static final String FEEDBACK_DIALOG_SHOW_VALUE = "feedbackDialogShowValue";
    /**
     * All injected fields are filled by the application component's inject call in onCreate and
     * must not be read before that call.
     */
    @Inject
    public AppConf appConf;

    @Inject
    public AvatarProvider avatarProvider;

    @Inject
    public RXEnvelopeDataSource.Factory rxenvelopeFactory;

    @Inject
    public EnvelopeDataSource.Factory envelopeFactory;

    @Inject
    public RXOutboxDataSource outboxDataSource;

    @Inject
    public RXOpLogDataSource.Factory oplogFactory;

    @Inject
    public FolderActionDispatch.Factory folderActions;

    @Inject
    public FolderViewModel.JFactory folderViewModel;

    @Inject
    public AccountManager accountManager;

    @Inject
    public AuthenticationHelper authenticationHelper;

    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;

    @Inject
    public ServiceBuilder.AdsFactory serviceBuilderAdsFactory;

    @Inject
    public Prefs prefs;

    @Inject
    public PromotionListRepository promotionListRepository;

    /**
     * Assigned in onCreate, registered with loadingState there and again in onResume, and
     * unregistered in onPause; it forwards LoadingState changes to setLoading.
     */
    private LoadingState.LoadingStateChangeListener loadingStateChangeListener;
    /**
     * The single live cursor subscription; loadData unsubscribes the previous one before it
     * assigns a new one, and onPause unsubscribes it.
     */
    private Subscription messageListSubscription;
    private EnvelopeCursorRecyclerViewAdapter cursorAdapter;
    /**
     * Created in onCreate. loadData, requestSyncToServer, the sync broadcast handler and the sync
     * requester push true or false into it, and its subscriber calls setLoading on each value.
     */
    private PublishSubject<Boolean> loadingObservable;
    @Inject
    public MailSyncRequester syncRequester;
    private Toast currentToast;
    /**
     * Non-null only while the selection action mode is open; the item click callback uses it to
     * decide between opening a message and toggling its selection, and onDestroyActionMode resets
     * it to null.
     */
    private ActionMode mActionMode;

    /**
     * Mutable view state. The filter, search and clear methods change it and then call loadData,
     * and the cursor factory reads it each time it builds a query.
     */
    private FragmentArgs fragArgs;

    private FirebaseRemoteConfig firebaseRemoteConfig;

    /**
     * Drives both the pull-to-refresh spinner and the empty-list label, which reads "loading"
     * while busy and "no messages found" otherwise. Whether that label is visible is decided
     * separately by the adapter data observer in onCreateView.
     */
    private void setLoading(boolean loading) {
        Timber.tag(TAG).d("Set LOADING to " + loading);
        SwipeRefreshLayout refreshView = messageListBinding.swipeToRefresh;
        if (refreshView != null) {
            refreshView.setRefreshing(loading);
        }
        isLoading = loading;
        if (loading) {
            messageListBinding.emptyText.setText(R.string.loading);
        } else {
            messageListBinding.emptyText.setText(R.string.no_messages_found);
        }
    }

    private LinearLayoutManager lm;
    private FragmentMessageListBinding messageListBinding;
    private boolean isLoading = false;
    /**
     * The undo snackbar that is currently shown and its dismiss callback. The callback commits the
     * delete, so detaching it is what makes Undo keep the messages.
     */
    private BaseTransientBottomBar.BaseCallback<Snackbar> snackCallback;
    private Snackbar mySnackbar;
    private LoadingState loadingState;
    private ConcatAdapter concatAdapter;
    private AdsBannerAdapter adsBannerAdapter;
    /**
     * Handles each sync-state broadcast. It copies the syncing flag into loadingObservable, shows
     * the sync message as a toast only when debug is enabled, and refreshes the title only for
     * broadcasts about this fragment's account.
     */
    private final Action1<Intent> onSyncAction = intent -> {
        String syncAccount = intent.getStringExtra(MailSyncAdapter.SYNC_ACCOUNT);
        String syncMessage = intent.getStringExtra(MailSyncAdapter.SYNC_MESSAGE);
        boolean isSyncing = intent.getBooleanExtra(MailSyncAdapter.SYNC_IS_SYNCING, false);
        Timber.tag(TAG).d("Got BroadCast: " + syncMessage + ", for account: " + syncAccount);
        if (prefs.isDebugEnabled()) {
            showCurrentSyncAction(syncMessage);
        }
        loadingObservable.onNext(isSyncing);
        if (syncMessage == null) {
            syncMessage = "";
        }
        // Builds a new FragmentArgs for this fragment here instead of reading the fragArgs field.
        Account acc = FragmentArgs.newInstance(this).getAccount();
        if (acc != null && syncAccount.equals(acc.name)) {
            updateTitle(syncMessage, acc);
        }
    };

    /**
     * Cancels any earlier toast before showing the next one, so rapid sync messages replace each
     * other instead of queueing. A null or empty message only cancels the current toast.
     */
    private void showCurrentSyncAction(String syncMessage) {
        if (!TextUtils.isEmpty(syncMessage)) {
            if (currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
            currentToast = Toast.makeText(getContext(), syncMessage, Toast.LENGTH_SHORT);
            currentToast.show();
        } else {
            if (currentToast != null) {
                currentToast.cancel();
                currentToast = null;
            }
        }
    }

    /**
     * Looks up the current folder by name and sets the activity title from it. If the folder is
     * not found locally, it requests a sync of both that folder and the folder list and leaves the
     * title unchanged. The activity is fetched inside the callback and checked for null because
     * the lookup may finish after the fragment has detached.
     */
    private void updateTitle(final String syncMessage, final Account acc) {
        String folderToSync = fragArgs.getFolder();
        folderViewModel.create(acc).javaFolderByName(folderToSync, folder -> {
            Activity activity = getActivity();
            Timber.tag(TAG).d("Got folder: " + folder + ", by name: " + folderToSync);
            if (folder == null) {
                syncRequester.requestFolderSync(acc, folderToSync, getContext(), loadingObservable, appConf.getContentAuthority());
                syncRequester.requestFolderListSync(acc, getContext(), loadingObservable, appConf.getContentAuthority());
                return null;
            }
            if (activity == null) {
                return null;
            }
            // When push row ids are present, the list shows only those messages, so the title
            // becomes the fixed "new messages" string instead of the folder's translated name.
            if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                activity.setTitle(R.string.new_messages);
            } else {
                activity.setTitle(folder.javaTranslated(activity.getBaseContext()));
            }
            return null;
        });
    }

    /**
     * Registered in a field initializer because the AndroidX result API requires registration
     * before the fragment is started. A RESULT_OK result whose data has MESSAGE_SEND set to true
     * counts as a sent mail and starts the review-prompt check.
     */
    public ActivityResultLauncher<Intent> composeActivityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Intent data = result.getData();
                            if (data != null) {
                                boolean mailSendStatus = data.getBooleanExtra(ComposeFragment.MESSAGE_SEND, false);
                                if (mailSendStatus) {
                                    fetchRemoteShowFeedbackDialogStatus();
                                }
                            }
                        }
                    }
            );

    /**
     * Undoes what onPause tore down. It re-registers the loading listener, re-evaluates the banner
     * and resubscribes the cursor through loadData. It then asks for a folder sync and calls
     * pollHidden to offer Undo again for rows still left hidden. The outbox snackbar is checked
     * here only when offline, since onCreateView already checks it once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!AndroidUtils.isNetworkAvailable(getContext())) {
            outboxCountCheck();
        }
        loadingState.registerListener(loadingStateChangeListener);
        bannerShowAfterBackground();
        loadingState.setLoading(true);
        setLoading(true);
        loadData();
        syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
        pollHidden();
    }

    /**
     * If appInForeground has just flagged a banner that is already showing, consume the flag and
     * keep that banner. Otherwise reset the counter and let addAdsBannerForSpecificDomain decide
     * whether to show ads.
     */
    private void bannerShowAfterBackground() {
        if (BANNER_ON_VIEW) {
            BANNER_ON_VIEW = false;
        } else {
            BACKGROUND_TIMES = 0;
            addAdsBannerForSpecificDomain();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Removes the process lifecycle observer added in onCreate; without this, the app-wide
     * lifecycle would keep calling appInForeground on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.onDestroy();
    }


    /**
     * Stops the cursor stream and closes the adapter. Pending deletes are then committed one of
     * two ways: dismissing a live undo snackbar fires its onDismissed, which calls doDelete; if no
     * snackbar exists, removeHidden deletes any rows still in STATE_HIDDEN.
     */
    @Override
    public void onPause() {
        super.onPause();
        loadingState.unregisterListener();
        if (messageListSubscription != null) {
            messageListSubscription.unsubscribe();
        }
        cursorAdapter.close();
        if (mySnackbar != null) {
            mySnackbar.dismiss();
        } else {
            removeHidden();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // lm is created in onCreateView together with cursorAdapter, so a non-null adapter shows
        // the layout manager exists as well.
        if (cursorAdapter != null) {
            outState.putInt(FIRST_VISIBLE_ITEM, lm.findFirstVisibleItemPosition());
        }
    }

    /**
     * Runs on every process ON_START, not the fragment's own. If the banner WebView is present and
     * has a URL, and the counter is 0, it marks the banner as already on view. A null URL throws
     * into the catch, which clears both flags.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        if (messageListBinding != null) {
            WebView bannerView = messageListBinding.messageList.findViewById(R.id.ads_content_view);
            if (bannerView != null) {
                try {
                    if (!bannerView.getUrl().isEmpty() && BACKGROUND_TIMES == 0) {
                        BANNER_ON_VIEW = true;
                        BACKGROUND_TIMES = 1;
                    }
                } catch (Exception e) {
                    BANNER_ON_VIEW = false;
                    BACKGROUND_TIMES = 0;
                    Log.e(TAG, "banner url null " + e.getMessage());
                }
            }
        }
    }


    /**
     * Order matters here: inject must run before fragArgs, appConf, prefs or the repositories are
     * used. The broadcast filter adds this app's package name as a category, so only sync-state
     * broadcasts carrying that category reach onSyncAction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Timber.tag(TAG).d("onCreate: %s", savedInstanceState);
        MailAppApplication.getComponent(getContext()).inject(this);
        fragArgs = FragmentArgs.newInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MailSyncAdapter.SYNC_STATE);
        intentFilter.addCategory(getContext().getPackageName());
        subscriptions.add(
                RxBroadcast.fromBroadcast(getContext(), intentFilter).subscribe(onSyncAction, error -> {
                    Log.e(TAG, "Error on broadcast", error);
                })
        );
        setHasOptionsMenu(true);
        // The promotions observer uses cursorAdapter, which is created later in onCreateView.
        // LiveData only delivers to an owner that is at least started, and that happens after the
        // view exists.
        promotionListRepository.getAllPromotions().observe(this, promotions -> {
            cursorAdapter.setPromotion(promotions);
            cursorAdapter.onContentChanged();
        });
        loadingObservable = PublishSubject.create();
        subscriptions.add(loadingObservable.subscribe(isLoading -> {
            Timber.tag(TAG).d("Loading state change recieved: %b", isLoading);
            setLoading(isLoading);
        }, error -> Log.e(TAG, "Error Loading state", error)));

        // Clears the server's recent marker for the folder when the fragment is created. It falls
        // back to "INBOX" when selectedFolder returns null.
        resetRecent(fragArgs.getAccount(), serviceBuilderFactory, appConf.getMapiEndpoint(),
                selectedFolder() == null ? "INBOX" : fragArgs.getFolder());

        loadingStateChangeListener = isLoading -> {
            Timber.tag(TAG).d("Loading state change recieved: %b", isLoading);
            setLoading(isLoading);
        };
        // Created here so that both onCreateView and onResume can toggle banner visibility on the
        // same adapter instance.
        adsBannerAdapter = new AdsBannerAdapter(getContext(), appConf.getAdsBannerEndpoint(), appConf.getAdsConsumer(), AccountManager.get(getContext()), fragArgs.getAccount(), false, serviceBuilderAdsFactory);
        loadingState = new LoadingState(getContext());
        loadingState.registerListener(loadingStateChangeListener);
    }

    /**
     * Skips the prompt for installs younger than 60 days, and when the REVIEW_MANAGER timestamp is
     * less than 60 days old. Any exception during these checks also skips it. Otherwise Google
     * Play services are preferred, Huawei Mobile Services are the fallback, and with neither
     * available nothing happens.
     */
    private void fetchRemoteShowFeedbackDialogStatus() {
        try {
            // if new install or time period less than 2 months, Do not check in-app review else check
            if (newInstallAppUser()) {
                return;
            } else if (smallTimePeriodFromLastShow("REVIEW_MANAGER", EnvelopeListFragment.TWO_MONTHS)) {
                return;
            }
        } catch (Exception exception) {
            return;
        }

        int googleAvailbility = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (googleAvailbility == ConnectionResult.SUCCESS)
            googleRateApp();
        else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            huaweiRateApp();
        }
    }

    /**
     * Request code 1001 links this launch to onActivityResult, which records the time shown. If
     * the Huawei market cannot handle the intent, the exception is only logged.
     */
    private void huaweiRateApp() {
        try {
            Intent intent = new Intent("com.huawei.appmarket.intent.action.guidecomment");
            intent.setPackage("com.huawei.appmarket");
            startActivityForResult(intent, 1001);
        } catch (Exception e) {
            Timber.tag(TAG).d("initInAppComment: " + e.getMessage());
        }
    }

    /*
     * remember when the huawei marketplace review flow was shown
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Records the time for any result code, so a cancelled review flow also starts the 60-day
        // wait. The preference file and its key share the name REVIEW_MANAGER.
        if (requestCode == 1001) {
            getContext().getSharedPreferences("REVIEW_MANAGER", Context.MODE_PRIVATE).edit()
                    .putLong("REVIEW_MANAGER", System.currentTimeMillis()).apply();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * check firebase remote config flag to show in-app rating
     */
    private void googleRateApp() {

        // Uses default fetch settings, and the XML defaults give FEEDBACK_DIALOG_SHOW_VALUE a
        // value. The dialog check runs only when fetchAndActivate succeeds; a failed fetch shows
        // nothing.
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                showFeedbackDialog();
            }
        });
    }

    /*
     * Check if the given shared preference exists.
     * If preference exists, check for the time period between last time shown and now
     */
    private boolean smallTimePeriodFromLastShow(String pref, long timePeriod) {
        // Returns true when the stored timestamp is still within the period; an absent value (0)
        // always returns false. For example, REVIEW_MANAGER stored 30 days ago with a period of 60
        // gives a cutoff of now minus 60 days, which lies before the stamp, so the result is true
        // and the prompt is skipped. At 61 days the result is false.
        long lastTimeInAppCommentActivity = getContext().getSharedPreferences(pref, Context.MODE_PRIVATE).getLong(pref, 0);
        if (lastTimeInAppCommentActivity == 0) {
            return false;
        }

        Instant lastReviewedInstant = Instant.ofEpochMilli(lastTimeInAppCommentActivity);
        boolean validPeriod;
        // Only ADS_TIME_PREF switches the unit: an ads period of 300 with a stamp written 100
        // seconds ago returns true, so the banner stays hidden.
        if (pref.equals(ADS_TIME_PREF)) {
            // ads period is given in seconds, others in days
            validPeriod = lastReviewedInstant.isAfter(Instant.now().minus(Duration.ofSeconds
                    (timePeriod)));
        } else {
            validPeriod = lastReviewedInstant.isAfter(Instant.now().minus(Duration.ofDays(timePeriod)));
        }
        return validPeriod;
    }

    /*
     * Check if its new install app user by comparing the install time with two months
     */
    private boolean newInstallAppUser() throws PackageManager.NameNotFoundException {
        // Compares the first install time against now minus 60 days; an app installed 10 days ago
        // returns true, which blocks the review prompt.
        long installTime = getAppInstallTime();
        Instant installInstant = Instant.ofEpochMilli(installTime);
        return installInstant.isAfter(Instant.now().minus(Duration.ofDays(TWO_MONTHS)));
    }

    /*
     * get app installation time
     */
    private long getAppInstallTime() throws PackageManager.NameNotFoundException {
        // firstInstallTime is in epoch milliseconds. A NameNotFoundException for the app's own
        // package propagates to the caller, which treats it as a reason to skip.
        PackageInfo appInfo = getContext().getPackageManager().getPackageInfo(getContext().getApplicationInfo().packageName, 0);
        return appInfo.firstInstallTime;
    }

    private void showFeedbackDialog() {
        boolean feedbackDialogShowValue = firebaseRemoteConfig.getBoolean(FEEDBACK_DIALOG_SHOW_VALUE);
        if (feedbackDialogShowValue) {
            AppRateReview.Companion.showRateApp(getContext(), getActivity());
        }
    }

    /**
     * Ads are shown only when an ads consumer is configured and the account lacks the "mail_plus"
     * user-data value. They are also held back until the banner's reload interval, in seconds, has
     * passed since the ADS_TIME_PREF stamp. This method only ever turns the banner on and then
     * notifies the adapter.
     */
    private void addAdsBannerForSpecificDomain() {
        if (!appConf.getAdsConsumer().isEmpty()) {

            boolean removeAds = AccountManager.get(getContext()).getUserData(fragArgs.getAccount(), "mail_plus") != null
                    && AccountManager.get(getContext()).getUserData(fragArgs.getAccount(), "mail_plus").equals("mail_plus");

            if (!removeAds) {

                if (!smallTimePeriodFromLastShow(EnvelopeListFragment.ADS_TIME_PREF, adsBannerAdapter.getTimeToLoadBanner())) {
                    adsBannerAdapter.setNeedToShowAds(true);
                    adsBannerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Order matters: the layout manager is set before any adapter, and cursorAdapter must exist
     * before it goes into the ConcatAdapter. loadData runs only after the adapter is attached, so
     * the first cursor has a target for swapCursor.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        messageListBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_message_list, container, false);
        lm = new LinearLayoutManager(getContext());
        messageListBinding.messageList.setLayoutManager(lm);
        setLoading(true);

        // While a search query is set, paging asks the server for more search results and also for
        // the folder's next page. A push-id list is a fixed set of rows, so it never pages.
        // Otherwise only the next folder page is requested.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                String query = fragArgs.getFilterQuery();
                if (query != null) {
                    Timber.tag(TAG).d("LOAD MORE, Search on server: " + query);
                    syncRequester.requestSearchOnServer(
                            fragArgs.getFilterQuery(),
                            loadingObservable,
                            fragArgs.getAccount(),
                            fragArgs.getFolder(),
                            getContext(),
                            appConf.getContentAuthority()
                    );
                    syncRequester.requestLoadMore(
                            fragArgs.getAccount(),
                            fragArgs.getFolder(),
                            getContext(),
                            loadingObservable,
                            appConf.getContentAuthority()
                    );
                } else if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                    return;
                } else {
                    Timber.tag(TAG).d("requestLoadMore");
                    syncRequester.requestLoadMore(
                            fragArgs.getAccount(),
                            fragArgs.getFolder(),
                            getContext(),
                            loadingObservable,
                            appConf.getContentAuthority()
                    );
                }
            }
        };
        messageListBinding.messageList.addOnScrollListener(scrollListener);
        // Compose is started through the result launcher, so a successful send comes back to its
        // callback and can trigger the review prompt.
        subscriptions.add(RxView.clicks(messageListBinding.fab).subscribe(c -> {
            Intent intent = new Intent(getActivity(), ComposeActivity.class);
            intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
            composeActivityResultLauncher.launch(intent);
        }, e -> Log.e(TAG, "Error RxClicks", e)));

        // The row layout is chosen once per view creation, so a change to the compact-mode
        // preference takes effect only when the view is rebuilt.
        int layoutResource = prefs.isListInCompactMode() ? R.layout.message_list_item_compact : R.layout.message_list_item_relative;
        cursorAdapter = new EnvelopeCursorRecyclerViewAdapter(
                layoutResource,
                FragmentArgs.newInstance(this).getFolder(),
                getActivity(),
                null,
                true,
                appConf,
                avatarProvider,
                prefs,
                (envelope, pos, rowId, view) -> {
                    // onAction dismisses any undo snackbar, which commits its pending delete
                    // before the click is handled. In action mode a click toggles selection; in
                    // the drafts folder it reopens the draft in compose; otherwise it opens the
                    // message.
                    onAction();
                    Timber.tag(TAG).d("Item clicked: position=" + pos + ", id=" + rowId);
                    if (mActionMode == null) {
                        if (isDraft()) {
                            openCompose((int) pos, rowId, envelope);
                        } else {
                            showMessage((int) pos, rowId, envelope);
                        }
                    } else {
                        onListItemCheck(rowId);
                    }
                },
                rowId -> {
                    onAction();
                    onListItemCheck(rowId);
                },
                (rowId, view) -> {
                    // Starting the action mode before onListItemCheck means that method sees
                    // mActionMode set and only toggles the row and updates the title, without
                    // starting a second mode.
                    Timber.tag(TAG).d("GOT LONG CLICK: " + rowId);
                    onAction();
                    mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                    onListItemCheck(rowId);
                },
                (rowId, view) -> {
                    // Sends the single row straight to the undo snackbar, whose dismissal calls
                    // doDelete with it.
                    showMessagesDeletedSnackbar(new long[]{rowId});
                },
                (rowId, isRead, view) -> {
                    if (isRead) {
                        markAsRead(new long[]{rowId}, fragArgs.getAccount());
                    } else {
                        markAsUnRead(new long[]{rowId}, fragArgs.getAccount());
                    }
                },
                rxenvelopeFactory.create(fragArgs.getAccountName()),
                fragArgs
        );

        // Only full-change notifications are observed; the empty label becomes visible when the
        // adapter reports zero items and is hidden otherwise.
        cursorAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (cursorAdapter.getItemCount() == 0) {
                    messageListBinding.emptyText.setVisibility(View.VISIBLE);
                } else {
                    messageListBinding.emptyText.setVisibility(View.GONE);
                }
            }
        });

        // With SHARED_STABLE_IDS, ConcatAdapter rejects any adapter without stable ids, so the
        // banner adapter is switched to stable ids before both adapters are added, banner first.
        ConcatAdapter.Config config = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS).build();

        //Ads banner ads is added for specific domain
        addAdsBannerForSpecificDomain();
        adsBannerAdapter.setHasStableIds(true);
        concatAdapter = new ConcatAdapter(config, adsBannerAdapter, cursorAdapter);

        messageListBinding.messageList.setAdapter(concatAdapter);
        loadData();
        outboxCountCheck();
        // A pull only requests a folder sync; the spinner stops when the sync pushes false into
        // loadingObservable.
        messageListBinding.swipeToRefresh.setOnRefreshListener(
                () -> syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority())
        );
        messageListBinding.getRoot().setBackgroundColor(getThemedBackground());
        return messageListBinding.getRoot();
    }

    /**
     * Queries the account's outbox off the main thread. When it holds at least one message, it
     * shows a five-second snackbar whose action opens the outbox for this account.
     */
    private void outboxCountCheck() {
        if (fragArgs != null && fragArgs.getAccount() != null) {
            subscriptions.add(
                    outboxDataSource.getCursorAllBy(fragArgs.getAccount())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(cursor -> {
                                Timber.tag(TAG).d("outbox len: " + cursor.getCount());
                                if (cursor.getCount() > 0) {
                                    Snackbar.make(getView(), R.string.message_in_outbox, 5000)
                                            .setAction(R.string.go_to_outbox, new View.OnClickListener() {
                                                @Override
                                                public void onClick(final View v) {
                                                    Intent intent = new Intent(EnvelopeListFragment.this.getActivity(), OutboxActivity.class);
                                                    intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
                                                    EnvelopeListFragment.this.startActivity(intent);
                                                }
                                            })
                                            .show();
                                }
                            }, e -> Log.e(TAG, "Error loading outbox", e)));
        }
    }

    /**
     * Commits soft deletes. It reads the folder's row ids in STATE_HIDDEN and passes any non-empty
     * set to doDelete. throttleLast keeps only the newest emission in each one-second window.
     */
    public void removeHidden() {
        rxenvelopeFactory.create(fragArgs.getAccountName()).idsForState(fragArgs.getFolder(), EnvelopeTable.STATE_HIDDEN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(
                        ids -> {
                            if (ids.length > 0) {
                                doDelete(ids, fragArgs.getAccount());
                            }
                        }, e -> Log.e(TAG, "Error CursorAdapter", e));
    }

    /**
     * Runs the same hidden-row query as removeHidden, but shows the undo snackbar for the rows
     * found, so rows left hidden when the fragment was last paused can still be restored.
     */
    private void pollHidden() {
        rxenvelopeFactory.create(fragArgs.getAccountName()).idsForState(fragArgs.getFolder(), EnvelopeTable.STATE_HIDDEN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(
                        ids -> {
                            if (ids.length > 0) {
                                showMessagesDeletedSnackbar(ids);
                            }
                        }, e -> Log.e(TAG, "Error PollHidden", e));
    }

    /**
     * First marks the rows STATE_HIDDEN, then shows the undo snackbar once the write completes;
     * the real delete waits for the snackbar to be dismissed.
     */
    private void markAsDeleted(final long[] ids) {
        rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(ids, EnvelopeTable.STATE_HIDDEN)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    showMessagesDeletedSnackbar(ids);
                }, e -> Log.e(TAG, "Error MarkDeleted", e));
    }

    /**
     * Dismissing an earlier snackbar fires its callback, so that batch is deleted before this one
     * takes over the fields. The new bar's onDismissed runs for every dismiss reason, including
     * timeout, a swipe or onAction, and each of these commits the delete.
     */
    private void showMessagesDeletedSnackbar(long[] ids) {
        Timber.tag(TAG).d("showMessagesDeletedSnackbar: " + Arrays.toString(ids));
        if (mySnackbar != null) {
            mySnackbar.dismiss();
        }
        mySnackbar = Snackbar.make(getView(), R.string.email_deleted, 4000);

        snackCallback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                Timber.tag(TAG).d("showMessagesDeletedSnackbar onDismissed: " + Arrays.toString(ids));
                doDelete(ids, fragArgs.getAccount());
                // This bar may be dismissing after a newer one took the fields: only its own
                // callback goes.
                transientBottomBar.removeCallback(this);
                // Clearing the field only while it still points here leaves a newer bar's callback
                // in place for that bar's Undo handler to detach.
                if (snackCallback == this) {
                    snackCallback = null;
                }
            }
        };
        mySnackbar.addCallback(snackCallback);
        mySnackbar.setAction(R.string.undo, view -> {
            // The callback is detached before dismiss, because dismissing with it attached would
            // run onDismissed and delete the rows that Undo is restoring.
            if (mySnackbar != null && snackCallback != null) {
                mySnackbar.removeCallback(snackCallback);
            }
            responseFromRevertingEnvelopeState(ids);
            if (mySnackbar != null) {
                mySnackbar.dismiss();
            }
            rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(ids, EnvelopeTable.STATE_FILLED)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .forEach(integer -> Timber.tag(TAG).d("Shown: " + ids));
        });

        // Tapping the snackbar body behaves like Undo: it detaches the delete callback, restores
        // STATE_FILLED and dismisses.
        mySnackbar.getView().setOnClickListener(view -> {
            if (mySnackbar != null && snackCallback != null) {
                mySnackbar.removeCallback(snackCallback);
            }
            responseFromRevertingEnvelopeState(ids);
            rxenvelopeFactory.create(fragArgs.getAccountName()).setEnvelopeState(ids, EnvelopeTable.STATE_FILLED)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .forEach(integer -> Timber.tag(TAG).d("Shown: " + ids));
            if (mySnackbar != null) {
                mySnackbar.dismiss();
            }
        });
        // Shows the bar after 700 ms. The lambda reads mySnackbar when it runs, so it shows
        // whichever snackbar is current at that moment.
        messageListBinding.messageList.postDelayed(() -> {
            mySnackbar.show();
        }, 700);
    }

    /**
     * In push-id mode, adds the restored ids through addShowingIdFromPush on fragArgs; outside
     * that mode it does nothing.
     */
    private void responseFromRevertingEnvelopeState(long[] ids) {
        if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
            fragArgs.addShowingIdFromPush(ids);
        }
    }

    /**
     * Opening the list clears every notification of the app and resets the notification counter.
     * Any previous cursor subscription is replaced. The Handler is built on the calling thread, so
     * this must run on a thread with a Looper, such as the main thread.
     */
    public void loadData() {
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        NotificationCounter counter = new NotificationCounter(getContext());
        counter.reset();
        Log.e(TAG, "calling loadData");
        final Handler mHandler = new Handler();
        if (messageListSubscription != null && !messageListSubscription.isUnsubscribed()) {
            messageListSubscription.unsubscribe();
        }
        loadingState.setLoading(true);
        loadingObservable.onNext(true);
        // The factory picks the query each time it runs: with push ids it loads only those rows,
        // narrowed by the filter flag; otherwise it uses the folder, filter flag and search query.
        messageListSubscription = RxObservableCursor.fromCursorFactory(getContext(), InboxContentUriResolver.getEnvelopeListUri(appConf), mHandler, () -> {
            if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                return envelopeFactory.create(fragArgs.getAccountName()).getCursorForRowIds(fragArgs.getNewIdsFromPush(), fragArgs.getFilterFlag());
            }
            Timber.tag(TAG).d("Getting cursor loader by folder: " + fragArgs.getFolder() + ", for " + fragArgs.getAccountName());
            return envelopeFactory.create(fragArgs.getAccountName()).getCursorForEnvelopesByFolderFlagAndQuery(
                    fragArgs.getFolder(),
                    fragArgs.getFilterFlag(),
                    fragArgs.getFilterQuery()
            );
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onBackpressureDrop()
                .throttleLast(1, TimeUnit.SECONDS)
                .subscribe(
                        new Action1<Cursor>() {
                            @Override
                            public void call(final Cursor cursor) {
                                // A cursor that arrives after detach is dropped, because
                                // getActivity then returns null.
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(() -> {
                                    if (cursorAdapter != null && cursor != null) {
                                        // Each cursor delivered while a query is set also triggers
                                        // a server search until searchTries reaches zero. After a
                                        // submit sets it to 3, the first three cursors search the
                                        // server and later ones do not.
                                        if (fragArgs.getFilterQuery() != null) {
                                            if (searchTries > 0) {
                                                searchTries--;
                                                syncRequester.requestSearchOnServer(fragArgs.getFilterQuery(), loadingObservable, fragArgs.getAccount(), fragArgs.getFolder(), getContext(), appConf.getContentAuthority());
                                            }
                                        }
                                        cursorAdapter.swapCursor(cursor);
                                        loadingState.setLoading(false);
                                        loadingObservable.onNext(false);
                                    } else {
                                        Log.e(TAG, "requestFolderSync onLoadFinished");
                                        syncRequester.requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(), loadingObservable, appConf.getContentAuthority());
                                    }
                                });
                            }
                        }, e1 -> Log.e(TAG, "Error loadData()", e1)
                );
    }

    /**
     * The first selected row starts the action mode and deselecting the last one finishes it. The
     * title is updated only while the mode is open and the count is positive.
     */
    private void onListItemCheck(long rowId) {
        Timber.tag(TAG).d("Setting checked: " + rowId);
        cursorAdapter.toggleSelection(rowId);
        boolean hasCheckedItems = cursorAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = getSupportActivity().startSupportActionMode(new ActionModeCallback());
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActionMode.finish();
        }

        if (mActionMode != null) {
            int count = cursorAdapter.getSelectedCount();

            if (count > 0) {
                mActionMode.setTitle(getResources().getQuantityString(R.plurals.items_selected, count, count));
            }
        }
    }

    /**
     * Exact folder name match, ignoring case only.
     */
    private boolean isDraft() {
        return fragArgs.getFolder().equalsIgnoreCase("INBOX/draft");
    }

    /**
     * Passes the envelope itself with the continue-from-draft action, so compose reopens the draft
     * instead of starting a new message.
     */
    private void openCompose(final int pos, final long rowid, Envelope envelope) {
        Timber.tag(TAG).d("ACCOUNT SETTING MESSAGE WITH USER: " + envelope.getAccount().name);
        Intent intent = new Intent();
        intent.setClass(getContext(), ComposeActivity.class);
        intent.putExtra(Prefs.ACTIVE_USER, envelope.getAccount().name);
        intent.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_CONTINUE_FROM_DRAFT);
        intent.putExtra(ComposeFragment.ENVELOPE, envelope);
        startUpstreamActivity(pos, rowid, intent, envelope.getAccount());
    }

    /**
     * No envelope is passed here; MessageActivity receives the row id, position, folder, filters
     * and push ids through startUpstreamActivity.
     */
    private void showMessage(final int pos, final long rowid, Envelope envelope) {
        Intent intent = new Intent();
        intent.setClass(getContext(), MessageActivity.class);
        intent.putExtra(FROM_MAIN_ACTIVITY, true);
        startUpstreamActivity(pos, rowid, intent, envelope.getAccount());
    }

    /**
     * Uses the envelope's account when it has one and the fragment's account otherwise. The
     * folder, filter flag, query and push ids are all forwarded along with the row id and
     * position.
     */
    private void startUpstreamActivity(final int pos, final long rowid, final Intent intent, final Account account) {
        Timber.tag(TAG).d("Clicked in position: " + pos);
        if (account != null) {
            intent.putExtra(Prefs.ACTIVE_USER, account.name);
        } else {
            intent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
        }
        intent.putExtra(ENVELOPE_ROWID, rowid);
        intent.putExtra(ENVELOPE_POSITION, pos);
        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), fragArgs.getFolder());

        intent.putExtra(FILTER_FLAG_KEY, fragArgs.getFilterFlag());
        intent.putExtra(FILTER_QUERY, fragArgs.getFilterQuery());
        intent.putExtra(NotificationBroadcastReceiver.NEW_ROW_IDS, fragArgs.getNewIdsFromPush());

        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.message_list_main, menu);
        MenuItem search = menu.findItem(R.id.menu_search);

        // Collapsing the search view clears the query through onCloseSearch and then calls
        // loadData again; expanding needs no action.
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                onCloseSearch();
                loadData();
                return true;
            }
        });


        SearchView searchView = (SearchView) MenuItemCompat.getActionView(search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Each submit resets the server-search budget to 3 and searches the trimmed text.
                // Clearing the text to empty closes the search without collapsing the view.
                searchTries = 3;
                makeSearch(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText.equals("")) {
                    Timber.tag(TAG).i("Close search by replaced with empty string");
                    onCloseSearch();
                }

                return true;
            }
        });

        MenuItem purgeAll = menu.findItem(R.id.menu_purge_all);
        final String folderName = fragArgs.getFolder();
        // Purge-all is offered only where Folder.isWasteFolder accepts the current folder name.
        purgeAll.setVisible(Folder.isWasteFolder(folderName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // In push-id mode the Home button clears the filters, turning the push list back
                // into the normal folder list, instead of passing Home on to super.
                if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
                    clearFilters();
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.menu_purge_all:  {
                askPurgeAll();
                return true;
            }
            case R.id.message_list_filter_unread: {
                filterUnread();
                return true;
            }
            case R.id.message_list_filter_important: {
                filterImportant();
                return true;
            }
            case R.id.message_list_filter_clear: {
                clearFilters();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Purging runs only after the user confirms in the dialog; Cancel just dismisses it.
     */
    private void askPurgeAll() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.are_you_sure_to_purge_all_messages_in_folder)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    purgeAll();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }


    /**
     * Records a purge of the folder in the oplog and requests a server sync once the write
     * finishes. The "runs in background" dialog is shown at once and does not depend on the write
     * succeeding.
     */
    private void purgeAll() {
        Timber.tag(TAG).d("PURGING: " + fragArgs.getFolder());
        RXOpLogDataSource dao = oplogFactory.create(fragArgs.getAccount());
        subscriptions.add(
                dao.purgeAll(fragArgs.getFolder())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> {
                            requestSyncToServer();
                        }, e -> Log.e(TAG, "failed to insert action", e)));
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.action_will_run_in_background_and_will_take_some_time)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Also drops the push ids, so the unread filter covers the whole folder.
     */
    private void filterUnread() {
        fragArgs.setFilterFlag(Envelope.BIT_FLAG_UNSEEN);
        fragArgs.unsetNewMsgUids();
        loadData();
    }

    /**
     * Unlike filterUnread it keeps the push ids, so in push-id mode the flag narrows the push-id
     * cursor.
     */
    private void filterImportant() {
        fragArgs.setFilterFlag(Envelope.BIT_FLAG_FLAGGED);
        loadData();
    }

    /**
     * Selects only rows that currently have views on screen, from the first to the last visible
     * position, and skips any view without a tag. The tag is cast to Long and used as the row id.
     */
    private void selectAll() {
        int startIndex = lm.findFirstVisibleItemPosition();
        int endIndex = lm.findLastVisibleItemPosition();
        for (int i = startIndex; i <= endIndex; i++) {
            View view = lm.findViewByPosition(i);
            if (view != null && view.getTag() != null) {
                cursorAdapter.selectView((Long) view.getTag(), true);
            }
        }
        updateActionModeTitle();
    }

    @Override
    public void onFolderSelected(final Folder folder, @NotNull final long[] checkedEnvelopes) {
        Account acc = fragArgs.getAccount();
        // Choosing the trash folder deletes the messages through doDelete; any other folder moves
        // them.
        if (folder.getFullname().equals("INBOX/trash")) {
            doDelete(checkedEnvelopes, acc);
        } else {
            moveMessagesTo(checkedEnvelopes, acc, folder);
        }
    }

    private void updateActionModeTitle() {
        if (mActionMode != null) {
            int count = cursorAdapter.getSelectedCount();

            if (count > 0) {
                mActionMode.setTitle(getResources().getQuantityString(R.plurals.items_selected, count, count));
            }
        }
    }

    /**
     * Passes the selected row ids, the account and the current folder to the chooser, which
     * reports the choice through onFolderSelected.
     */
    private void showMoveToDialog(Set<Long> rowIds) {
        long[] arr = setToLong(rowIds);
        MoveToDialogFragment moveToDialog = MoveToDialogFragmentBuilder.newMoveToDialogFragment(fragArgs.getAccount(), arr, fragArgs.getFolder());
        moveToDialog.show(getFragmentManager(), "FolderChooser");
    }

    /**
     * The constructor is private, so only this fragment creates the callback. Swipe is turned off
     * while the mode is open and back on in onDestroyActionMode, which also clears the selection,
     * resets mActionMode and requests a sync.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getContextMenu(), menu);
            trashMenuAdd(menu);
            cursorAdapter.enableSwipe(false);

            return true;
        }

        /**
         * In the trash folder the Move item becomes Restore, and the read/unread submenu is
         * hidden.
         */
        private void trashMenuAdd(final Menu menu) {
            if (fragArgs.getFolder().equalsIgnoreCase("INBOX/trash")) {
                MenuItem move_to = menu.findItem(R.id.message_list_action_move);
                move_to.setTitle(R.string.restore);
                MenuItem read_unread = menu.findItem(R.id.message_mark_as_menu);
                read_unread.setVisible(false);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Dismisses any undo snackbar first, so its pending delete is committed before the
            // action runs.
            onAction();

            // The ids are captured before the switch because mode.finish() runs
            // onDestroyActionMode, which clears the selection. Select-all is the only item that
            // leaves the mode open.
            long[] arr = setToLong(cursorAdapter.getSelectedIds());
            switch (item.getItemId()) {
                case R.id.message_list_action_delete:
                    markAsDeleted(arr);
                    mode.finish();
                    return true;

                case R.id.message_list_action_move:
                    showMoveToDialog(cursorAdapter.getSelectedIds());
                    mode.finish();
                    return true;

                case R.id.message_list_action_mark_as_important:
                    markImportant(arr, fragArgs.getAccount());
                    mode.finish();
                    return true;

                case R.id.message_list_action_mark_as_unimportant:
                    markUnImportant(arr, fragArgs.getAccount());
                    mode.finish();
                    return true;

                case R.id.message_list_action_mark_as_read: {
                    arr = setToLong(cursorAdapter.getSelectedIds());
                    markAsRead(arr, fragArgs.getAccount());
                    mode.finish();
                    return true;
                }
                case R.id.message_list_action_mark_as_unread:
                    markAsUnRead(arr, fragArgs.getAccount());
                    mode.finish();
                    return true;

                case R.id.message_list_action_select_all:
                    selectAll();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            cursorAdapter.removeSelection();
            cursorAdapter.enableSwipe(true);
            mActionMode = null;

            requestSyncToServer();
        }
    }

    /**
     * Returns "INBOX" before onCreate has set fragArgs.
     */
    public String selectedFolder() {
        if (fragArgs == null) {
            return "INBOX";
        }
        return fragArgs.getFolder();
    }

    /**
     * A dismiss fires the snackbar's delete callback unless Undo has already detached it.
     */
    public void onAction() {
        if (mySnackbar != null) {
            mySnackbar.dismiss();
        }
    }

    /**
     * Resolves the envelope keys while the local rows still exist, then writes the oplog delete
     * before removing the local rows; concat keeps that order. The server sync is requested on
     * completion. acc must be non-null.
     */
    private void doDelete(final long[] rowIds, final Account acc) {
        Timber.tag(TAG).d("showMessagesDeletedSnackbar doDelete(" + Arrays.toString(rowIds) + "), account=" + acc.name);
        onAction();
        RXEnvelopeDataSource dataSource = rxenvelopeFactory.create(acc.name);
        RXOpLogDataSource oplog = oplogFactory.create(acc);

        dataSource.getEnvelopeKeysByRowIds(rowIds)
                .flatMap(ls -> Observable.concat(oplog.deleteMessage(ls), dataSource.deleteByRowids(rowIds)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(o -> {
                }, e -> Log.e(TAG, "Failed to get envelopes by rowids", e), this::requestSyncToServer);
    }


    /**
     * Removes UNSEEN and adds SEEN locally, then records SEEN as set in the oplog; concat runs the
     * three writes in that order and the sync request follows completion.
     */
    private void markAsRead(final long[] rowIds, @NonNull final Account acc) {
        Timber.tag(TAG).d("MARKING AS UNREAD " + Arrays.toString(rowIds) + ", len=" + rowIds.length);
        onAction();
        RXEnvelopeDataSource dataSource = rxenvelopeFactory.create(acc.name);
        RXOpLogDataSource oplog = oplogFactory.create(acc);
        subscriptions.add(
                dataSource
                        .getEnvelopeKeysByRowIds(rowIds)
                        .flatMap(eKeys -> {
                            Timber.tag(TAG).d("FOUND ENVELOPES FOR MARKING: " + eKeys.length);
                            return Observable.concat(
                                    dataSource.removeFlag(rowIds, Envelope.BIT_FLAG_UNSEEN),
                                    dataSource.addFlag(rowIds, Envelope.BIT_FLAG_SEEN),
                                    oplog.flagMessage(eKeys, Envelope.BIT_FLAG_SEEN, true)
                            );
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Action1<? super Serializable>) o -> {
                                }, e -> Log.e(TAG, "markAsRead: Failed to mark messages", e),
                                () -> {
                                    requestSyncToServer();
                                }));
    }

    /**
     * The oplog records SEEN as cleared rather than UNSEEN as set, while locally SEEN is removed
     * and UNSEEN added.
     */
    private void markAsUnRead(final long[] rowIds, final Account account) {
        RXEnvelopeDataSource dataSource = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);
        subscriptions.add(
                dataSource
                        .getEnvelopeKeysByRowIds(rowIds)
                        .flatMap(ls -> {
                            return Observable.concat(
                                    dataSource.removeFlag(rowIds, Envelope.BIT_FLAG_SEEN),
                                    dataSource.addFlag(rowIds, Envelope.BIT_FLAG_UNSEEN),
                                    oplog.flagMessage(ls, Envelope.BIT_FLAG_SEEN, false)
                            );
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Action1<? super Serializable>) o -> {
                                }, e -> Log.e(TAG, "markAsUnRead: Failed to mark messages", e),
                                () -> {
                                    requestSyncToServer();
                                }));
    }

    /**
     * Adds FLAGGED locally, then records FLAGGED as set in the oplog; sync is requested on
     * completion.
     */
    private void markImportant(final long[] rowIds, final Account account) {
        RXEnvelopeDataSource dataSource = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);
        subscriptions.add(
                dataSource
                        .getEnvelopeKeysByRowIds(rowIds)
                        .flatMap(ls -> {
                            return Observable.concat(
                                    dataSource.addFlag(rowIds, Envelope.BIT_FLAG_FLAGGED),
                                    oplog.flagMessage(ls, Envelope.BIT_FLAG_FLAGGED, true)
                            );
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Action1<? super Serializable>) o -> {
                                }, e -> Log.e(TAG, "markImportant: Failed to mark messages", e),
                                () -> {
                                    requestSyncToServer();
                                }));
    }

    /**
     * Here the sync is requested from onNext, once for each item emitted, instead of on completion
     * as in the other mark methods.
     */
    private void markUnImportant(final long[] rowIds, final Account account) {
        RXEnvelopeDataSource dataSource = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);
        subscriptions.add(dataSource
                .getEnvelopeKeysByRowIds(rowIds)
                .flatMap(ls -> {
                    return Observable.concat(
                            dataSource.removeFlag(rowIds, Envelope.BIT_FLAG_FLAGGED),
                            oplog.flagMessage(ls, Envelope.BIT_FLAG_FLAGGED, false)
                    );
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Action1<? super Serializable>) o -> {
                    requestSyncToServer();
                }, e -> Log.e(TAG, "markUnImportant: Failed to mark messages", e)));
    }

    private void moveMessagesTo(final long[] rowIds, final Account account, final Folder folder) {
        String fn = FragmentArgs.newInstance(this).getFolder();
        RXEnvelopeDataSource dataSource = rxenvelopeFactory.create(account.name);
        RXOpLogDataSource oplog = oplogFactory.create(account);

        Observable delop;
        // Push-id rows can come from different folders, so each envelope is moved by its own
        // folder and uid. Otherwise all uids are moved out of the current folder in one call. In
        // both cases the oplog move is written before the local rows are deleted.
        if (isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
            delop = dataSource
                    .getEnvelopesByRowIds(rowIds)
                    .flatMap(envelopes -> Observable.from(envelopes)
                            .flatMap(envelope -> Observable.concat(
                                    oplog.moveMessage(envelope.getFolder(), folder.getFullname(), new long[]{envelope.getMsguid()}),
                                    dataSource.deleteByMsgUids(envelope.getFolder(), new long[]{envelope.getMsguid()})
                            ))
                    );
        } else {
            delop = dataSource.getMsgUidsByRowIds(rowIds)
                    .flatMap(uids -> {
                        return Observable.concat(
                                oplog.moveMessage(fn, folder.getFullname(), uids),
                                dataSource.deleteByMsgUids(FragmentArgs.newInstance(this).getFolder(), uids)
                        );
                    });
        }
        subscriptions.add(delop
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Action1<Object>) o -> {
                }, e -> Timber.tag(TAG).e("error while message move", e), () -> {
                    requestSyncToServer();
                }));
    }


    /**
     * Searching drops the push ids, so the query covers the folder, and keeps any filter flag.
     */
    private void makeSearch(final String query) {
        fragArgs.unsetNewMsgUids();
        fragArgs.setFilterQuery(query);
        loadData();
    }

    /**
     * Returns to the plain folder list: no push ids, no query, no flag.
     */
    private void clearFilters() {
        fragArgs.unsetNewMsgUids();
        fragArgs.unsetFilterQuery();
        fragArgs.unsetFilterFlag();
        loadData();
    }

    /**
     * Only a non-null, non-empty array turns on push-id mode: null and an empty array give false,
     * while {42} gives true.
     */
    public static boolean isShowingRecentFromPush(long[] showIds) {
        Timber.tag(TAG).d("SHOWING FROM PUSH: " + Arrays.toString(showIds));
        return showIds != null && showIds.length > 0;
    }

    /**
     * Keeps the filter flag and push ids; only the query is dropped before the reload.
     */
    private void onCloseSearch() {
        fragArgs.unsetFilterQuery();
        loadData();
    }

    /**
     * Unboxes the set in its iteration order, so the array order depends on the set type; a null
     * element would throw on unboxing.
     */
    public static long[] setToLong(Set<Long> set) {
        long[] arr = new long[set.size()];
        int i = 0;
        for (Long l : set) arr[i++] = l;
        return arr;
    }

    /**
     * The remaining automatic server searches for the current query; set to 3 on each submit and
     * decremented by loadData.
     */
    private int searchTries = 3;

    /**
     * Turns the spinner on right away through loadingObservable, then calls the sync requester's
     * server sync for this account and folder.
     */
    private void requestSyncToServer() {
        loadingObservable.onNext(true);
        syncRequester.requestSyncToServer(fragArgs.getAccount(), appConf.getContentAuthority(), fragArgs.getFolder(), getContext());
    }

    /**
     * The mailbox is the account name, as in every other MAPI call. The call is fire-and-forget
     * and errors are ignored.
     */
    public static void resetRecent(Account account, ServiceBuilder.Factory serviceBuilderFactory, String url, String folder) {
        // Optional.of requires a non-null account, which is also the source of the mailbox name.
        serviceBuilderFactory.create(url, Optional.of(account)).build(MailApiService.class)
                .clearRecent(account.name, folder)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .forEach(v -> {
                }, e -> {
                });
    }

    /**
     * The fragment's arguments come from the builder, and FragmentArgs reads its state back from
     * the fragment.
     */
    public static EnvelopeListFragment newInstance(FragmentArgs.ArgBuilder args) {
        EnvelopeListFragment fragment = new EnvelopeListFragment();
        fragment.setArguments(args.build());
        return fragment;
    }

    /**
     * Supplies the menu that onCreateActionMode inflates; overriding it changes the action-mode
     * menu.
     */
    public int getContextMenu() {
        return R.menu.message_list_edit_context;
    }
}
