/*
 * Exposes the module's appConf() as a Dagger Factory. Each get() builds a new AppConf through the
 * provider, and Preconditions.checkNotNull turns a null result into an error.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.util.AppConf;

public final class MailAppModule_AppConfFactory implements Factory<AppConf> {
  private final MailAppModule module;

  public MailAppModule_AppConfFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AppConf get() {
    return appConf(module);
  }

  public static MailAppModule_AppConfFactory create(MailAppModule module) {
    return new MailAppModule_AppConfFactory(module);
  }

  public static AppConf appConf(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.appConf(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
