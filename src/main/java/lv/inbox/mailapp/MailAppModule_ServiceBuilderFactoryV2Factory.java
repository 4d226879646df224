/*
 * Supplies lv.inbox.v2.rest.ServiceBuilder.Factory through
 * MailAppModule.serviceBuilderFactoryV2(); get() delegates to the static method, so both routes
 * apply the same non-null check.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.rest.ServiceBuilder;

public final class MailAppModule_ServiceBuilderFactoryV2Factory implements Factory<ServiceBuilder.Factory> {
  private final MailAppModule module;

  public MailAppModule_ServiceBuilderFactoryV2Factory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ServiceBuilder.Factory get() {
    return serviceBuilderFactoryV2(module);
  }

  /**
   * create stores the module without calling it; the module is first used when get() runs.
   */
  public static MailAppModule_ServiceBuilderFactoryV2Factory create(MailAppModule module) {
    return new MailAppModule_ServiceBuilderFactoryV2Factory(module);
  }

  public static ServiceBuilder.Factory serviceBuilderFactoryV2(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.serviceBuilderFactoryV2(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
