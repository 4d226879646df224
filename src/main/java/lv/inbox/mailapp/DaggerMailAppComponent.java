/*
 * Builds the app's object graph from one MailAppModule and hands its objects out in two ways:
 * through the four getters, or by filling fields on the screens, fragments, services and receivers
 * passed to the inject overloads. Every value comes from a static call on a MailAppModule_*Factory
 * class, given the held module, and this class keeps none of the results. So each request asks the
 * module again, and two requests share an object only if the module returns the same one. Each
 * inject overload forwards to a private helper that calls the matching *_MembersInjector setters.
 * Instances come only from builder(), then a non-null mailAppModule(...), then build(); after that
 * the component serves any number of inject calls.
 */
package lv.inbox.mailapp;

import android.content.Context;

import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.google.gson.Gson;

import dagger.internal.Preconditions;

import lv.inbox.auth.AccountChangedReciever;
import lv.inbox.auth.AccountChangedReciever_MembersInjector;
import lv.inbox.auth.InboxAccountAuthenticator;
import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.auth.InboxAccountAuthenticatorActivity_MembersInjector;
import lv.inbox.auth.InboxAccountAuthenticator_MembersInjector;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.activity.SubscriptionDialog;
import lv.inbox.mailapp.activity.SubscriptionDialog_MembersInjector;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.compose.ComposeFragment_MembersInjector;
import lv.inbox.mailapp.activity.main.AdsBannerAdapter;
import lv.inbox.mailapp.activity.main.AdsBannerAdapter_MembersInjector;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment_MembersInjector;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.main.MainActivity_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.MessageActivity_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageFragment_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.MessageSourceActivity_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent_MembersInjector;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment_MembersInjector;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.activity.settings.ContactManageService_MembersInjector;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.PreferencesActivity_MembersInjector;
import lv.inbox.mailapp.activity.settings.PreferencesActivity_PrefsFragment_MembersInjector;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity_MembersInjector;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.activity.settings.SyncManagment_MembersInjector;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity_MembersInjector;
import lv.inbox.mailapp.notification.NotificationRemovalBroadcastReceiver;
import lv.inbox.mailapp.notification.PushNotificationReplyActivity;
import lv.inbox.mailapp.notification.PushNotificationReplyActivity_MembersInjector;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService_MembersInjector;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncAdapter_MembersInjector;
import lv.inbox.mailapp.sync.UpdateReceiver;
import lv.inbox.mailapp.sync.UpdateReceiver_MembersInjector;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService_MembersInjector;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter_MembersInjector;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderListFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.FolderViewModel_MembersInjector;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.MoveToDialogFragment_MembersInjector;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.folders.settings.FolderSettingsActivity_MembersInjector;
import lv.inbox.v2.folders.settings.FolderSettingsListFragment;
import lv.inbox.v2.folders.settings.FolderSettingsListFragment_MembersInjector;
import lv.inbox.v2.folders.settings.SelectedFolderPreferences;

/**
 * The class is final and its constructor private, so a component exists only through
 * Builder.build(). Each build() wraps the module it was given. No field holds a provided object,
 * so even within one helper a type asked for twice means two separate calls into the module.
 */
public final class DaggerMailAppComponent implements MailAppComponent {
  /**
   * This field is the only state. It is final and set once in the constructor, and Builder has
   * already rejected null, so no provision path checks it again.
   */
  private final MailAppModule mailAppModule;

  /**
   * Kept private so creation always passes through Builder.build(), which has already checked that
   * a module was set. The constructor itself stores the argument without any check.
   */
  private DaggerMailAppComponent(MailAppModule mailAppModuleParam) {
    this.mailAppModule = mailAppModuleParam;
  }

  /**
   * Returns a new Builder on each call, so builders never share a module setting. A fresh builder
   * has no module until mailAppModule(...) is called on it.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Passes the held module to the AppConf factory's static method and returns the result
   * unchanged. The same call fills every AppConf member in the helpers below, so a change in how
   * the module makes AppConf affects both paths alike.
   */
  @Override
  public AppConf appConf() {
    return MailAppModule_AppConfFactory.appConf(mailAppModule);
  }

  /**
   * Returns the Context made by the module's context factory. This class does not wrap or store
   * it, so callers get exactly what the module produced.
   */
  @Override
  public Context context() {
    return MailAppModule_ContextFactory.context(mailAppModule);
  }

