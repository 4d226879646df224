/*
 * Reads and writes ComposeFragment's account under MailSyncAdapter.SYNC_ACCOUNT. ArgBuilder fills
 * a new Bundle for the fragment's arguments, and getAccount reads it back from the fragment on
 * each call.
 */
package lv.inbox.mailapp.activity.compose;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.sync.MailSyncAdapter;

/**
 * Typed access to ComposeFragment's argument bundle: the account it composes for.
 */
class FragmentArgs {

	private final Fragment fragment;

	public static FragmentArgs newInstance(Fragment fragment) {
		return new FragmentArgs(fragment);
	}

	private FragmentArgs(Fragment fragment) {
		this.fragment = fragment;
	}

	public Account getAccount() {
		// Throws NullPointerException if the fragment has no arguments; only a missing account
		// gives null.
		return fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
	}

	public String getAccountName() {
		Account acc = getAccount();
		// Returns null when the arguments hold no account.
		return acc != null ? acc.name : null;
	}

	public static class ArgBuilder {

		private final Bundle bundle;

		private ArgBuilder() {
			bundle = new Bundle();
		}

		public static ArgBuilder newInstance() {
			return new ArgBuilder();
		}

		public ArgBuilder setAccount(Account account) {
			bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
			return this;
		}

		public Bundle build() {
			// Returns the bundle itself, not a copy, so later setAccount calls still change it.
			return bundle;
		}
	}
}
