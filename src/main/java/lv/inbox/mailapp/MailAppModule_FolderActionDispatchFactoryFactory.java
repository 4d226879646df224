/*
 * Provides FolderActionDispatch.Factory by delegating to
 * MailAppModule.folderActionDispatchFactory. The logic lives in the static method, so get() and
 * direct callers behave the same.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;

public final class MailAppModule_FolderActionDispatchFactoryFactory implements Factory<FolderActionDispatch.Factory> {
  private final MailAppModule module;

  public MailAppModule_FolderActionDispatchFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public FolderActionDispatch.Factory get() {
    return folderActionDispatchFactory(module);
  }

  public static MailAppModule_FolderActionDispatchFactoryFactory create(MailAppModule module) {
    return new MailAppModule_FolderActionDispatchFactoryFactory(module);
  }

  public static FolderActionDispatch.Factory folderActionDispatchFactory(MailAppModule instance) {
    // A null result throws NullPointerException with this message, so injection fails at the point
    // of creation.
    return Preconditions.checkNotNull(instance.folderActionDispatchFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