  /**
   * Each call goes back into the module. A caller that needs one Gson across several uses should
   * keep the returned object rather than assume this getter always returns the same instance.
   */
  @Override
  public Gson gson() {
    return MailAppModule_GsonFactory.gson(mailAppModule);
  }

  /**
   * Same path as appConf(), but through the Prefs factory. The Prefs members filled by the helpers
   * below come from this same module call, made afresh each time.
   */
  @Override
  public Prefs prefs() {
    return MailAppModule_PrefsFactory.prefs(mailAppModule);
  }

  /**
   * Java chooses among these overloads by the argument's declared type at compile time. A
   * MainActivity passed through a variable typed AppStateFragmentActivity therefore reaches the
   * AppStateFragmentActivity overload and gets only the four base members, not MainActivity's own.
   */
  @Override
  public void inject(final MainActivity mainActivity) {
    injectMainActivity(mainActivity);
  }

  /**
   * Forwards to the helper, which sets the shared activity members and then the message screen's
   * data sources; the instance it returns is dropped because the caller already holds it.
   */
  @Override
  public void inject(final MessageActivity messageActivity) {
    injectMessageActivity(messageActivity);
  }

  /**
   * The fragment gets the shared fragment members plus the largest set of list-related members in
   * this class; see injectEnvelopeListFragment for how they are ordered and where duplicates
   * arise.
   */
  @Override
  public void inject(final EnvelopeListFragment envelopeListFragment) {
    injectEnvelopeListFragment(envelopeListFragment);
  }

  @Override
  public void inject(
      final InboxAccountAuthenticatorActivity inboxAccountAuthenticatorActivity) {
    // The authenticator activity has no shared-base step here; every member it gets comes from its
    // own injector.
    injectInboxAccountAuthenticatorActivity(inboxAccountAuthenticatorActivity);
  }

  @Override
  public void inject(final MailSyncAdapter mailSyncAdapter) {
    // The sync adapter is filled entirely by MailSyncAdapter_MembersInjector; no base injector
    // runs first.
    injectMailSyncAdapter(mailSyncAdapter);
  }

  @Override
  public void inject(final PreferencesActivity preferencesActivity) {
    // This fills only the activity; its nested PrefsFragment is not reached from here and must be
    // passed to the separate overload below.
    injectPreferencesActivity(preferencesActivity);
  }

  @Override
  public void inject(final PreferencesActivity.PrefsFragment prefsFragment) {
    // Separate from the PreferencesActivity overload. Each object must be injected on its own,
    // because neither helper touches the other's instance.
    injectPrefsFragment(prefsFragment);
  }

  @Override
  public void inject(final ComposeFragment composeFragment) {
    injectComposeFragment(composeFragment);
  }

  @Override
  public void inject(final MessageFragment messageFragment) {
    injectMessageFragment(messageFragment);
  }

  @Override
  public void inject(final ComposeActivity composeActivity) {
    injectComposeActivity(composeActivity);
  }

  @Override
  public void inject(final SendFeedbackActivity sendFeedbackActivity) {
    injectSendFeedbackActivity(sendFeedbackActivity);
  }

  @Override
  public void inject(
      final WidgetConfigurationActivity widgetConfigurationActivity) {
    injectWidgetConfigurationActivity(widgetConfigurationActivity);
  }

  @Override
  public void inject(final MessageSourceActivity messageSourceActivity) {
    injectMessageSourceActivity(messageSourceActivity);
  }

  /**
   * An object whose declared type is only AppStateFragmentActivity lands here and receives just
   * the base four members, whatever its runtime class.
   */
  @Override
  public void inject(final AppStateFragmentActivity appStateFragmentActivity) {
    injectAppStateFragmentActivity(appStateFragmentActivity);
  }

  @Override
  public void inject(final InboxAccountAuthenticator inboxAccountAuthenticator) {
    injectInboxAccountAuthenticator(inboxAccountAuthenticator);
  }

  @Override
  public void inject(final ContactsSyncAdapterService contactsSyncAdapterService) {
    injectContactsSyncAdapterService(contactsSyncAdapterService);
  }

  @Override
  public void inject(final ContactManageService contactManageService) {
    injectContactManageService(contactManageService);
  }

  @Override
  public void inject(final UpdateReceiver updateReceiver) {
    injectUpdateReceiver(updateReceiver);
  }

