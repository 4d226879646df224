/*
 * Gives typed, named access to the argument bundle of a message page and builds that bundle before
 * the page exists. The getters read the fragment's current arguments on each call; ArgBuilder
 * writes the same keys into a new Bundle that build returns. The row id, envelope and msguid keys
 * are written here but have no getter in this class.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.sync.MailSyncAdapter;

/**
 * Typed access to a MessageFragment's argument bundle, which ArgBuilder fills in
 * MessagePagerAdapter.getItem. MessageFragment also reads the envelope, row id and folder keys
 * directly.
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
		// The fragment must have arguments set; getArguments is not checked for null.
		return fragment.getArguments().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
	}

	public String getAccountName() {
		Account acc = getAccount();
		// Returns null when the arguments hold no account.
		return acc != null ? acc.name : null;
	}

	/**
	 * No default here: null when no folder was set, unlike the message list's FragmentArgs, which
	 * falls back to INBOX.
	 */
	public String getFolder() {
		return fragment.getArguments().getString("FOLDER_KEY");
	}

	/**
	 * False when the flag was never set.
	 */
	public boolean isFromMainActivity() {
		return fragment.getArguments().getBoolean(EnvelopeListFragment.FROM_MAIN_ACTIVITY, false);
	}

	/**
	 * Fluent api, building Bundles :)
	 */
	public static class ArgBuilder {

		/**
		 * One bundle per builder; build returns this same instance, so further setter calls on the
		 * builder still change a bundle already returned.
		 */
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

		/**
		 * Stored as Serializable, so it is read back with getSerializable.
		 */
		public ArgBuilder setEnvelope(Envelope envelope) {
			bundle.putSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE, envelope);
			return this;
		}

		public ArgBuilder setEnvelopeRowId(long rowId) {
			bundle.putLong(EnvelopeListFragment.ENVELOPE_ROWID, rowId);
			return this;
		}

		/**
		 * The literal key must match what readers of the folder use, as no shared constant ties
		 * them.
		 */
		public ArgBuilder setFolder(String folder) {
			bundle.putString("FOLDER_KEY", folder);
			return this;
		}

		/**
		 * Written under "MSGUID_KEY", which no getter in this class reads.
		 */
		public ArgBuilder setMsgUID(long msguid) {
			bundle.putLong("MSGUID_KEY", msguid);
			return this;
		}

		public ArgBuilder setIsFromMainActivity(boolean fromMainActivity) {
			bundle.putBoolean(EnvelopeListFragment.FROM_MAIN_ACTIVITY, fromMainActivity);
			return this;
		}

		public Bundle build() {
			return bundle;
		}
	}
}
