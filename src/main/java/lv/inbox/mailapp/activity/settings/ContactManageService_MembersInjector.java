/*
 * Dagger MembersInjector that fills the four @Inject fields of ContactManageService. The
 * constructor or create stores one Provider per field. injectMembers then asks each provider for a
 * value and assigns it through the static helpers, which write the service's public fields
 * directly.
 */
package lv.inbox.mailapp.activity.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public final class ContactManageService_MembersInjector implements MembersInjector<ContactManageService> {
  /**
   * The four providers are kept, not their values, so each injectMembers call fetches again.
   * Whether instances are shared depends on the providers' scope.
   */
  private final Provider<ContactSyncer.Factory> contactSyncerFactoryProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;

  public ContactManageService_MembersInjector(
      Provider<ContactSyncer.Factory> contactSyncerFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AppConf> appConfProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider) {
    this.contactSyncerFactoryProvider = contactSyncerFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.appConfProvider = appConfProvider;
    this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
  }

  public static MembersInjector<ContactManageService> create(
      Provider<ContactSyncer.Factory> contactSyncerFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AppConf> appConfProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider) {
    return new ContactManageService_MembersInjector(
        contactSyncerFactoryProvider,
        serviceBuilderFactoryProvider,
        appConfProvider,
        localAddressBookFactoryProvider);
  }

  /**
   * Called from the service's onCreate; the fields are assigned in declaration order.
   */
  @Override
  public void injectMembers(ContactManageService instance) {
    injectContactSyncerFactory(instance, contactSyncerFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
  }

  /**
   * Direct field writes like this need the target fields to stay non-private.
   */
  public static void injectContactSyncerFactory(
      ContactManageService instance, ContactSyncer.Factory contactSyncerFactory) {
    instance.contactSyncerFactory = contactSyncerFactory;
  }

  public static void injectServiceBuilderFactory(
      ContactManageService instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  /**
   * Also usable on its own to replace just the config, for example on a test instance.
   */
  public static void injectAppConf(ContactManageService instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectLocalAddressBookFactory(
      ContactManageService instance,
      LocalAddressBook.Factory localAddressBookFactory) {
    instance.localAddressBookFactory = localAddressBookFactory;
  }
}
