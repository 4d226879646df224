/*
 * Adapts the module's accountManager() to Dagger's Factory: get() calls the static
 * accountManager(module), which runs the provider on every request and fails through
 * Preconditions.checkNotNull if it returns null.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_AccountManagerFactory implements Factory<AccountManager> {
  private final MailAppModule module;

  public MailAppModule_AccountManagerFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AccountManager get() {
    return accountManager(module);
  }

  public static MailAppModule_AccountManagerFactory create(MailAppModule module) {
    return new MailAppModule_AccountManagerFactory(module);
  }

  public static AccountManager accountManager(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.accountManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
