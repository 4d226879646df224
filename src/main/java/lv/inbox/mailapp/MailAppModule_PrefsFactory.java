/*
 * Supplies Prefs from MailAppModule to Dagger; the factory stores only the module, so each get()
 * calls the module's prefs() again.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.util.Prefs;

public final class MailAppModule_PrefsFactory implements Factory<Prefs> {
  private final MailAppModule module;

  public MailAppModule_PrefsFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Prefs get() {
    return prefs(module);
  }

  public static MailAppModule_PrefsFactory create(MailAppModule module) {
    return new MailAppModule_PrefsFactory(module);
  }

  /**
   * A null from the module fails here with a NullPointerException instead of reaching an injected
   * field.
   */
  public static Prefs prefs(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.prefs(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
