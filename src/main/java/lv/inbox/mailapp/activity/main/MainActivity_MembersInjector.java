/*
 * Implements Dagger's MembersInjector for MainActivity: it holds one Provider per injected field
 * and, on injectMembers, takes one value from each and writes it into the activity. The fields
 * declared in the base activity class are written first through that class's own static inject
 * methods, then MainActivity's own fields through the static methods here. Because MainActivity
 * declares fields with the same names and types as the base class, the AppConf, Prefs,
 * AuthenticationHelper and AccountManager values each come from two separate providers. The static
 * inject methods assign the fields directly, so those fields must stay visible from this package.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.AccountManager;
import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.android.avatar.LetterTileProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.mailapp.versioncheck.VersionService;

import okhttp3.OkHttpClient;

/**
 * MainActivity declares its own appConf, prefs, authenticationHelper and accountManager beside the
 * base class ones, so both sets are written.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * This and the next three providers feed the base class fields; appConfProvider2,
   * prefsProvider2, authenticationHelperProvider2 and accountManagerProvider2 feed MainActivity's
   * fields of the same names.
   */
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<UserPrefs.Factory> userPrefsFactoryProvider;

  /**
   * Second AppConf provider; its value goes into MainActivity's own appConf field, not the base
   * class one.
   */
  private final Provider<AppConf> appConfProvider2;

  private final Provider<Prefs> prefsProvider2;

  private final Provider<AuthenticationHelper> authenticationHelperProvider2;

  private final Provider<NotificationRegistrant.Factory> notificationRegistrationFactoryProvider;

  private final Provider<SyncPermissions> permissionsProvider;

  private final Provider<VersionService> versionServiceProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<AvatarProvider> avatarProvider;

  /**
   * Supplies a built OkHttpClient, which is what ends up in the okHttpClientBuilder field.
   */
  private final Provider<OkHttpClient> okHttpClientBuilderProvider;

  private final Provider<LetterTileProvider> letterTileProvider;

  private final Provider<Application> applicationProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  /**
   * Second AccountManager provider; its value is written last among the account managers, into
   * MainActivity's own field.
   */
  private final Provider<AccountManager> accountManagerProvider2;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  /**
   * The parameter order must match the order create passes and the order the field assignments
   * use; two providers of one type can be swapped without any compile error.
   */
  public MainActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<AppConf> appConfProvider2,
      Provider<Prefs> prefsProvider2,
      Provider<AuthenticationHelper> authenticationHelperProvider2,
      Provider<NotificationRegistrant.Factory> notificationRegistrationFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<VersionService> versionServiceProvider,
      Provider<Logger> loggerProvider,
      Provider<AvatarProvider> avatarProvider,
      Provider<OkHttpClient> okHttpClientBuilderProvider,
      Provider<LetterTileProvider> letterTileProvider,
      Provider<Application> applicationProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<AccountManager> accountManagerProvider2,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.userPrefsFactoryProvider = userPrefsFactoryProvider;
    this.appConfProvider2 = appConfProvider2;
    this.prefsProvider2 = prefsProvider2;
    this.authenticationHelperProvider2 = authenticationHelperProvider2;
    this.notificationRegistrationFactoryProvider = notificationRegistrationFactoryProvider;
    this.permissionsProvider = permissionsProvider;
    this.versionServiceProvider = versionServiceProvider;
    this.loggerProvider = loggerProvider;
    this.avatarProvider = avatarProvider;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
    this.letterTileProvider = letterTileProvider;
    this.applicationProvider = applicationProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.accountManagerProvider2 = accountManagerProvider2;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
  }

  /**
   * Static entry that builds the injector; it keeps the providers and takes no values from them
   * yet.
   */
  public static MembersInjector<MainActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<AppConf> appConfProvider2,
      Provider<Prefs> prefsProvider2,
      Provider<AuthenticationHelper> authenticationHelperProvider2,
      Provider<NotificationRegistrant.Factory> notificationRegistrationFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<VersionService> versionServiceProvider,
      Provider<Logger> loggerProvider,
      Provider<AvatarProvider> avatarProvider,
      Provider<OkHttpClient> okHttpClientBuilderProvider,
      Provider<LetterTileProvider> letterTileProvider,
      Provider<Application> applicationProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<AccountManager> accountManagerProvider2,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider) {
    return new MainActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider, userPrefsFactoryProvider, appConfProvider2, prefsProvider2, authenticationHelperProvider2, notificationRegistrationFactoryProvider, permissionsProvider, versionServiceProvider, loggerProvider, avatarProvider, okHttpClientBuilderProvider, letterTileProvider, applicationProvider, syncRequesterProvider, accountManagerProvider2, serviceBuilderFactoryProvider);
  }

  /**
   * Calls get() on each provider once per call, so a provider that is not scoped gives this
   * activity its own instance.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    // Base class fields go first, through the base class's injector, so MainActivity's own fields
    // are written after them.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, accountManagerProvider.get());
    // From here on each value goes into a field that MainActivity itself declares.
    injectUserPrefsFactory(instance, userPrefsFactoryProvider.get());
    // Writes MainActivity's appConf, a separate field from the base class appConf set above, from
    // the second provider.
    injectAppConf(instance, appConfProvider2.get());
    injectPrefs(instance, prefsProvider2.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider2.get());
    injectNotificationRegistrationFactory(instance, notificationRegistrationFactoryProvider.get());
    injectPermissions(instance, permissionsProvider.get());
    injectVersionService(instance, versionServiceProvider.get());
    injectLogger(instance, loggerProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
    injectOkHttpClientBuilder(instance, okHttpClientBuilderProvider.get());
    injectLetterTileProvider(instance, letterTileProvider.get());
    injectApplication(instance, applicationProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    // The second AccountManager goes into MainActivity's own accountManager; the base class field
    // was set by the fourth provider.
    injectAccountManager(instance, accountManagerProvider2.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
  }

  /**
   * Each static inject method only assigns one field and has no other effect, so a caller can set
   * a single dependency without the providers.
   */
  public static void injectUserPrefsFactory(MainActivity instance, UserPrefs.Factory userPrefsFactory) {
    instance.userPrefsFactory = userPrefsFactory;
  }

  public static void injectAppConf(MainActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(MainActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAuthenticationHelper(MainActivity instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectNotificationRegistrationFactory(MainActivity instance, NotificationRegistrant.Factory notificationRegistrationFactory) {
    instance.notificationRegistrationFactory = notificationRegistrationFactory;
  }

  public static void injectPermissions(MainActivity instance, SyncPermissions permissions) {
    instance.permissions = permissions;
  }

  public static void injectVersionService(MainActivity instance, VersionService versionService) {
    instance.versionService = versionService;
  }

  public static void injectLogger(MainActivity instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectAvatarProvider(MainActivity instance, AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }

  public static void injectOkHttpClientBuilder(MainActivity instance, OkHttpClient okHttpClientBuilder) {
    instance.okHttpClientBuilder = okHttpClientBuilder;
  }

  public static void injectLetterTileProvider(MainActivity instance, LetterTileProvider letterTileProvider) {
    instance.letterTileProvider = letterTileProvider;
  }

  public static void injectApplication(MainActivity instance, Application application) {
    instance.application = application;
  }

  public static void injectSyncRequester(MainActivity instance, MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  /**
   * Writes MainActivity's own accountManager; the base class field of the same name is written
   * through AppStateFragmentActivity_MembersInjector.injectAccountManager.
   */
  public static void injectAccountManager(MainActivity instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectServiceBuilderFactory(MainActivity instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }
}
