/*
 * Dagger Factory that hands out the module's Logger. get delegates to the static logger, which
 * calls MailAppModule.logger on every invocation and keeps nothing between calls.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.util.log.Logger;

public final class MailAppModule_LoggerFactory implements Factory<Logger> {
  private final MailAppModule module;

  public MailAppModule_LoggerFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Logger get() {
    return logger(module);
  }

  public static MailAppModule_LoggerFactory create(MailAppModule module) {
    return new MailAppModule_LoggerFactory(module);
  }

  public static Logger logger(MailAppModule instance) {
    // A null result is rejected here with a NullPointerException.
    return Preconditions.checkNotNull(instance.logger(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
