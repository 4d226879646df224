/*
 * Dagger module that builds the mail app's services, data sources and HTTP clients from one
 * application context. Provider methods call each other directly, so each call builds a new object
 * graph; for example, authenticationHelper() makes its own Prefs, AppConf and AccountManager
 * lookup. Many providers return factory lambdas that take an account or folder and call the
 * sibling providers again on each create, so nothing is built until then. Contact-related
 * providers check for contacts-read permission when the provider itself runs and fall back to
 * no-op variants. OkHttp clients share the timeout settings in the static okHttpClientBuilder().
 */
package lv.inbox.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.gson.Gson;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import dagger.Provides;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.android.avatar.GravatarAvatarProvider;
import lv.inbox.android.avatar.LetterTileProvider;
import lv.inbox.android.avatar.LocalContactAvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.action.SpamFolderActions;
import lv.inbox.mailapp.activity.message.action.UnsubscribeAction;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.dal.contact.ContactProviderDataSource;
import lv.inbox.mailapp.dal.contact.NoopContactDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.OkMailerApiService;
import lv.inbox.mailapp.rest.retrofit.OkUriDownloader;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.sync.ContactObservingImporter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacade;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.DefaultLocalAddressBook;
import lv.inbox.mailapp.sync.contacts.ExportContactResolver;
import lv.inbox.mailapp.sync.contacts.ImportContactResolver;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalContactResolver;
import lv.inbox.mailapp.sync.contacts.NoopLocalAddressBook;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GaTracker;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.LogcatLogger;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.mailapp.versioncheck.VersionService;
import lv.inbox.v2.MailAppDatabase;
import lv.inbox.v2.compat.CoroutineEnvelopeDataSource;
import lv.inbox.v2.compat.CoroutineOpLogDataSource;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.promotion.PromotionListRepository;
import lv.inbox.v2.rest.AdsBannerService;
import lv.inbox.v2.rest.ContactApiService;
import lv.inbox.v2.rest.ProfileApiService;
import lv.inbox.v2.rest.UserDataApiService;
import lv.inbox.v2.sync.contacts.ContactSyncer;
import lv.inbox.v2.sync.contacts.data.ImportedContactRepository;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@dagger.Module
public class MailAppModule {
    /**
     * Kept so folderViewModel() can pass the concrete application, and so application() can hand
     * it out as a plain Application.
     */
    private final MailAppApplication application;
    /**
     * The application context is taken once in the constructor. It is used in preference to the
     * application so that long-lived objects built here hold the app context.
     */
    private final Context context;

    public MailAppModule(MailAppApplication application) {
        this.application = application;
        this.context = application.getApplicationContext();
    }

    @Provides
    public Application application() {
        return application;
    }

    @Provides
    public Context context() {
        return context;
    }

    @Provides
    public AppConf appConf() {
        return new AppConf(context);
    }

    @Provides
    public Gson gson() {
        return new Gson();
    }

    /**
     * Calls appConf(), so every Prefs gets its own newly built AppConf, not an instance shared
     * with other providers.
     */
    @Provides
    public Prefs prefs() {
        return new Prefs(context, appConf());
    }

    @Provides
    public AccountManager accountManager() {
        return AccountManager.get(context);
    }

    @Provides
    public ContentResolver contentResolver() {
        return context.getContentResolver();
    }

    /**
     * Each call builds a new helper with fresh Prefs, AppConf and AccountManager. Every
     * ServiceBuilder, OkMailerApiService, OkUriDownloader and CaldavFacade made by this module
     * therefore gets its own helper.
     */
    @Provides
    public AuthenticationHelper authenticationHelper() {
        return new AuthenticationHelper(context(), prefs(), appConf(), accountManager());
    }

    @Provides
    public EnvelopeDataSource.Factory envelopeDataSourceFactory() {
        // The lambda runs context() at each create, so every folder gets its own
        // EnvelopeDataSource over the same context.
        return folder -> new EnvelopeDataSource(context(), folder);
    }

    @Provides
    public RXEnvelopeDataSource.Factory rxenvelopeDataSourceFactory() {
        // Wraps a new plain EnvelopeDataSource per folder; the RX layer adds no sharing between
        // folders.
        return folder -> new RXEnvelopeDataSource(new EnvelopeDataSource(context(), folder));
    }

    @Provides
    public RXOutboxDataSource.Factory rxoutboxDataSourceFactory() {
        // The folder argument is ignored; every outbox source built here depends only on the
        // context.
        return folder -> new RXOutboxDataSource(new OutboxDataSource(context()));
    }

