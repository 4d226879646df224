/*
 * Hands Dagger the SpamFolderActions.Factory built by MailAppModule. get() passes the stored
 * module to the static spamFolderActionsFactory, which calls the module and throws
 * NullPointerException if it returned null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.activity.message.action.SpamFolderActions;

public final class MailAppModule_SpamFolderActionsFactoryFactory implements Factory<SpamFolderActions.Factory> {
  private final MailAppModule module;

  public MailAppModule_SpamFolderActionsFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public SpamFolderActions.Factory get() {
    return spamFolderActionsFactory(module);
  }

  /**
   * Each call yields a new wrapper around the same module.
   */
  public static MailAppModule_SpamFolderActionsFactoryFactory create(MailAppModule module) {
    return new MailAppModule_SpamFolderActionsFactoryFactory(module);
  }

  public static SpamFolderActions.Factory spamFolderActionsFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.spamFolderActionsFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