  @Override
  public void inject(final AccountChangedReciever accountChangedReciever) {
    injectAccountChangedReciever(accountChangedReciever);
  }

  @Override
  public void inject(final OutboxActivity outboxActivity) {
    injectOutboxActivity(outboxActivity);
  }

  @Override
  public void inject(final MessageQueueFragment messageQueueFragment) {
    injectMessageQueueFragment(messageQueueFragment);
  }

  @Override
  public void inject(final CalendarSyncAdapter calendarSyncAdapter) {
    injectCalendarSyncAdapter(calendarSyncAdapter);
  }

  @Override
  public void inject(final CalendarManageService calendarManageService) {
    injectCalendarManageService(calendarManageService);
  }

  @Override
  public void inject(final MyHmsMessagingService myHmsMessagingService) {
    
  }

  @Override
  public void inject(final PushNotificationReplyActivity pushNotificationReplyActivity) {
    injectPushNotificationReplyActivity(pushNotificationReplyActivity);
  }

  @Override
  public void inject(final ReplyMessageCancelIntent replyMessageCancelIntent) {
    injectReplyMessageCancelIntent(replyMessageCancelIntent);
  }

  @Override
  public void inject(final SyncManagment syncManagment) {
    injectSyncManagment(syncManagment);
  }

  @Override
  public void inject(final MyFirebaseMessagingService myFirebaseMessagingService) {
    injectMyFirebaseMessagingService(myFirebaseMessagingService);
  }

  @Override
  public void inject(final MoveToDialogFragment moveToDialogFragment) {
    injectMoveToDialogFragment(moveToDialogFragment);
  }

  @Override
  public void inject(final FolderListFragment folderListFragment) {
    injectFolderListFragment(folderListFragment);
  }

  @Override
  public void inject(
      final PushNotificationsFolderListDialog pushNotificationsFolderListDialog) {
    
  }

  /**
   * This fills a FolderViewModel the caller supplies. It is a different path from the
   * FolderViewModel that the fragment helpers take from the module's folderViewModel method.
   */
  @Override
  public void inject(final FolderViewModel folderViewModel) {
    injectFolderViewModel(folderViewModel);
  }

  @Override
  public void inject(final MessageUtils messageUtils) {
    
  }

  @Override
  public void inject(
      final NotificationRemovalBroadcastReceiver notificationRemovalBroadcastReceiver) {
    
  }

  @Override
  public void inject(final FolderSettingsListFragment folderSettingsListFragment) {
    injectFolderSettingsListFragment(folderSettingsListFragment);
  }

  @Override
  public void inject(final FolderSettingsActivity folderSettingsActivity) {
    injectFolderSettingsActivity(folderSettingsActivity);
  }

  @Override
  public void inject(final CalendarSyncService calendarSyncService) {
    
  }

  @Override
  public void inject(final SelectedFolderPreferences selectedFolderPreferences) {
    
  }

  @Override
  public void inject(final MessagingServiceImpl messagingService) {
    injectMessagingServiceImpl(messagingService);
  }

  @Override
  public void inject(final AdsBannerAdapter adsBannerAdapter) {
    injectAdsBannerAdapter(adsBannerAdapter);
  }

  @Override
  public void inject(final SubscriptionDialog subscriptionDialog) {
    injectSubscriptionDialog(subscriptionDialog);
  }

  /**
   * Runs AppStateFragmentActivity_MembersInjector first, then MainActivity_MembersInjector.
   * AppConf, Prefs, AuthenticationHelper and AccountManager are each requested twice, once per
   * injector, so the base and subclass members hold the same object only if the module's method
   * returns one. The instance is returned so callers could chain; the public inject ignores it.
   */
  @CanIgnoreReturnValue
  private MainActivity injectMainActivity(final MainActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    // MainActivity's own members are set only after the four base ones, so by the time any of
    // these setters runs, the base members are already filled.
    MainActivity_MembersInjector.injectUserPrefsFactory(instance, MailAppModule_GetUserPrefsFactoryFactory.getUserPrefsFactory(mailAppModule));
    MainActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MainActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MainActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MainActivity_MembersInjector.injectNotificationRegistrationFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    MainActivity_MembersInjector.injectPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    MainActivity_MembersInjector.injectVersionService(instance, MailAppModule_VersionServiceFactory.versionService(mailAppModule));
    MainActivity_MembersInjector.injectLogger(instance, MailAppModule_LoggerFactory.logger(mailAppModule));
    MainActivity_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    // The member named OkHttpClientBuilder is fed from the module's okHttpClient method; the same
    // pairing appears in injectMessageFragment.
    MainActivity_MembersInjector.injectOkHttpClientBuilder(instance, MailAppModule_OkHttpClientFactory.okHttpClient(mailAppModule));
    MainActivity_MembersInjector.injectLetterTileProvider(instance, MailAppModule_LetterTileProviderFactory.letterTileProvider(mailAppModule));
    MainActivity_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    MainActivity_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    MainActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    MainActivity_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    return instance;
  }

