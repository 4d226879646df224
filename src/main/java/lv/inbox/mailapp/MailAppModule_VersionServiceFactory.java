/*
 * Gives Dagger the VersionService from MailAppModule; get() and the static versionService method
 * take the same path, calling the module each time and rejecting null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.versioncheck.VersionService;

public final class MailAppModule_VersionServiceFactory implements Factory<VersionService> {
  private final MailAppModule module;

  /**
   * Keeps the module for later get() calls; no validation happens here.
   */
  public MailAppModule_VersionServiceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public VersionService get() {
    return versionService(module);
  }

  public static MailAppModule_VersionServiceFactory create(MailAppModule module) {
    return new MailAppModule_VersionServiceFactory(module);
  }

  public static VersionService versionService(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.versionService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
