/*
 * Fills the dependency fields of InboxAccountAuthenticatorActivity for Dagger. The constructor, or
 * the static create factory, stores one Provider per dependency. injectMembers then calls each
 * provider's get() in a fixed order and passes the result to a matching static inject method,
 * which writes it straight into the activity's field. Those activity fields must be visible to
 * this package rather than private. injectMembers has to run before the activity reads any of
 * these fields, because until then they are still null.
 */
package lv.inbox.auth;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

/**
 * An instance holds only the providers and keeps no per-activity state, so one injector can fill
 * any number of activity instances.
 */
public final class InboxAccountAuthenticatorActivity_MembersInjector implements MembersInjector<InboxAccountAuthenticatorActivity> {
  /**
   * Each provider field below feeds exactly one activity field; no value is obtained until
   * injectMembers calls get() on it.
   */
  public final Provider<Prefs> prefsProvider;

  public final Provider<AccountManager> accountManagerProvider;

  public final Provider<AppConf> appConfProvider;

  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  public final Provider<UserPrefs.Factory> userPrefsFactoryProvider;

  public final Provider<SyncPermissions> permissionsProvider;

  public final Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider;

  public final Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider;

  public final Provider<MailSyncRequester> syncRequesterProvider;

  public final Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider;

  /**
   * Stores the eleven providers as given and calls none of them, so building the injector does not
   * build any dependency.
   */
  public InboxAccountAuthenticatorActivity_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AccountManager> accountManagerProvider, Provider<AppConf> appConfProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {
    this.prefsProvider = prefsProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
    this.userPrefsFactoryProvider = userPrefsFactoryProvider;
    this.permissionsProvider = permissionsProvider;
    this.caldavFacadeFactoryProvider = caldavFacadeFactoryProvider;
    this.localAddressBookFactoryProvider = localAddressBookFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.userDataSyncerFactoryProvider = userDataSyncerFactoryProvider;
  }

  /**
   * Takes the providers in the same order as the constructor and forwards them unchanged.
   */
  public static MembersInjector<InboxAccountAuthenticatorActivity> create(
      Provider<Prefs> prefsProvider, Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<LocalAddressBook.Factory> localAddressBookFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {
    return new InboxAccountAuthenticatorActivity_MembersInjector(prefsProvider, accountManagerProvider, appConfProvider, serviceBuilderFactoryProvider, notificationRegistrantFactoryProvider, userPrefsFactoryProvider, permissionsProvider, caldavFacadeFactoryProvider, localAddressBookFactoryProvider, syncRequesterProvider, userDataSyncerFactoryProvider);
  }

  /**
   * Calls get() on every provider once per call and assigns the result. Calling it twice on one
   * activity repeats every get() and overwrites the fields with whatever the providers return the
   * second time.
   */
  @Override
  public void injectMembers(InboxAccountAuthenticatorActivity instance) {
    injectPrefs(instance, prefsProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectNotificationRegistrantFactory(instance, notificationRegistrantFactoryProvider.get());
    injectUserPrefsFactory(instance, userPrefsFactoryProvider.get());
    injectPermissions(instance, permissionsProvider.get());
    injectCaldavFacadeFactory(instance, caldavFacadeFactoryProvider.get());
    injectLocalAddressBookFactory(instance, localAddressBookFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectUserDataSyncerFactory(instance, userDataSyncerFactoryProvider.get());
  }

  /**
   * Each static inject method assigns one field directly with no null check, so a null argument
   * leaves that activity field null. Each can also be called on its own to set a single
   * dependency.
   */
  public static void injectPrefs(InboxAccountAuthenticatorActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAccountManager(InboxAccountAuthenticatorActivity instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(InboxAccountAuthenticatorActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectServiceBuilderFactory(InboxAccountAuthenticatorActivity instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectNotificationRegistrantFactory(
      InboxAccountAuthenticatorActivity instance,
      NotificationRegistrant.Factory notificationRegistrantFactory) {
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }

  public static void injectUserPrefsFactory(InboxAccountAuthenticatorActivity instance,
      UserPrefs.Factory userPrefsFactory) {
    instance.userPrefsFactory = userPrefsFactory;
  }

  public static void injectPermissions(InboxAccountAuthenticatorActivity instance,
      SyncPermissions permissions) {
    instance.permissions = permissions;
  }

  public static void injectCaldavFacadeFactory(InboxAccountAuthenticatorActivity instance,
      CaldavFacadeInterface.Factory caldavFacadeFactory) {
    instance.caldavFacadeFactory = caldavFacadeFactory;
  }

  public static void injectLocalAddressBookFactory(InboxAccountAuthenticatorActivity instance,
      LocalAddressBook.Factory localAddressBookFactory) {
    instance.localAddressBookFactory = localAddressBookFactory;
  }

  public static void injectSyncRequester(InboxAccountAuthenticatorActivity instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectUserDataSyncerFactory(InboxAccountAuthenticatorActivity instance,
      UserDataSyncer.Factory userDataSyncerFactory) {
    instance.userDataSyncerFactory = userDataSyncerFactory;
  }
}
