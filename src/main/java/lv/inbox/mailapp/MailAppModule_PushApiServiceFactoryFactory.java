/*
 * Supplies the PushApiService.Factory that MailAppModule builds, the type on which
 * MessagingServiceImpl calls create(account) to get one push client per account; get() delegates
 * to the static pushApiServiceFactory.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.PushApiService;

public final class MailAppModule_PushApiServiceFactoryFactory implements Factory<PushApiService.Factory> {
  private final MailAppModule module;

  public MailAppModule_PushApiServiceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public PushApiService.Factory get() {
    return pushApiServiceFactory(module);
  }

  public static MailAppModule_PushApiServiceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_PushApiServiceFactoryFactory(module);
  }

  /**
   * The module is called on every use, and a null return becomes an immediate NullPointerException
   * with the message below.
   */
  public static PushApiService.Factory pushApiServiceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.pushApiServiceFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
