/*
 * Supplies UnsubscribeAction.Factory from MailAppModule to Dagger; no result is kept, so the
 * module's unsubscribeActionFactory() runs on every get().
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.activity.message.action.UnsubscribeAction;

public final class MailAppModule_UnsubscribeActionFactoryFactory implements Factory<UnsubscribeAction.Factory> {
  private final MailAppModule module;

  public MailAppModule_UnsubscribeActionFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public UnsubscribeAction.Factory get() {
    return unsubscribeActionFactory(module);
  }

  public static MailAppModule_UnsubscribeActionFactoryFactory create(MailAppModule module) {
    return new MailAppModule_UnsubscribeActionFactoryFactory(module);
  }

  /**
   * The null check turns a null from the module into an immediate NullPointerException with this
   * message, rather than a later failure where the factory is used.
   */
  public static UnsubscribeAction.Factory unsubscribeActionFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.unsubscribeActionFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
