/*
 * Fills eight fields of a FolderViewModel from Providers captured when the injector is built. The
 * constructor or create only stores the providers; each injectMembers call resolves every one with
 * get and hands the value to a matching static setter that assigns one field. The view model ends
 * up with an account manager, a ServiceBuilder.Factory, a sync requester, factories for coroutine
 * envelope and op-log data sources, a folder repository, an outbox data source and a FolderSync.
 */
package lv.inbox.v2.folders;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.v2.compat.CoroutineEnvelopeDataSource;
import lv.inbox.v2.compat.CoroutineOpLogDataSource;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.rest.ServiceBuilder;

public final class FolderViewModel_MembersInjector implements MembersInjector<FolderViewModel> {
  public final Provider<AccountManager> amProvider;

  /**
   * Supplies a ServiceBuilder.Factory, so the view model receives the factory itself rather than a
   * built ServiceBuilder.
   */
  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<MailSyncRequester> syncRequesterProvider;

  /**
   * Despite the rx prefix, this provider yields a CoroutineEnvelopeDataSource.Factory, which ends
   * up in the field rxenvelopeFactory.
   */
  public final Provider<CoroutineEnvelopeDataSource.Factory> rxenvelopeFactoryProvider;

  public final Provider<CoroutineOpLogDataSource.Factory> oplogFactoryProvider;

  public final Provider<FolderRepository> foldersRepositoryProvider;

  public final Provider<OutboxDataSource> outboxDsProvider;

  public final Provider<FolderSync> folderSyncProvider;

  public FolderViewModel_MembersInjector(Provider<AccountManager> amProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<CoroutineEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<CoroutineOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<FolderRepository> foldersRepositoryProvider,
      Provider<OutboxDataSource> outboxDsProvider, Provider<FolderSync> folderSyncProvider) {
    this.amProvider = amProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.rxenvelopeFactoryProvider = rxenvelopeFactoryProvider;
    this.oplogFactoryProvider = oplogFactoryProvider;
    this.foldersRepositoryProvider = foldersRepositoryProvider;
    this.outboxDsProvider = outboxDsProvider;
    this.folderSyncProvider = folderSyncProvider;
  }

  /**
   * Static factory equivalent to the constructor; none of the eight providers is asked for a value
   * until injectMembers runs.
   */
  public static MembersInjector<FolderViewModel> create(Provider<AccountManager> amProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<CoroutineEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<CoroutineOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<FolderRepository> foldersRepositoryProvider,
      Provider<OutboxDataSource> outboxDsProvider, Provider<FolderSync> folderSyncProvider) {
    return new FolderViewModel_MembersInjector(amProvider, serviceBuilderFactoryProvider, syncRequesterProvider, rxenvelopeFactoryProvider, oplogFactoryProvider, foldersRepositoryProvider, outboxDsProvider, folderSyncProvider);
  }

  @Override
  public void injectMembers(FolderViewModel instance) {
    injectAm(instance, amProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    // The field name rxenvelopeFactory is kept as it stands even though it receives a
    // CoroutineEnvelopeDataSource.Factory.
    injectRxenvelopeFactory(instance, rxenvelopeFactoryProvider.get());
    injectOplogFactory(instance, oplogFactoryProvider.get());
    injectFoldersRepository(instance, foldersRepositoryProvider.get());
    injectOutboxDs(instance, outboxDsProvider.get());
    injectFolderSync(instance, folderSyncProvider.get());
  }

  /**
   * Each static setter writes one field directly with no null check, so callers can also use them
   * to set a single dependency without running injectMembers.
   */
  public static void injectAm(FolderViewModel instance, AccountManager am) {
    instance.am = am;
  }

  public static void injectServiceBuilderFactory(FolderViewModel instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectSyncRequester(FolderViewModel instance, MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectRxenvelopeFactory(FolderViewModel instance,
      CoroutineEnvelopeDataSource.Factory rxenvelopeFactory) {
    instance.rxenvelopeFactory = rxenvelopeFactory;
  }

  public static void injectOplogFactory(FolderViewModel instance,
      CoroutineOpLogDataSource.Factory oplogFactory) {
    instance.oplogFactory = oplogFactory;
  }

  /**
   * The parameter and field are named foldersRepository while the provider is
   * foldersRepositoryProvider; the type is FolderRepository.
   */
  public static void injectFoldersRepository(FolderViewModel instance,
      FolderRepository foldersRepository) {
    instance.foldersRepository = foldersRepository;
  }

  public static void injectOutboxDs(FolderViewModel instance, OutboxDataSource outboxDs) {
    instance.outboxDs = outboxDs;
  }

  public static void injectFolderSync(FolderViewModel instance, FolderSync folderSync) {
    instance.folderSync = folderSync;
  }
}
