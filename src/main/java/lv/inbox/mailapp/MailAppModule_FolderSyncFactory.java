/*
 * Supplies FolderSync through MailAppModule.folderSync, asking the module again on every get().
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.folders.data.FolderSync;

public final class MailAppModule_FolderSyncFactory implements Factory<FolderSync> {
  private final MailAppModule module;

  public MailAppModule_FolderSyncFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public FolderSync get() {
    return folderSync(module);
  }

  public static MailAppModule_FolderSyncFactory create(MailAppModule module) {
    return new MailAppModule_FolderSyncFactory(module);
  }

  public static FolderSync folderSync(MailAppModule instance) {
    // The module's result must not be null; if it is, NullPointerException is thrown with this
    // message.
    return Preconditions.checkNotNull(instance.folderSync(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
