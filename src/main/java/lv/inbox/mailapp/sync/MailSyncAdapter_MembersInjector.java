/*
 * Fills the eleven injectable fields of a MailSyncAdapter from one Provider per dependency. A
 * caller builds it with create or the constructor, passing the providers in the order the
 * constructor declares, then calls injectMembers on an adapter instance. injectMembers sets each
 * field from a get() call on its provider. The static injectX methods set one field from a value
 * supplied directly, without any provider, so a single dependency can be assigned or replaced by
 * hand.
 */
package lv.inbox.mailapp.sync;

import android.accounts.AccountManager;
import android.content.ContentResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

/**
 * Implements Dagger's MembersInjector for MailSyncAdapter by writing straight into the adapter's
 * non-private fields, so those fields must stay visible to this package.
 */
public final class MailSyncAdapter_MembersInjector implements MembersInjector<MailSyncAdapter> {
  /**
   * Each provider is held unresolved; nothing is obtained from it until injectMembers runs.
   */
  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<ContentResolver> contentResolverProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<FolderSync> folderSyncProvider;

  private final Provider<FolderRepository> folderRepositoryProvider;

  /**
   * Spelled with its full package because the imported ServiceBuilder name already refers to the
   * rest.retrofit class, which is a different type.
   */
  private final Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> serviceBuilderFactoryV2Provider;

  private final Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider;

  /**
   * Only stores the providers and calls get() on none of them, so building the injector has no
   * side effects.
   */
  public MailSyncAdapter_MembersInjector(
      Provider<AccountManager> accountManagerProvider,
      Provider<ContentResolver> contentResolverProvider,
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider,
      Provider<Logger> loggerProvider,
      Provider<FolderSync> folderSyncProvider,
      Provider<FolderRepository> folderRepositoryProvider,
      Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> serviceBuilderFactoryV2Provider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {  
    this.accountManagerProvider = accountManagerProvider;
    this.contentResolverProvider = contentResolverProvider;
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.mailerApiServiceFactoryProvider = mailerApiServiceFactoryProvider;
    this.loggerProvider = loggerProvider;
    this.folderSyncProvider = folderSyncProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
    this.serviceBuilderFactoryV2Provider = serviceBuilderFactoryV2Provider;
    this.userDataSyncerFactoryProvider = userDataSyncerFactoryProvider;
  }

  /**
   * Static factory equal to the constructor, keeping the same parameter order.
   */
  public static MembersInjector<MailSyncAdapter> create(
      Provider<AccountManager> accountManagerProvider,
      Provider<ContentResolver> contentResolverProvider,
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider,
      Provider<Logger> loggerProvider,
      Provider<FolderSync> folderSyncProvider,
      Provider<FolderRepository> folderRepositoryProvider,
      Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> serviceBuilderFactoryV2Provider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {  
    return new MailSyncAdapter_MembersInjector(accountManagerProvider, contentResolverProvider, appConfProvider, prefsProvider, serviceBuilderFactoryProvider, mailerApiServiceFactoryProvider, loggerProvider, folderSyncProvider, folderRepositoryProvider, serviceBuilderFactoryV2Provider, userDataSyncerFactoryProvider);
  }

  /**
   * Every field is overwritten on each call, so injecting an adapter twice replaces its earlier
   * dependencies. Whether repeated get() calls return the same object depends on each provider's
   * scope, not on this class.
   */
  @Override
  public void injectMembers(MailSyncAdapter instance) {  
    instance.accountManager = accountManagerProvider.get();
    instance.contentResolver = contentResolverProvider.get();
    instance.appConf = appConfProvider.get();
    instance.prefs = prefsProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
    instance.mailerApiServiceFactory = mailerApiServiceFactoryProvider.get();
    instance.logger = loggerProvider.get();
    instance.folderSync = folderSyncProvider.get();
    instance.folderRepository = folderRepositoryProvider.get();
    instance.serviceBuilderFactoryV2 = serviceBuilderFactoryV2Provider.get();
    instance.userDataSyncerFactory = userDataSyncerFactoryProvider.get();
  }

  /**
   * Sets only the account manager field and leaves the other fields untouched; the other static
   * injectX methods follow the same one-field pattern.
   */
  public static void injectAccountManager(MailSyncAdapter instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectContentResolver(MailSyncAdapter instance, ContentResolver contentResolver) {
    instance.contentResolver = contentResolver;
  }

  public static void injectAppConf(MailSyncAdapter instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(MailSyncAdapter instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectServiceBuilderFactory(MailSyncAdapter instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectMailerApiServiceFactory(MailSyncAdapter instance, MailerApiService.Factory mailerApiServiceFactory) {
    instance.mailerApiServiceFactory = mailerApiServiceFactory;
  }

  public static void injectLogger(MailSyncAdapter instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectFolderSync(MailSyncAdapter instance, FolderSync folderSync) {
    instance.folderSync = folderSync;
  }

  public static void injectFolderRepository(MailSyncAdapter instance, FolderRepository folderRepository) {
    instance.folderRepository = folderRepository;
  }

  /**
   * Takes the v2 ServiceBuilder.Factory, which is a distinct type from the one accepted by
   * injectServiceBuilderFactory, so the two cannot be swapped by mistake.
   */
  public static void injectServiceBuilderFactoryV2(MailSyncAdapter instance, lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactoryV2) {
    instance.serviceBuilderFactoryV2 = serviceBuilderFactoryV2;
  }

  public static void injectUserDataSyncerFactory(MailSyncAdapter instance, UserDataSyncer.Factory userDataSyncerFactory) {
    instance.userDataSyncerFactory = userDataSyncerFactory;
  }
}
