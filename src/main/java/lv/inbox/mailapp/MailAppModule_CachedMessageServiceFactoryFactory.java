/*
 * Dagger Factory that hands out the module's CachedMessageApiService.Factory. Calling get() only
 * builds the account-taking lambda; no HTTP service is created until that lambda is given an
 * account. The static method null-checks the provider result through Preconditions.checkNotNull.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;

public final class MailAppModule_CachedMessageServiceFactoryFactory implements Factory<CachedMessageApiService.Factory> {
  private final MailAppModule module;

  public MailAppModule_CachedMessageServiceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public CachedMessageApiService.Factory get() {
    return cachedMessageServiceFactory(module);
  }

  public static MailAppModule_CachedMessageServiceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_CachedMessageServiceFactoryFactory(module);
  }

  public static CachedMessageApiService.Factory cachedMessageServiceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.cachedMessageServiceFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
