/*
 * Dagger members injector for CalendarManageService. It holds a Provider for the facade factory,
 * and injectMembers writes the provider's value into the service's public facadeFactory field. The
 * service must not read that field before injection.
 */
package lv.inbox.mailapp.sync.calendar.syncadapter;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;

public final class CalendarManageService_MembersInjector implements MembersInjector<CalendarManageService> {
  private final Provider<CaldavFacadeInterface.Factory> facadeFactoryProvider;

  public CalendarManageService_MembersInjector(
      Provider<CaldavFacadeInterface.Factory> facadeFactoryProvider) {
    this.facadeFactoryProvider = facadeFactoryProvider;
  }

  public static MembersInjector<CalendarManageService> create(
      Provider<CaldavFacadeInterface.Factory> facadeFactoryProvider) {
    return new CalendarManageService_MembersInjector(facadeFactoryProvider);
  }

  @Override
  public void injectMembers(CalendarManageService instance) {
    // Provider.get is called on every injection, so each service instance gets whatever the
    // provider yields at that moment.
    injectFacadeFactory(instance, facadeFactoryProvider.get());
  }

  public static void injectFacadeFactory(CalendarManageService instance, CaldavFacadeInterface.Factory facadeFactory) {
    instance.facadeFactory = facadeFactory;
  }
}
