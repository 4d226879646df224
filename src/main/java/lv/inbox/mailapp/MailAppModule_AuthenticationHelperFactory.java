/*
 * Dagger Factory for the module's authenticationHelper(). Each get() builds a new helper with its
 * own Prefs, AppConf and AccountManager. Preconditions.checkNotNull rejects a null provider result
 * with the shown message.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.auth.AuthenticationHelper;

public final class MailAppModule_AuthenticationHelperFactory implements Factory<AuthenticationHelper> {
  private final MailAppModule module;

  public MailAppModule_AuthenticationHelperFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AuthenticationHelper get() {
    return authenticationHelper(module);
  }

  public static MailAppModule_AuthenticationHelperFactory create(MailAppModule module) {
    return new MailAppModule_AuthenticationHelperFactory(module);
  }

  public static AuthenticationHelper authenticationHelper(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.authenticationHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
