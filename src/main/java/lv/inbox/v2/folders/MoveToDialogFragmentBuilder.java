/*
 * Packs the account, the message row ids and the source folder name into one arguments Bundle
 * under the keys account, rowIds and sourceFolder. injectArguments reads the same keys back
 * through the fragment's setters, so a key renamed on one side must be renamed on the other.
 */
package lv.inbox.v2.folders;

import android.accounts.Account;
import android.os.Bundle;

/**
 * Builds MoveToDialogFragment with its arguments and reads them back into its @Arg fields.
 */
public final class MoveToDialogFragmentBuilder {

  private final Bundle mArguments = new Bundle();

  public MoveToDialogFragmentBuilder(Account account, long[] rowIds, String sourceFolder) {
    mArguments.putParcelable("account", account);
    mArguments.putLongArray("rowIds", rowIds);
    mArguments.putString("sourceFolder", sourceFolder);
  }

  public static MoveToDialogFragment newMoveToDialogFragment(Account account, long[] rowIds,
      String sourceFolder) {
    return new MoveToDialogFragmentBuilder(account, rowIds, sourceFolder).build();
  }

  public static final void injectArguments(MoveToDialogFragment fragment) {
    Bundle args = fragment.getArguments();
    // All three keys must be present or IllegalStateException is thrown. Only presence is checked,
    // so a null array or name still passes.
    if (args == null || !args.containsKey("account") || !args.containsKey("rowIds")
        || !args.containsKey("sourceFolder")) {
      throw new IllegalStateException("required arguments account, rowIds, sourceFolder are not set");
    }
    fragment.setAccount(args.getParcelable("account"));
    fragment.setRowIds(args.getLongArray("rowIds"));
    fragment.setSourceFolder(args.getString("sourceFolder"));
  }

  public MoveToDialogFragment build() {
    MoveToDialogFragment fragment = new MoveToDialogFragment();
    fragment.setArguments(mArguments);
    return fragment;
  }
}
