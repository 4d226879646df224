/*
 * Stores the account under the "account" key, which injectArguments must read back. Arguments
 * travel with the fragment, so they are read again after the system recreates it.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Builds FolderListFragment with its arguments and reads them back into its @Arg fields.
 */
public final class FolderListFragmentBuilder {

  private final Bundle mArguments = new Bundle();

  public FolderListFragmentBuilder(Account account) {
    mArguments.putParcelable("account", account);
  }

  public static FolderListFragment newFolderListFragment(Account account) {
    return new FolderListFragmentBuilder(account).build();
  }

  public static final void injectArguments(FolderListFragment fragment) {
    Bundle args = fragment.getArguments();
    // A missing bundle or key fails at once, while a key present with a null value passes.
    if (args == null || !args.containsKey("account")) {
      throw new IllegalStateException("required argument account is not set");
    }
    fragment.setAccount(args.getParcelable("account"));
  }

  public FolderListFragment build() {
    FolderListFragment fragment = new FolderListFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
