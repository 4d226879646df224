/*
 * Provides FolderViewModel.JFactory from MailAppModule.folderViewModel, asking the module on every
 * get().
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.folders.FolderViewModel;

public final class MailAppModule_FolderViewModelFactory implements Factory<FolderViewModel.JFactory> {
  private final MailAppModule module;

  public MailAppModule_FolderViewModelFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public FolderViewModel.JFactory get() {
    return folderViewModel(module);
  }

  public static MailAppModule_FolderViewModelFactory create(MailAppModule module) {
    return new MailAppModule_FolderViewModelFactory(module);
  }

  public static FolderViewModel.JFactory folderViewModel(MailAppModule instance) {
    // A null JFactory throws NullPointerException with the quoted message instead of reaching the
    // injected class.
    return Preconditions.checkNotNull(instance.folderViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
