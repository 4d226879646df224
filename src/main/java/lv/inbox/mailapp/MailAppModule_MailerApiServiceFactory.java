/*
 * Dagger Factory that supplies MailerApiService.Factory, not the service itself, from the module's
 * mailerApiService method. Each get goes through the static mailerApiService, which makes a fresh
 * module call.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.MailerApiService;

public final class MailAppModule_MailerApiServiceFactory implements Factory<MailerApiService.Factory> {
  private final MailAppModule module;

  public MailAppModule_MailerApiServiceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public MailerApiService.Factory get() {
    return mailerApiService(module);
  }

  public static MailAppModule_MailerApiServiceFactory create(MailAppModule module) {
    return new MailAppModule_MailerApiServiceFactory(module);
  }

  public static MailerApiService.Factory mailerApiService(MailAppModule instance) {
    // A null return throws NullPointerException with the @Provides message.
    return Preconditions.checkNotNull(instance.mailerApiService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
