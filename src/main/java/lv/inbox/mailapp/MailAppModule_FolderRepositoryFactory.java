/*
 * Hands out FolderRepository from MailAppModule.folderRepository. get() repeats the module call
 * each time, so whether one repository is shared is up to the module.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.folders.data.FolderRepository;

public final class MailAppModule_FolderRepositoryFactory implements Factory<FolderRepository> {
  private final MailAppModule module;

  public MailAppModule_FolderRepositoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public FolderRepository get() {
    return folderRepository(module);
  }

  public static MailAppModule_FolderRepositoryFactory create(MailAppModule module) {
    return new MailAppModule_FolderRepositoryFactory(module);
  }

  public static FolderRepository folderRepository(MailAppModule instance) {
    // A null from the module throws NullPointerException.
    return Preconditions.checkNotNull(instance.folderRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
