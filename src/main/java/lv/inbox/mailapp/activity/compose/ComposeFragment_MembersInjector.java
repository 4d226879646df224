/*
 * Fills a ComposeFragment's dependencies from eight providers. The constructor and the create
 * factory only store the providers. Nothing is resolved until injectMembers, which calls get on
 * each provider once per fragment and writes the results into fields. The first three values go
 * through static helpers of InboxFragment_MembersInjector. The other five are written by this
 * class's own static inject methods, which assign the fragment's fields directly. Those fields
 * therefore cannot be private, and any code outside this package cannot use these setters.
 */
package lv.inbox.mailapp.activity.compose;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.data.FolderSync;

public final class ComposeFragment_MembersInjector implements MembersInjector<ComposeFragment> {

    /**
     * Providers for the values handed to the InboxFragment_MembersInjector helpers.
     */
    private final Provider<Prefs> prefsProvider;
    private final Provider<AppConf> appConfProvider;
    private final Provider<AuthenticationHelper> authenticationHelperProvider;

    /**
     * Providers for the fields that this class sets itself through its static inject methods.
     */
    private final Provider<ContactDataSource.Factory> contactDataSourceFactoryProvider;
    private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;
    private final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;
    private final Provider<FolderSync> folderSyncProvider;
    private final Provider<AccountManager> accountManagerProvider;

    /**
     * Only keeps references; no provider is called here, so building the injector does no
     * dependency work.
     */
    public ComposeFragment_MembersInjector(
            Provider<Prefs> prefsProvider,
            Provider<AppConf> appConfProvider,
            Provider<AuthenticationHelper> authenticationHelperProvider,
            Provider<ContactDataSource.Factory> contactDataSourceFactoryProvider,
            Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
            Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
            Provider<FolderSync> folderSyncProvider,
            Provider<AccountManager> accountManagerProvider) {
        this.prefsProvider = prefsProvider;
        this.appConfProvider = appConfProvider;
        this.authenticationHelperProvider = authenticationHelperProvider;

        this.contactDataSourceFactoryProvider = contactDataSourceFactoryProvider;
        this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
        this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
        this.folderSyncProvider = folderSyncProvider;
        this.accountManagerProvider = accountManagerProvider;
    }

    /**
     * A static factory that is the same as calling the constructor. Each argument has a different
     * Provider type, so passing them in the wrong order fails to compile rather than swapping
     * values.
     */
    public static MembersInjector<ComposeFragment> create(
            Provider<Prefs> prefsProvider,
            Provider<AppConf> appConfProvider,
            Provider<AuthenticationHelper> authenticationHelperProvider,
            Provider<ContactDataSource.Factory> contactDataSourceFactoryProvider,
            Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
            Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
            Provider<FolderSync> folderSyncProvider,
            Provider<AccountManager> accountManagerProvider
        ) {
        return new ComposeFragment_MembersInjector(
                prefsProvider,
                appConfProvider,
                authenticationHelperProvider,
                contactDataSourceFactoryProvider,
                serviceBuilderFactoryProvider,
                localAddressBookFactoryProvider,
                folderSyncProvider,
                accountManagerProvider);
    }

    /**
     * The three shared fields are set first, then the five compose-specific ones. Each call asks
     * every provider again. Whether the fragment gets a fresh object or a shared one depends on
     * how that provider is bound.
     */
    @Override
    public void injectMembers(ComposeFragment instance) {
        // These three fields are filled by the same helpers that InboxFragment_MembersInjector
        // exposes, not by code in this class.
        InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
        InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
        InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
        injectContactDataSourceFactory(instance, contactDataSourceFactoryProvider.get());
        injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
        injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
        injectFolderSync(instance, folderSyncProvider.get());
        injectAccountManager(instance, accountManagerProvider.get());
    }

    /**
     * Static so that a single field can be set without building an injector. It overwrites any
     * value already present.
     */
    public static void injectContactDataSourceFactory(ComposeFragment instance, ContactDataSource.Factory contactDataSourceFactory) {
        instance.contactDataSourceFactory = contactDataSourceFactory;
    }

    public static void injectServiceBuilderFactory(ComposeFragment instance, ServiceBuilder.Factory serviceBuilderFactory) {
        instance.serviceBuilderFactory = serviceBuilderFactory;
    }

    public static void injectLocalAddressBookFactory(ComposeFragment instance, LocalAddressBook.Factory localAddressBookFactory) {
        instance.localAddressBookFactory = localAddressBookFactory;
    }

    public static void injectFolderSync(ComposeFragment instance, FolderSync folderSync) {
        instance.folderSync = folderSync;
    }

    public static void injectAccountManager(ComposeFragment instance, AccountManager accountManager) {
        instance.accountManager = accountManager;
    }
}
