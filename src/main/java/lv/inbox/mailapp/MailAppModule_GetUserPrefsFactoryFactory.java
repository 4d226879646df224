/*
 * Supplies UserPrefs.Factory through MailAppModule.getUserPrefsFactory. create keeps one module,
 * and get() calls it on every request.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.util.UserPrefs;

public final class MailAppModule_GetUserPrefsFactoryFactory implements Factory<UserPrefs.Factory> {
  private final MailAppModule module;

  public MailAppModule_GetUserPrefsFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public UserPrefs.Factory get() {
    return getUserPrefsFactory(module);
  }

  public static MailAppModule_GetUserPrefsFactoryFactory create(MailAppModule module) {
    return new MailAppModule_GetUserPrefsFactoryFactory(module);
  }

  public static UserPrefs.Factory getUserPrefsFactory(MailAppModule instance) {
    // Null is refused with NullPointerException, and this class caches nothing.
    return Preconditions.checkNotNull(instance.getUserPrefsFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