    @Provides
    public UnsubscribeAction.Factory unsubscribeActionFactory() {
        // The action gets a ServiceBuilder factory and an RX envelope factory, not built services,
        // so it can choose the endpoint and folder itself.
        return (activity, account, folder, refreshListener) -> new UnsubscribeAction(appConf(), serviceBuilderFactory(),
                rxenvelopeDataSourceFactory(), activity, account, folder, refreshListener);
    }

    @Provides
    public SpamFolderActions.Factory spamFolderActionsFactory() {
        return (activity, account, folder, refreshListener) -> new SpamFolderActions(appConf(),
                serviceBuilderFactory(), rxenvelopeDataSourceFactory(), activity, account, folder, refreshListener);
    }

    @Provides
    public FolderActionDispatch.Factory folderActionDispatchFactory() {
        // The dispatcher receives the unsubscribe and spam factories rather than actions, so it
        // can build those actions itself for the same activity, account, folder and refresh
        // listener.
        return (activity, account, folder, refreshListener) -> new FolderActionDispatch(
                unsubscribeActionFactory(), spamFolderActionsFactory(), activity, account, folder, refreshListener);
    }

    @Provides
    public OpLogDataSource.Factory opLogDataSourceFactory() {
        return account -> new OpLogDataSource(context(), account, appConf());
    }

    @Provides
    public RXOpLogDataSource.Factory rxopLogDataSourceFactory() {
        // Same construction as opLogDataSourceFactory() plus an RX wrapper; each create makes a
        // separate underlying source.
        return account -> new RXOpLogDataSource(new OpLogDataSource(context(), account, appConf()));
    }

    @Provides
    public GaTracker.Factory gaTrackerFactory() {
        return GaTracker::new;
    }

    @Provides
    public UserPrefs.Factory getUserPrefsFactory() {
        return account -> new UserPrefs(context(), account);
    }

    @Provides
    public MailSyncRequester mailSyncRequester() {
        return new MailSyncRequester();
    }

    @Provides
    public ServiceBuilder.Factory serviceBuilderFactory() {
        // The account is an Optional: versionService() passes Optional.empty(), while the push,
        // message and notification providers pass Optional.of(account).
        return (url, optionalAccount) -> new ServiceBuilder(url, authenticationHelper(), context(), optionalAccount);
    }

    @Provides
    public ServiceBuilder.AdsFactory serviceBuilderAdsFactory() {
        // Unlike serviceBuilderFactory(), this passes the account directly plus a useAds flag to
        // the longer ServiceBuilder constructor.
        return (url, account, useAds) -> new ServiceBuilder(url, authenticationHelper(), context(), account, useAds);
    }

