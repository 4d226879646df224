/*
 * Gives typed, named access to the message list fragment's argument bundle and builds new bundles
 * with the same keys. The instance methods read and change the bundle the fragment already holds,
 * so every change is visible to later reads and goes wherever that bundle goes. ArgBuilder fills a
 * fresh Bundle before the fragment exists. The push id methods keep a list of row ids under one
 * key, appending or removing values and writing a new array back each time.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.v2.folders.FolderListFragment;

/**
 * Typed access to the message list fragment's argument bundle, with the keys that
 * MessageActivity and the outbox FragmentArgs use.
 */
class FragmentArgs {

	private final Fragment fragment;

	private FragmentArgs(Fragment fragment) {
		this.fragment = fragment;
	}

	public static FragmentArgs newInstance(Fragment fragment) {
		return new FragmentArgs(fragment);
	}

	/**
	 * Returns the fragment's own bundle, not a copy; every setter and remover below writes into
	 * it. The fragment must have arguments set before any accessor is called.
	 */
	private Bundle args() {
		return fragment.getArguments();
	}

	public Account getAccount() {
		return args().getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
	}

	public String getAccountName() {
		Account acc = getAccount();
		return acc != null ? acc.name : null;
	}

	/**
	 * Never null: a list opened without a folder shows INBOX.
	 */
	public String getFolder() {
		return args().getString(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), "INBOX");
	}

	/**
	 * Returns 0 when no flag is stored, so unsetFilterFlag and a flag of 0 read the same.
	 */
	public int getFilterFlag() {
		return args().getInt(EnvelopeListFragment.FILTER_FLAG_KEY, 0);
	}

	public void setFilterFlag(int flag) {
		args().putInt(EnvelopeListFragment.FILTER_FLAG_KEY, flag);
	}

	public void unsetFilterFlag() {
		args().remove(EnvelopeListFragment.FILTER_FLAG_KEY);
	}

	/**
	 * Unlike the folder, there is no default: null when no query is stored or after
	 * unsetFilterQuery.
	 */
	public String getFilterQuery() {
		return args().getString(EnvelopeListFragment.FILTER_QUERY);
	}

	public void setFilterQuery(String query) {
		args().putString(EnvelopeListFragment.FILTER_QUERY, query);
	}

	public void unsetFilterQuery() {
		args().remove(EnvelopeListFragment.FILTER_QUERY);
	}

	/**
	 * Null when no ids were ever stored or after unsetNewMsgUids.
	 */
	public long[] getNewIdsFromPush() {
		return args().getLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS);
	}

	public void unsetNewMsgUids() {
		args().remove(NotificationBroadcastReceiver.NEW_ROW_IDS);
	}

	/**
	 * Appends the ids to the push ids shown.
	 */
	public void addShowingIdFromPush(long[] ids) {
		// ids must not be null; duplicates are kept.
		long[] old = getNewIdsFromPush();
		if (old == null) {
			old = new long[0];
		}
		// Grows the old array with zero slots that the arraycopy fills: old [5, 7] and ids [9]
		// give [5, 7, 0], then [5, 7, 9].
		long[] all = Arrays.copyOf(old, old.length + ids.length);
		System.arraycopy(ids, 0, all, old.length, ids.length);
		args().putLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS, all);
	}

	/**
	 * Removes one id from the push ids shown.
	 */
	public void deleteShowingIdFromPush(long id) {
		long[] old = getNewIdsFromPush();
		if (old == null) {
			return;
		}
		// Every occurrence of id is dropped: [5, 7, 5] without 5 leaves [7, 0, 0] with n = 1,
		// stored as [7].
		long[] left = new long[old.length];
		int n = 0;
		for (long l : old) {
			if (l != id) {
				left[n++] = l;
			}
		}
		// With no match, a new array with the same values replaces the old one.
		args().putLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS, Arrays.copyOf(left, n));
	}

	/**
	 * Fluent api, building Bundles
	 */
	public static class ArgBuilder {

		private final Bundle bundle = new Bundle();

		private ArgBuilder() {
		}

		public static ArgBuilder newInstance() {
			return new ArgBuilder();
		}

		public ArgBuilder setAccount(Account account) {
			bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
			return this;
		}

		public ArgBuilder setFolder(String folder) {
			bundle.putString(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), folder);
			return this;
		}

		public ArgBuilder setFilterFlag(int flag) {
			bundle.putInt(EnvelopeListFragment.FILTER_FLAG_KEY, flag);
			return this;
		}

		public ArgBuilder setNewIdsFromPush(long[] ids) {
			bundle.putLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS, ids);
			return this;
		}

		public Bundle build() {
			return bundle;
		}
	}
}
