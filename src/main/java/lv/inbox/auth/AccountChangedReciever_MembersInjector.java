/*
 * Fills the four @Inject fields of AccountChangedReciever from providers. injectMembers calls
 * get() on each provider and assigns the results in a fixed order through static setters. Those
 * setters can also be called on their own to set a single field.
 */
package lv.inbox.auth;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.folders.data.FolderRepository;

public final class AccountChangedReciever_MembersInjector implements MembersInjector<AccountChangedReciever> {
  /**
   * One provider per injected field. A new get() happens on every injectMembers call, so whether
   * instances are shared depends on each provider's scope.
   */
  public final Provider<AppConf> appConfProvider;

  public final Provider<AccountManager> amProvider;

  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<FolderRepository> folderRepositoryProvider;

  public AccountChangedReciever_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<AccountManager> amProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<FolderRepository> folderRepositoryProvider) {
    this.appConfProvider = appConfProvider;
    this.amProvider = amProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
  }

  /**
   * Static factory that does the same as the constructor.
   */
  public static MembersInjector<AccountChangedReciever> create(Provider<AppConf> appConfProvider,
      Provider<AccountManager> amProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<FolderRepository> folderRepositoryProvider) {
    return new AccountChangedReciever_MembersInjector(appConfProvider, amProvider, serviceBuilderFactoryProvider, folderRepositoryProvider);
  }

  @Override
  public void injectMembers(AccountChangedReciever instance) {
    // Order of assignment: appConf, am, serviceBuilderFactory, folderRepository.
    injectAppConf(instance, appConfProvider.get());
    injectAm(instance, amProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectFolderRepository(instance, folderRepositoryProvider.get());
  }
  
  /**
   * Each setter writes the public field directly and does no null check.
   */
  public static void injectAppConf(AccountChangedReciever instance, AppConf appConf) {
    instance.appConf = appConf;
  }
  
  public static void injectAm(AccountChangedReciever instance, AccountManager am) {
    instance.am = am;
  }
  
  public static void injectServiceBuilderFactory(AccountChangedReciever instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }
  
  public static void injectFolderRepository(AccountChangedReciever instance, FolderRepository folderRepository) {
    instance.folderRepository = folderRepository;
  }
}
