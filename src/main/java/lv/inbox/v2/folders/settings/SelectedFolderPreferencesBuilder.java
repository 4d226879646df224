/*
 * Creates SelectedFolderPreferences with the account and folder name stored in its arguments
 * Bundle under "account" and "folderName". build, or the static factory that wraps it, attaches
 * the Bundle, and injectArguments later copies both values back through setAccount and
 * setFolderName. Calling injectArguments on a fragment whose arguments lack either key throws.
 */
package lv.inbox.v2.folders.settings;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Builds SelectedFolderPreferences with its arguments and reads them back into its @Arg fields.
 */
public final class SelectedFolderPreferencesBuilder {

  /**
   * Every fragment built by one builder instance is given this same Bundle object.
   */
  private final Bundle mArguments = new Bundle();

  public SelectedFolderPreferencesBuilder(Account account, String folderName) {
    mArguments.putParcelable("account", account);
    // A null folder name is still stored under its key, so containsKey finds it and
    // injectArguments accepts it.
    mArguments.putString("folderName", folderName);
  }

  public static SelectedFolderPreferences newSelectedFolderPreferences(Account account,
      String folderName) {
    return new SelectedFolderPreferencesBuilder(account, folderName).build();
  }

  public static final void injectArguments(SelectedFolderPreferences fragment) {
    Bundle args = fragment.getArguments();
    // Both keys are required. A missing one throws before either setter runs, so the fragment is
    // never left half set up.
    if (args == null || !args.containsKey("account") || !args.containsKey("folderName")) {
      throw new IllegalStateException("required arguments account, folderName are not set");
    }
    fragment.setAccount(args.getParcelable("account"));
    fragment.setFolderName(args.getString("folderName"));
  }

  public SelectedFolderPreferences build() {
    SelectedFolderPreferences fragment = new SelectedFolderPreferences();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
