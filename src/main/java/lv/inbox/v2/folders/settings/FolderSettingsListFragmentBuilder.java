/*
 * Creates FolderSettingsListFragment with the account stored under the "account" key of its
 * arguments Bundle. build, or the static factory that wraps it, attaches the Bundle, and
 * injectArguments later copies the value back through setAccount. injectArguments only works on a
 * fragment whose arguments hold that key; otherwise it throws.
 */
package lv.inbox.v2.folders.settings;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Builds FolderSettingsListFragment with its arguments and reads them back into its @Arg fields.
 */
public final class FolderSettingsListFragmentBuilder {

  /**
   * Every fragment built by one builder instance is given this same Bundle object.
   */
  private final Bundle mArguments = new Bundle();

  public FolderSettingsListFragmentBuilder(Account account) {
    mArguments.putParcelable("account", account);
  }

  public static FolderSettingsListFragment newFolderSettingsListFragment(Account account) {
    return new FolderSettingsListFragmentBuilder(account).build();
  }

  public static final void injectArguments(FolderSettingsListFragment fragment) {
    Bundle args = fragment.getArguments();
    // A fragment created without this builder, or with arguments that lack the key, fails here
    // instead of being handed a null account.
    if (args == null || !args.containsKey("account")) {
      throw new IllegalStateException("required argument account is not set");
    }
    fragment.setAccount(args.getParcelable("account"));
  }

  public FolderSettingsListFragment build() {
    FolderSettingsListFragment fragment = new FolderSettingsListFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
