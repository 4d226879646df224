/*
 * Fills the six @Inject fields of ContactsSyncAdapterService, implementing Dagger's
 * MembersInjector. The constructor, or the static create method, stores one Provider per field.
 * Each injectMembers call then takes one value from every provider and assigns it directly to the
 * service's public field through the matching static inject method. Values are fetched at
 * injection time, so whether two service instances share an object depends on how each provider is
 * bound. Two different ServiceBuilder.Factory types are involved, which is why the one from
 * lv.inbox.mailapp.rest.retrofit is written with its full package name.
 */
package lv.inbox.mailapp.sync;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.v2.rest.ServiceBuilder;
import lv.inbox.v2.sync.contacts.ContactSyncer;

public final class ContactsSyncAdapterService_MembersInjector implements MembersInjector<ContactsSyncAdapterService> {
    /**
     * Kept for the injector's lifetime; get is called on these only from injectMembers.
     */
    private final Provider<AppConf> appConfProvider;

    private final Provider<ContactSyncer.Factory> contactSyncerFactoryProvider;

    private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

    private final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;

    private final Provider<ContactObservingImporter> importerProvider;

    private final Provider<lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory> serviceFactoryProvider;

    public ContactsSyncAdapterService_MembersInjector(
            Provider<AppConf> appConfProvider,
            Provider<ContactSyncer.Factory> contactSyncerFactoryProvider,
            Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
            Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
            Provider<ContactObservingImporter> importerProvider,
            Provider<lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory> serviceFactoryProvider) {
        this.appConfProvider = appConfProvider;
        this.contactSyncerFactoryProvider = contactSyncerFactoryProvider;
        this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
        this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
        this.importerProvider = importerProvider;
        this.serviceFactoryProvider = serviceFactoryProvider;
    }

    /**
     * Takes the same providers in the same order as the constructor and returns a new injector
     * built from them.
     */
    public static MembersInjector<ContactsSyncAdapterService> create(
            Provider<AppConf> appConfProvider,
            Provider<ContactSyncer.Factory> contactSyncerFactoryProvider,
            Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
            Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
            Provider<ContactObservingImporter> importerProvider,
            Provider<lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory> serviceFactoryProvider) {
        return new ContactsSyncAdapterService_MembersInjector(
                appConfProvider,
                contactSyncerFactoryProvider,
                serviceBuilderFactoryProvider,
                localAddressBookFactoryProvider,
                importerProvider,
                serviceFactoryProvider);
    }

    @Override
    public void injectMembers(ContactsSyncAdapterService instance) {
        // One get per provider per injected instance; the fields are independent, so the fixed
        // assignment order carries no dependency between them.
        injectAppConf(instance, appConfProvider.get());
        injectContactSyncerFactory(instance, contactSyncerFactoryProvider.get());
        injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
        injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
        injectImporter(instance, importerProvider.get());
        injectServiceFactory(instance, serviceFactoryProvider.get());
    }

    /**
     * Each static setter writes a single field from a ready value, with no provider involved.
     */
    public static void injectAppConf(ContactsSyncAdapterService instance, AppConf appConf) {
        instance.appConf = appConf;
    }

    public static void injectContactSyncerFactory(ContactsSyncAdapterService instance, ContactSyncer.Factory contactSyncerFactory) {
        instance.contactSyncerFactory = contactSyncerFactory;
    }

    /**
     * Receives the lv.inbox.v2.rest factory, which goes into serviceBuilderFactory.
     */
    public static void injectServiceBuilderFactory(ContactsSyncAdapterService instance, ServiceBuilder.Factory serviceBuilderFactory) {
        instance.serviceBuilderFactory = serviceBuilderFactory;
    }

    public static void injectLocalAddressBookFactory(ContactsSyncAdapterService instance, LocalAddressBook.Factory localAddressBookFactory) {
        instance.localAddressBookFactory = localAddressBookFactory;
    }

    public static void injectImporter(ContactsSyncAdapterService instance, ContactObservingImporter importer) {
        instance.importer = importer;
    }

    /**
     * Receives the lv.inbox.mailapp.rest.retrofit factory, stored in serviceFactory, which
     * onPerformSync passes to MessageUtils.clearSeenPush.
     */
    public static void injectServiceFactory(ContactsSyncAdapterService instance, lv.inbox.mailapp.rest.retrofit.ServiceBuilder.Factory serviceFactory) {
        instance.serviceFactory = serviceFactory;
    }
}