  /**
   * Fills the four shared activity members, then three of its own. Both the plain envelope data
   * source factory and the Rx one are provided, as two distinct members from two distinct module
   * methods, so the screen holds both at once.
   */
  @CanIgnoreReturnValue
  private MessageActivity injectMessageActivity(final MessageActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    MessageActivity_MembersInjector.injectEnvelopeDatasource(instance, MailAppModule_EnvelopeDataSourceFactoryFactory.envelopeDataSourceFactory(mailAppModule));
    MessageActivity_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    MessageActivity_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    return instance;
  }

  /**
   * The three InboxFragment_MembersInjector members are set first.
   * EnvelopeListFragment_MembersInjector then asks the module again for Prefs, AppConf and
   * AuthenticationHelper for its own members, so each of those three is requested twice in this
   * helper.
   */
  @CanIgnoreReturnValue
  private EnvelopeListFragment injectEnvelopeListFragment(final EnvelopeListFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectRxenvelopeFactory(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectEnvelopeFactory(instance, MailAppModule_EnvelopeDataSourceFactoryFactory.envelopeDataSourceFactory(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectOplogFactory(instance, MailAppModule_RxopLogDataSourceFactoryFactory.rxopLogDataSourceFactory(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    // The regular service builder factory and the Ads one arrive as two separate members from two
    // separate module methods.
    EnvelopeListFragment_MembersInjector.injectServiceBuilderAdsFactory(instance, MailAppModule_ServiceBuilderAdsFactoryFactory.serviceBuilderAdsFactory(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectOutboxDataSource(instance, MailAppModule_RxOutboxDataSourceFactory.rxOutboxDataSource(mailAppModule));
    // This FolderViewModel comes straight from the module's folderViewModel method. This helper
    // does not run injectFolderViewModel on it, so its own members are set only if the module sets
    // them.
    EnvelopeListFragment_MembersInjector.injectFolderViewModel(instance, MailAppModule_FolderViewModelFactory.folderViewModel(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectPromotionListRepository(instance, MailAppModule_PromotionRepositoryFactory.promotionRepository(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectFolderActions(instance, MailAppModule_FolderActionDispatchFactoryFactory.folderActionDispatchFactory(mailAppModule));
    return instance;
  }

  /**
   * No shared-base injector is called, so every member comes from
   * InboxAccountAuthenticatorActivity_MembersInjector alone. This activity receives the CalDAV
   * facade factory, the local address book factory, the sync requester and the V2 user data syncer
   * factory together, alongside the usual prefs, account manager and app configuration.
   */
  @CanIgnoreReturnValue
  private InboxAccountAuthenticatorActivity injectInboxAccountAuthenticatorActivity(
      final InboxAccountAuthenticatorActivity instance) {
    InboxAccountAuthenticatorActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectNotificationRegistrantFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectUserPrefsFactory(instance, MailAppModule_GetUserPrefsFactoryFactory.getUserPrefsFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    // The CaldavFacadeFactory member takes the module's caldavFacade, the same provider that
    // CalendarSyncAdapter and CalendarManageService use.
    InboxAccountAuthenticatorActivity_MembersInjector.injectCaldavFacadeFactory(instance, MailAppModule_CaldavFacadeFactory.caldavFacade(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectUserDataSyncerFactory(instance, MailAppModule_UserDataSyncerFactoryV2Factory.userDataSyncerFactoryV2(mailAppModule));
    return instance;
  }

  /**
   * The sync adapter gets both the original ServiceBuilderFactory and the ServiceBuilderFactoryV2,
   * as two members from two module methods. It also gets the MailerApiService factory, the folder
   * sync and the folder repository, so all of these are in place before the adapter does any work.
   */
  @CanIgnoreReturnValue
  private MailSyncAdapter injectMailSyncAdapter(final MailSyncAdapter instance) {
    MailSyncAdapter_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    // The ContentResolver is supplied by the module rather than looked up by the adapter, so it is
    // set before any of the adapter's own code runs.
    MailSyncAdapter_MembersInjector.injectContentResolver(instance, MailAppModule_ContentResolverFactory.contentResolver(mailAppModule));
    MailSyncAdapter_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MailSyncAdapter_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MailSyncAdapter_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    MailSyncAdapter_MembersInjector.injectMailerApiServiceFactory(instance, MailAppModule_MailerApiServiceFactory.mailerApiService(mailAppModule));
    MailSyncAdapter_MembersInjector.injectLogger(instance, MailAppModule_LoggerFactory.logger(mailAppModule));
    MailSyncAdapter_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    MailSyncAdapter_MembersInjector.injectFolderRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    MailSyncAdapter_MembersInjector.injectServiceBuilderFactoryV2(instance, MailAppModule_ServiceBuilderFactoryV2Factory.serviceBuilderFactoryV2(mailAppModule));
    MailSyncAdapter_MembersInjector.injectUserDataSyncerFactory(instance, MailAppModule_UserDataSyncerFactoryV2Factory.userDataSyncerFactoryV2(mailAppModule));
    return instance;
  }

  /**
   * Sets only Prefs and AppConf. No AppStateFragmentActivity injector runs here, so this activity
   * does not receive the AuthenticationHelper or AccountManager members that other activities get.
   */
  @CanIgnoreReturnValue
  private PreferencesActivity injectPreferencesActivity(final PreferencesActivity instance) {
    PreferencesActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    PreferencesActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    return instance;
  }

  /**
   * Gives the nested fragment prefs, configuration, authentication helper, the original service
   * builder factory and the notification registrant factory. It is reached only through its own
   * inject overload.
   */
  @CanIgnoreReturnValue
  private PreferencesActivity.PrefsFragment injectPrefsFragment(
      final PreferencesActivity.PrefsFragment instance) {
    PreferencesActivity_PrefsFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectNotificationRegistrantFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    return instance;
  }

  /**
   * The three shared fragment members come first, then compose-specific ones. The member named
   * ContactDataSourceFactory is filled from the module's contactDataSource method. The fragment
   * also receives FolderSync and AccountManager directly.
   */
  @CanIgnoreReturnValue
  private ComposeFragment injectComposeFragment(final ComposeFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    ComposeFragment_MembersInjector.injectContactDataSourceFactory(instance, MailAppModule_ContactDataSourceFactory.contactDataSource(mailAppModule));
    ComposeFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    ComposeFragment_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    ComposeFragment_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    ComposeFragment_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    return instance;
  }

  /**
   * Shared fragment members first, then the message view's own. These include the URL downloader
   * factory, both the plain and the cached message service factories, the Rx envelope source,
   * folder actions and the OkHttp client.
   */
  @CanIgnoreReturnValue
  private MessageFragment injectMessageFragment(final MessageFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MessageFragment_MembersInjector.injectUrlDownloaderFactory(instance, MailAppModule_UrlDownloaderFactoryFactory.urlDownloaderFactory(mailAppModule));
    MessageFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    MessageFragment_MembersInjector.injectCachedMessageApiServiceFactory(instance, MailAppModule_CachedMessageServiceFactoryFactory.cachedMessageServiceFactory(mailAppModule));
    MessageFragment_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    MessageFragment_MembersInjector.injectFolderActions(instance, MailAppModule_FolderActionDispatchFactoryFactory.folderActionDispatchFactory(mailAppModule));
    MessageFragment_MembersInjector.injectOkHttpClientBuilder(instance, MailAppModule_OkHttpClientFactory.okHttpClient(mailAppModule));
    return instance;
  }

  /**
   * Sets only the four AppStateFragmentActivity members; no ComposeActivity-level injector is
   * called, so it ends up identical to a plain AppStateFragmentActivity.
   */
  @CanIgnoreReturnValue
  private ComposeActivity injectComposeActivity(final ComposeActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    return instance;
  }

  /**
   * AuthenticationHelper is requested twice here: once for the base member, and once for
   * SendFeedbackActivity's own member. The feedback screen also gets the MailerApiService factory.
   */
  @CanIgnoreReturnValue
  private SendFeedbackActivity injectSendFeedbackActivity(final SendFeedbackActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    SendFeedbackActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    SendFeedbackActivity_MembersInjector.injectMailerApiServiceFactory(instance, MailAppModule_MailerApiServiceFactory.mailerApiService(mailAppModule));
    return instance;
  }

  /**
   * Beyond the shared four, the widget configuration screen gets only the folder repository.
   */
  @CanIgnoreReturnValue
  private WidgetConfigurationActivity injectWidgetConfigurationActivity(
      final WidgetConfigurationActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    WidgetConfigurationActivity_MembersInjector.injectFolderRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    return instance;
  }

  /**
   * As with SendFeedbackActivity, AuthenticationHelper is requested twice, once for the base
   * member and once for MessageSourceActivity's own. The screen also receives the original service
   * builder factory.
   */
  @CanIgnoreReturnValue
  private MessageSourceActivity injectMessageSourceActivity(final MessageSourceActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    MessageSourceActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MessageSourceActivity_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    return instance;
  }

  /**
   * The base case that several activity helpers repeat line for line: AppConf, Prefs,
   * AuthenticationHelper and AccountManager, in that order.
   */
  @CanIgnoreReturnValue
  private AppStateFragmentActivity injectAppStateFragmentActivity(
      final AppStateFragmentActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    return instance;
  }

  /**
   * The authenticator receives the service builder factory, account manager, configuration, prefs
   * and authentication helper, all from its own injector.
   */
  @CanIgnoreReturnValue
  private InboxAccountAuthenticator injectInboxAccountAuthenticator(
      final InboxAccountAuthenticator instance) {
    InboxAccountAuthenticator_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    return instance;
  }

  /**
   * The member named ServiceBuilderFactory is fed from serviceBuilderFactoryV2, while the member
   * named ServiceFactory is fed from the original serviceBuilderFactory. The service therefore
   * ends up holding both versions, and swapping these two lines would swap which member gets
   * which. The V2 contact syncer factory and the contact observing importer are also set here.
   */
  @CanIgnoreReturnValue
  private ContactsSyncAdapterService injectContactsSyncAdapterService(
      final ContactsSyncAdapterService instance) {
    ContactsSyncAdapterService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectContactSyncerFactory(instance, MailAppModule_ContactSyncerFactoryV2Factory.contactSyncerFactoryV2(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryV2Factory.serviceBuilderFactoryV2(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectImporter(instance, MailAppModule_ContactObservingImporterFactory.contactObservingImporter(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectServiceFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    return instance;
  }

  /**
   * Uses the same V2 contact syncer factory as ContactsSyncAdapterService, but its
   * ServiceBuilderFactory member gets the original serviceBuilderFactory, not the V2 one.
   */
  @CanIgnoreReturnValue
  private ContactManageService injectContactManageService(final ContactManageService instance) {
    ContactManageService_MembersInjector.injectContactSyncerFactory(instance, MailAppModule_ContactSyncerFactoryV2Factory.contactSyncerFactoryV2(mailAppModule));
    ContactManageService_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    ContactManageService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ContactManageService_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    return instance;
  }

  /**
   * The update receiver gets the notification registrant factory, account manager and
   * configuration; no prefs or authentication helper are set on it.
   */
  @CanIgnoreReturnValue
  private UpdateReceiver injectUpdateReceiver(final UpdateReceiver instance) {
    UpdateReceiver_MembersInjector.injectNotificationRegistrantFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    UpdateReceiver_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    UpdateReceiver_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    return instance;
  }

  /**
   * The member named Am is filled from the module's accountManager, as it is in
   * FolderListFragment, FolderViewModel and both messaging services.
   */
  @CanIgnoreReturnValue
  private AccountChangedReciever injectAccountChangedReciever(final AccountChangedReciever instance) {
    AccountChangedReciever_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AccountChangedReciever_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    AccountChangedReciever_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    AccountChangedReciever_MembersInjector.injectFolderRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    return instance;
  }

  /**
   * Only the four shared activity members are set. MessageQueueFragment has its own overload and
   * is not filled from here.
   */
  @CanIgnoreReturnValue
  private OutboxActivity injectOutboxActivity(final OutboxActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    return instance;
  }

  /**
   * Shared fragment members first. The module methods rxOutboxDataSource and
   * rxoutboxDataSourceFactory differ only in case and are distinct: the first fills
   * OutboxDataSource and the second fills RxOutboxFactory. Like EnvelopeListFragment, this
   * fragment takes its FolderViewModel from the module rather than through injectFolderViewModel.
   */
  @CanIgnoreReturnValue
  private MessageQueueFragment injectMessageQueueFragment(final MessageQueueFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MessageQueueFragment_MembersInjector.injectOutboxDataSource(instance, MailAppModule_RxOutboxDataSourceFactory.rxOutboxDataSource(mailAppModule));
    MessageQueueFragment_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    MessageQueueFragment_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    MessageQueueFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    MessageQueueFragment_MembersInjector.injectEnvelopeFactory(instance, MailAppModule_EnvelopeDataSourceFactoryFactory.envelopeDataSourceFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectOplogFactory(instance, MailAppModule_RxopLogDataSourceFactoryFactory.rxopLogDataSourceFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectRxenvelopeFactory(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectRxOutboxFactory(instance, MailAppModule_RxoutboxDataSourceFactoryFactory.rxoutboxDataSourceFactory(mailAppModule));
    // Same module-provided FolderViewModel path as in injectEnvelopeListFragment; this helper
    // never calls injectFolderViewModel on it.
    MessageQueueFragment_MembersInjector.injectFolderViewModel(instance, MailAppModule_FolderViewModelFactory.folderViewModel(mailAppModule));
    return instance;
  }

  /**
   * The calendar adapter gets the CalDAV facade, the original service builder factory and the
   * permissions helper, along with configuration, account manager and logger.
   */
  @CanIgnoreReturnValue
  private CalendarSyncAdapter injectCalendarSyncAdapter(final CalendarSyncAdapter instance) {
    CalendarSyncAdapter_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectLogger(instance, MailAppModule_LoggerFactory.logger(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectCaldavFacadeFactory(instance, MailAppModule_CaldavFacadeFactory.caldavFacade(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    return instance;
  }

  /**
   * Sets a single member: FacadeFactory, filled from the module's caldavFacade.
   */
  @CanIgnoreReturnValue
  private CalendarManageService injectCalendarManageService(final CalendarManageService instance) {
    CalendarManageService_MembersInjector.injectFacadeFactory(instance, MailAppModule_CaldavFacadeFactory.caldavFacade(mailAppModule));
    return instance;
  }

  /**
   * Sets only AppConf; no shared activity injector runs, so none of the base activity members are
   * set on this object.
   */
  @CanIgnoreReturnValue
  private PushNotificationReplyActivity injectPushNotificationReplyActivity(
      final PushNotificationReplyActivity instance) {
    PushNotificationReplyActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    return instance;
  }

  /**
   * Gets configuration and the Rx envelope data source factory, the same envelope source that
   * MessageActivity and MessageFragment receive.
   */
  @CanIgnoreReturnValue
  private ReplyMessageCancelIntent injectReplyMessageCancelIntent(
      final ReplyMessageCancelIntent instance) {
    ReplyMessageCancelIntent_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ReplyMessageCancelIntent_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    return instance;
  }

  /**
   * The shared four, then SetPermissions from inboxPermissions, the same module method behind the
   * Permissions members of MainActivity and CalendarSyncAdapter.
   */
  @CanIgnoreReturnValue
  private SyncManagment injectSyncManagment(final SyncManagment instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    SyncManagment_MembersInjector.injectSetPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    return instance;
  }

  /**
   * Gets prefs, configuration, the push API service factory and the account manager (as Am).
   */
  @CanIgnoreReturnValue
  private MyFirebaseMessagingService injectMyFirebaseMessagingService(
      final MyFirebaseMessagingService instance) {
    MyFirebaseMessagingService_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MyFirebaseMessagingService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MyFirebaseMessagingService_MembersInjector.injectPushServiceFactory(instance, MailAppModule_PushApiServiceFactoryFactory.pushApiServiceFactory(mailAppModule));
    MyFirebaseMessagingService_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    return instance;
  }

  /**
   * Sets only the Application member, from the module's application method.
   */
  @CanIgnoreReturnValue
  private MoveToDialogFragment injectMoveToDialogFragment(final MoveToDialogFragment instance) {
    MoveToDialogFragment_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    return instance;
  }

  /**
   * The three shared fragment members first, then the sync requester, the account manager (as Am)
   * and the Application.
   */
  @CanIgnoreReturnValue
  private FolderListFragment injectFolderListFragment(final FolderListFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    FolderListFragment_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    FolderListFragment_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    FolderListFragment_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    return instance;
  }

  /**
   * Unlike the fragments, this view model is fed from different module methods. The
   * RxenvelopeFactory member receives coroutineEnvelopeFactory, OplogFactory receives
   * coroutineOplogFactory, OutboxDs receives outboxDataSource rather than the Rx source, and
   * ServiceBuilderFactory receives the V2 builder.
   */
  @CanIgnoreReturnValue
  private FolderViewModel injectFolderViewModel(final FolderViewModel instance) {
    FolderViewModel_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    FolderViewModel_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryV2Factory.serviceBuilderFactoryV2(mailAppModule));
    FolderViewModel_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    FolderViewModel_MembersInjector.injectRxenvelopeFactory(instance, MailAppModule_CoroutineEnvelopeFactoryFactory.coroutineEnvelopeFactory(mailAppModule));
    FolderViewModel_MembersInjector.injectOplogFactory(instance, MailAppModule_CoroutineOplogFactoryFactory.coroutineOplogFactory(mailAppModule));
    FolderViewModel_MembersInjector.injectFoldersRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    FolderViewModel_MembersInjector.injectOutboxDs(instance, MailAppModule_OutboxDataSourceFactory.outboxDataSource(mailAppModule));
    FolderViewModel_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    return instance;
  }

  /**
   * Sets only the Application member.
   */
  @CanIgnoreReturnValue
  private FolderSettingsListFragment injectFolderSettingsListFragment(
      final FolderSettingsListFragment instance) {
    FolderSettingsListFragment_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    return instance;
  }

  /**
   * Sets only Prefs; no shared activity injector is called here.
   */
  @CanIgnoreReturnValue
  private FolderSettingsActivity injectFolderSettingsActivity(final FolderSettingsActivity instance) {
    FolderSettingsActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    return instance;
  }

  /**
   * Gets the same four members as MyFirebaseMessagingService (prefs, configuration, push API
   * service factory, and the account manager as Am), plus the mail sync requester.
   */
  @CanIgnoreReturnValue
  private MessagingServiceImpl injectMessagingServiceImpl(final MessagingServiceImpl instance) {
    MessagingServiceImpl_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectPushServiceFactory(instance, MailAppModule_PushApiServiceFactoryFactory.pushApiServiceFactory(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    return instance;
  }

  /**
   * Gets the ads banner service provider and the promotion repository, the same repository method
   * that EnvelopeListFragment's PromotionListRepository member uses.
   */
  @CanIgnoreReturnValue
  private AdsBannerAdapter injectAdsBannerAdapter(final AdsBannerAdapter instance) {
    AdsBannerAdapter_MembersInjector.injectAdsBannerServiceProvider(instance, MailAppModule_AdsBannerServiceProviderFactory.adsBannerServiceProvider(mailAppModule));
    AdsBannerAdapter_MembersInjector.injectPromotionListRepository(instance, MailAppModule_PromotionRepositoryFactory.promotionRepository(mailAppModule));
    return instance;
  }

  /**
   * Gets the sync requester, the original service builder factory and configuration.
   */
  @CanIgnoreReturnValue
  private SubscriptionDialog injectSubscriptionDialog(final SubscriptionDialog instance) {
    SubscriptionDialog_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    SubscriptionDialog_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    SubscriptionDialog_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    return instance;
  }

  /**
   * Holds a single setting. Calling mailAppModule again replaces the earlier module, and build()
   * may be called more than once, each time making a new component around the module current at
   * that moment.
   */
  public static final class Builder {
    /**
     * Stays null until mailAppModule(...) is called, and build() checks for exactly that case.
     */
    private MailAppModule mailAppModule;

    /**
     * Private, so builder() is the only way to get a Builder.
     */
    private Builder() {
    }

    /**
     * Rejects a null module at once, so the failure shows at the setter rather than later at
     * build(). Returns this so the calls can be chained, as in builder().mailAppModule(m).build().
     */
    public Builder mailAppModule(MailAppModule mailAppModule) {
      this.mailAppModule = Preconditions.checkNotNull(mailAppModule);
      return this;
    }

    /**
     * Fails if the module was never set. For example, builder().build() with no mailAppModule call
     * throws here rather than producing a component with no module.
     */
    public MailAppComponent build() {
      Preconditions.checkBuilderRequirement(mailAppModule, MailAppModule.class);
      return new DaggerMailAppComponent(mailAppModule);
    }
  }
}