    @Provides
    public LocalAddressBook.Factory localAddressBookFactory() {
        // Permission is read once, when Dagger calls this provider. A factory already handed out
        // keeps the branch chosen then, even if the permission changes later.
        if (hasReadContactsPerm()) {
            return new LocalAddressBook.Factory() {
                @Override
                public LocalAddressBook createLocal(Account account) {
                    // Each address book acquires its own ContentProviderClient on the contacts
                    // authority. The three create methods differ only in the resolver they pass.
                    return new DefaultLocalAddressBook(account,
                            context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI),
                            new LocalContactResolver(account));
                }

                @Override
                public LocalAddressBook createForExport(Account account) {
                    return new DefaultLocalAddressBook(account,
                            context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI),
                            new ExportContactResolver(account));
                }

                @Override
                public LocalAddressBook createForImport(Account account) {
                    return new DefaultLocalAddressBook(account,
                            context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI),
                            new ImportContactResolver(account));
                }
            };
        } else {
            // One no-op instance is shared by every account and by all three modes, because it
            // needs no per-account state.
            NoopLocalAddressBook addressBook = new NoopLocalAddressBook();
            return new LocalAddressBook.Factory() {
                @Override
                public LocalAddressBook createLocal(Account account) {
                    return addressBook;
                }

                @Override
                public LocalAddressBook createForExport(Account account) {
                    return addressBook;
                }

                @Override
                public LocalAddressBook createForImport(Account account) {
                    return addressBook;
                }
            };
        }
    }

    @Provides
    public PushApiService.Factory pushApiServiceFactory() {
        // Binds the push service to the account at the configured MAPI endpoint.
        return account -> serviceBuilderFactory().create(appConf().getMapiEndpoint(), Optional.of(account))
                .build(PushApiService.class);
    }

    @Provides
    public NotificationRegistrant.Factory notificationRegistrantFactory() {
        // Builds the push service inline in the same way as pushApiServiceFactory(), and adds that
        // account's UserPrefs and the shared Prefs.
        return account -> new NotificationRegistrant(context(), prefs(), getUserPrefsFactory().create(account),
                serviceBuilderFactory().create(appConf().getMapiEndpoint(), Optional.of(account))
                        .build(PushApiService.class));
    }

    @Provides
    public OutboxDataSource outboxDataSource() {
        return new OutboxDataSource(context);
    }

    @Provides
    public RXOutboxDataSource rxOutboxDataSource() {
        return new RXOutboxDataSource(outboxDataSource());
    }

    @Provides
    public CachedMessageApiService.Factory cachedMessageServiceFactory() {
        // Wraps the account-bound MailApiService with the context and a new Gson.
        return account -> new CachedMessageApiService(
                serviceBuilderFactory().create(appConf().getMapiEndpoint(), Optional.of(account))
                        .build(MailApiService.class),
                context(), gson());
    }

    @Provides
    public VersionService versionService() {
        // Uses Optional.empty(), so this builder is made without an account.
        return serviceBuilderFactory().create(appConf().getMapiEndpoint(), Optional.empty())
                .build(VersionService.class);
    }

    @Provides
    public Picasso picasso() {
        // A new Picasso is built per call. The OkHttp3Downloader is given Integer.MAX_VALUE as its
        // cache size limit.
        Picasso.Builder picasso = new Picasso.Builder(context());
        picasso.downloader(new OkHttp3Downloader(context(), Integer.MAX_VALUE));
        return picasso.build();
    }

    @Provides
    public GravatarAvatarProvider.GravatarConfig gravatarConfig() {
        // Reads the preference on each call of the config, so a later style change reaches an
        // existing Gravatar provider.
        return () -> prefs().getDefaultAvatarStyle();
    }

    @Provides
    public LetterTileProvider letterTileProvider() {
        return new LetterTileProvider();
    }

    @Provides
    public AvatarProvider avatarProvider() {
        // Unlike gravatarConfig(), the style is read once here to choose the provider type. If the
        // stored style later changes, a provider already built is not swapped.
        String avatarStyle = prefs().getDefaultAvatarStyle();
        // Only the values "default" and "disabled" select the local-contact provider; any other
        // stored style selects Gravatar.
        if (avatarStyle.equals("default") || avatarStyle.equals("disabled")) {
            return new LocalContactAvatarProvider(context(), picasso(), letterTileProvider());
        } else {
            return new GravatarAvatarProvider(gravatarConfig(), picasso(), context(), letterTileProvider());
        }
    }

    @Provides
    public AdsBannerService adsBannerServiceProvider() {
        // No client is set, so Retrofit uses its own default OkHttp client, not the timeouts from
        // okHttpClientBuilder(). The base URL passes through AppConf.endpoint first.
        return new Retrofit.Builder()
                .baseUrl(AppConf.endpoint("https://banners.example"))
                .build()
                .create(AdsBannerService.class);
    }

    public static OkHttpClient.Builder okHttpClientBuilder() {
        // Connections must open within 10 seconds. Reads and writes may each idle up to 5 minutes,
        // and a whole call is capped at 10 minutes. Pings go every second, which OkHttp applies to
        // HTTP/2 and web socket connections, and failed connections are retried.
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .callTimeout(10, TimeUnit.MINUTES)
                .pingInterval(1, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
    }

    @Provides
    public OkHttpClient okHttpClient() {
        // Each call builds a separate client from a new builder, so clients from different
        // providers do not share a connection pool.
        return okHttpClientBuilder()
                .build();
    }

    @Provides
    public MailerApiService.Factory mailerApiService() {
        // The mailer service gets the shared-timeout OkHttp client and an authentication helper,
        // not a Retrofit ServiceBuilder.
        return account -> new OkMailerApiService(account, context(), appConf(), okHttpClient(), authenticationHelper());
    }

    @Provides
    public UriDownloader.Factory urlDownloaderFactory() {
        // Built from the same set of dependencies as the mailer service, with a fresh client and
        // helper for each account.
        return account -> new OkUriDownloader(account, context(), appConf(),
                okHttpClient(), authenticationHelper());
    }

    @Provides
    public ContactDataSource.Factory contactDataSource() {
        // As in localAddressBookFactory(), the permission is checked when the provider runs.
        // Without it, the lambda ignores the account name and returns an empty no-op source.
        if (hasReadContactsPerm()) {
            return account -> new ContactProviderDataSource(context(), account);
        }
        return accountName -> new NoopContactDataSource();
    }

    @Provides
    public Logger logger() {
        return new LogcatLogger();
    }

    @Provides
    public CaldavFacadeInterface.Factory caldavFacade() {
        // new URI throws the checked URISyntaxException inside the lambda. The factory's create
        // method must therefore declare it, and a malformed calendar endpoint fails at create
        // time.
        return (account, facadeClient) -> new CaldavFacade(context(), new URI(appConf().getCalendarEndPoint()),
                okHttpClient(), authenticationHelper(), account, facadeClient);
    }

    @Provides
    public SyncPermissions inboxPermissions() {
        return new SyncPermissions(prefs());
    }

    @Provides
    public ContactObservingImporter contactObservingImporter() {
        return new ContactObservingImporter(context());
    }

    @Provides
    public MailAppDatabase mailAppDatabase() {
        // The database instance comes from the companion's getDatabase, keyed on the application
        // context.
        return MailAppDatabase.Companion.getDatabase(context);
    }

    @Provides
    public FolderViewModel.JFactory folderViewModel() {
        // Needs the concrete application field rather than the context.
        return account -> new FolderViewModel(application, account);
    }

    @Provides
    public lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactoryV2() {
        // The v2 builder takes the account wrapper that the v2 syncers pass in, with the endpoint
        // given per call.
        return (endPoint, account) -> new lv.inbox.v2.rest.ServiceBuilder(endPoint, account, authenticationHelper(),
                context());
    }

    @Provides
    public CoroutineOpLogDataSource.Factory coroutineOplogFactory() {
        return account -> new CoroutineOpLogDataSource(new OpLogDataSource(context(), account, appConf()));
    }

    @Provides
    public CoroutineEnvelopeDataSource.Factory coroutineEnvelopeFactory() {
        // Wraps a new EnvelopeDataSource per folder name, mirroring rxenvelopeDataSourceFactory()
        // for coroutine callers.
        return folderName -> new CoroutineEnvelopeDataSource(new EnvelopeDataSource(context, folderName));
    }

    @Provides
    public FolderRepository folderRepository() {
        // All three repositories here are thin wrappers over one DAO each of the Room database
        // returned by mailAppDatabase().
        return new FolderRepository(mailAppDatabase().folderDao());
    }

    @Provides
    public PromotionListRepository promotionRepository() {
        return new PromotionListRepository(mailAppDatabase().promotionListDao());
    }

    @Provides
    public ImportedContactRepository importedContactRepository() {
        return new ImportedContactRepository(mailAppDatabase().importedContactDao());
    }

    @Provides
    public FolderSync folderSync() {
        // Builds its own repository over the folder DAO instead of calling folderRepository(). The
        // result is equivalent, since both wrap the DAO from mailAppDatabase().
        return new FolderSync(serviceBuilderFactoryV2(), new FolderRepository(mailAppDatabase().folderDao()),
                accountManager());
    }

    @Provides
    public ContactSyncer.Factory contactSyncerFactoryV2() {
        // The local address book is built for the underlying Android Account. Three separate
        // builders at the MAPI endpoint produce two ContactApiService instances and one
        // ProfileApiService. The whole address-book factory is also passed, so the syncer can
        // create the export and import variants.
        return (account, syncResult) -> new ContactSyncer(
                localAddressBookFactory().createLocal(account.getAccount()), context(), account.getAccount(),
                accountManager(), appConf(),
                serviceBuilderFactoryV2().create(appConf().getMapiEndpoint(), account).build(ContactApiService.class),
                serviceBuilderFactoryV2().create(appConf().getMapiEndpoint(), account).build(ContactApiService.class),
                serviceBuilderFactoryV2().create(appConf().getMapiEndpoint(), account).build(ProfileApiService.class),
                localAddressBookFactory(), syncResult);
    }

    @Provides
    public UserDataSyncer.Factory userDataSyncerFactoryV2() {
        // User data is fetched from the login endpoint, not MAPI. The URI downloader is bound to
        // the same underlying Android Account.
        return account -> new UserDataSyncer(context(), account.getAccount(), accountManager(), appConf(),
                serviceBuilderFactoryV2().create(appConf().getLoginEndPoint(), account).build(UserDataApiService.class),
                urlDownloaderFactory().create(account.getAccount()));
    }

    /**
     * Delegates to AndroidUtils. It is evaluated each time localAddressBookFactory() or
     * contactDataSource() runs.
     */
    private boolean hasReadContactsPerm() {
        return AndroidUtils.hasReadContactsPerm(context());
    }
}
