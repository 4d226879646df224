/*
 * Supplies AdsBannerService by calling MailAppModule.adsBannerServiceProvider on every get().
 * Nothing is cached here, so whether one instance is shared is up to the module.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.rest.AdsBannerService;

public final class MailAppModule_AdsBannerServiceProviderFactory implements Factory<AdsBannerService> {
  private final MailAppModule module;

  public MailAppModule_AdsBannerServiceProviderFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AdsBannerService get() {
    return adsBannerServiceProvider(module);
  }

  public static MailAppModule_AdsBannerServiceProviderFactory create(MailAppModule module) {
    return new MailAppModule_AdsBannerServiceProviderFactory(module);
  }

  public static AdsBannerService adsBannerServiceProvider(MailAppModule instance) {
    // A null from the module fails with NullPointerException carrying this message, instead of
    // injecting null.
    return Preconditions.checkNotNull(instance.adsBannerServiceProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
