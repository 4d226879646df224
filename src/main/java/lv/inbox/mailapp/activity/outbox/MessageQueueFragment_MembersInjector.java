/*
 * Dagger members injector for MessageQueueFragment. It keeps thirteen providers, one per injected
 * dependency, and on injectMembers asks each provider for a value and writes it into the matching
 * field of the given fragment. The constructor only stores the providers and does not query them,
 * so building the injector creates no dependencies. The first three values go through
 * InboxFragment_MembersInjector's static helpers. The other ten go through the static inject
 * methods below, each a plain field assignment. Callers must pass the providers in the
 * constructor's fixed order, and the fragment's injected fields are set only after injectMembers
 * has run.
 */
package lv.inbox.mailapp.activity.outbox;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderSync;

/**
 * The injector holds no per-fragment state, only the providers, so one instance can serve many
 * fragments, and each injectMembers call asks the providers for values again.
 */
public final class MessageQueueFragment_MembersInjector implements MembersInjector<MessageQueueFragment> {
  /**
   * Each Provider field is final and set once in the constructor; whether get returns a new object
   * or a shared one depends on how the binding is scoped in the component, not on this class.
   */
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<RXOutboxDataSource> outboxDataSourceProvider;

  private final Provider<AvatarProvider> avatarProvider;

  private final Provider<FolderSync> folderSyncProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider;

  private final Provider<RXOpLogDataSource.Factory> oplogFactoryProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider;

  private final Provider<RXOutboxDataSource.Factory> rxOutboxFactoryProvider;

  private final Provider<FolderViewModel.JFactory> folderViewModelProvider;

  /**
   * Only stores the providers and calls none of them, so any work or failure inside a provider
   * happens at injectMembers time rather than here.
   */
  public MessageQueueFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<AvatarProvider> avatarProvider, Provider<FolderSync> folderSyncProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<RXOutboxDataSource.Factory> rxOutboxFactoryProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.outboxDataSourceProvider = outboxDataSourceProvider;
    this.avatarProvider = avatarProvider;
    this.folderSyncProvider = folderSyncProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.envelopeFactoryProvider = envelopeFactoryProvider;
    this.oplogFactoryProvider = oplogFactoryProvider;
    this.rxenvelopeFactoryProvider = rxenvelopeFactoryProvider;
    this.rxOutboxFactoryProvider = rxOutboxFactoryProvider;
    this.folderViewModelProvider = folderViewModelProvider;
  }

  /**
   * Static factory used in place of the constructor; it takes the same thirteen providers in the
   * same order and returns them wrapped as a MembersInjector.
   */
  public static MembersInjector<MessageQueueFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<AvatarProvider> avatarProvider, Provider<FolderSync> folderSyncProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<RXOutboxDataSource.Factory> rxOutboxFactoryProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider) {
    return new MessageQueueFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, outboxDataSourceProvider, avatarProvider, folderSyncProvider, serviceBuilderFactoryProvider, syncRequesterProvider, envelopeFactoryProvider, oplogFactoryProvider, rxenvelopeFactoryProvider, rxOutboxFactoryProvider, folderViewModelProvider);
  }

  @Override
  public void injectMembers(MessageQueueFragment instance) {
    // Prefs, app config and the authentication helper are set through
    // InboxFragment_MembersInjector, so the fields they fill are handled by that injector's
    // helpers rather than by methods in this class.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    // The rest are assigned in declaration order; since each helper only writes a field, the order
    // matters only for when each provider's get is called.
    injectOutboxDataSource(instance, outboxDataSourceProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
    injectFolderSync(instance, folderSyncProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectEnvelopeFactory(instance, envelopeFactoryProvider.get());
    injectOplogFactory(instance, oplogFactoryProvider.get());
    injectRxenvelopeFactory(instance, rxenvelopeFactoryProvider.get());
    injectRxOutboxFactory(instance, rxOutboxFactoryProvider.get());
    injectFolderViewModel(instance, folderViewModelProvider.get());
  }

  /**
   * Each static inject method writes one field directly, so the target field must be visible from
   * this package; being public, they let code that already holds a value set a single field
   * without building the whole injector.
   */
  public static void injectOutboxDataSource(MessageQueueFragment instance,
      RXOutboxDataSource outboxDataSource) {
    instance.outboxDataSource = outboxDataSource;
  }

  public static void injectAvatarProvider(MessageQueueFragment instance,
      AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }

  public static void injectFolderSync(MessageQueueFragment instance, FolderSync folderSync) {
    instance.folderSync = folderSync;
  }

  public static void injectServiceBuilderFactory(MessageQueueFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectSyncRequester(MessageQueueFragment instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectEnvelopeFactory(MessageQueueFragment instance,
      EnvelopeDataSource.Factory envelopeFactory) {
    instance.envelopeFactory = envelopeFactory;
  }

  public static void injectOplogFactory(MessageQueueFragment instance,
      RXOpLogDataSource.Factory oplogFactory) {
    instance.oplogFactory = oplogFactory;
  }

  public static void injectRxenvelopeFactory(MessageQueueFragment instance,
      RXEnvelopeDataSource.Factory rxenvelopeFactory) {
    instance.rxenvelopeFactory = rxenvelopeFactory;
  }

  public static void injectRxOutboxFactory(MessageQueueFragment instance,
      RXOutboxDataSource.Factory rxOutboxFactory) {
    instance.rxOutboxFactory = rxOutboxFactory;
  }

  /**
   * The fragment field named folderViewModel receives a FolderViewModel.JFactory, not a view model
   * instance.
   */
  public static void injectFolderViewModel(MessageQueueFragment instance,
      FolderViewModel.JFactory folderViewModel) {
    instance.folderViewModel = folderViewModel;
  }
}
