/*
 * Supplies the module's CalDAV factory lambda to Dagger. Each get() returns a new lambda, and the
 * endpoint URI is parsed only when that lambda creates a facade. A null provider result fails
 * Preconditions.checkNotNull.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;

public final class MailAppModule_CaldavFacadeFactory implements Factory<CaldavFacadeInterface.Factory> {
  private final MailAppModule module;

  public MailAppModule_CaldavFacadeFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public CaldavFacadeInterface.Factory get() {
    return caldavFacade(module);
  }

  public static MailAppModule_CaldavFacadeFactory create(MailAppModule module) {
    return new MailAppModule_CaldavFacadeFactory(module);
  }

  public static CaldavFacadeInterface.Factory caldavFacade(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.caldavFacade(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
