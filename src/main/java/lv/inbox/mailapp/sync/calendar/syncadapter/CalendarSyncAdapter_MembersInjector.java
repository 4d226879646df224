/*
 * Dagger members injector for CalendarSyncAdapter. It keeps one Provider per injected field. When
 * injectMembers runs, it takes a value from each provider and assigns it to the adapter's matching
 * public field. The adapter asks for injection from its constructor. The static inject methods
 * each set one field, so a single dependency can be set without a Provider.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.log.Logger;

public final class CalendarSyncAdapter_MembersInjector implements MembersInjector<CalendarSyncAdapter> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<SyncPermissions> permissionsProvider;

  /**
   * Only stores the providers; no dependency is obtained until injectMembers runs.
   */
  public CalendarSyncAdapter_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<SyncPermissions> permissionsProvider) {
    this.appConfProvider = appConfProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.loggerProvider = loggerProvider;
    this.caldavFacadeFactoryProvider = caldavFacadeFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.permissionsProvider = permissionsProvider;
  }

  /**
   * Static entry point that does the same as the constructor, taking the providers in the same
   * order as the fields.
   */
  public static MembersInjector<CalendarSyncAdapter> create(
      Provider<AppConf> appConfProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<Logger> loggerProvider,
      Provider<CaldavFacadeInterface.Factory> caldavFacadeFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<SyncPermissions> permissionsProvider) {
    return new CalendarSyncAdapter_MembersInjector(appConfProvider, accountManagerProvider, loggerProvider, caldavFacadeFactoryProvider, serviceBuilderFactoryProvider, permissionsProvider);
  }

  @Override
  public void injectMembers(CalendarSyncAdapter instance) {
    // Each get happens at injection time, in field order; a provider that builds a new object on
    // every call gives each adapter its own instance.
    injectAppConf(instance, appConfProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectLogger(instance, loggerProvider.get());
    injectCaldavFacadeFactory(instance, caldavFacadeFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectPermissions(instance, permissionsProvider.get());
  }

  /**
   * Plain field writes with no null check: a null from a provider ends up in the field as it is.
   */
  public static void injectAppConf(CalendarSyncAdapter instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectAccountManager(CalendarSyncAdapter instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectLogger(CalendarSyncAdapter instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectCaldavFacadeFactory(CalendarSyncAdapter instance, CaldavFacadeInterface.Factory caldavFacadeFactory) {
    instance.caldavFacadeFactory = caldavFacadeFactory;
  }

  public static void injectServiceBuilderFactory(CalendarSyncAdapter instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  /**
   * The permissions field is the first thing onPerformSync checks, so it must be set before any
   * sync is requested.
   */
  public static void injectPermissions(CalendarSyncAdapter instance, SyncPermissions permissions) {
    instance.permissions = permissions;
  }
}
