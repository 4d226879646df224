/*
 * Dagger Factory for ServiceBuilder.AdsFactory, taken from MailAppModule.serviceBuilderAdsFactory.
 * get forwards to the static method, which calls the module afresh each time and keeps nothing.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;

public final class MailAppModule_ServiceBuilderAdsFactoryFactory implements Factory<ServiceBuilder.AdsFactory> {
  private final MailAppModule module;

  public MailAppModule_ServiceBuilderAdsFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ServiceBuilder.AdsFactory get() {
    return serviceBuilderAdsFactory(module);
  }

  public static MailAppModule_ServiceBuilderAdsFactoryFactory create(MailAppModule module) {
    return new MailAppModule_ServiceBuilderAdsFactoryFactory(module);
  }

  public static ServiceBuilder.AdsFactory serviceBuilderAdsFactory(MailAppModule instance) {
    // Null is not a valid result: the check throws NullPointerException with the @Provides message
    // before anything is returned.
    return Preconditions.checkNotNull(instance.serviceBuilderAdsFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
