/*
 * Reads and writes a fragment's arguments Bundle through typed accessors for the filter flag,
 * search query, push row ids and sync account, while ArgBuilder creates the Bundle a new fragment
 * starts with. Every accessor except getFolder goes straight to fragment.getArguments(), so the
 * fragment must already have arguments set, as MessageQueueFragment.newInstance does. The folder
 * name is fixed to Outbox rather than read from the bundle.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.sync.MailSyncAdapter;

class FragmentArgs {

	private final Fragment fragment;

	/**
	 * Returns 0 when no filter flag is stored.
	 */
	public int getFilterFlag() {
		return fragment.getArguments().getInt(EnvelopeListFragment.FILTER_FLAG_KEY,
			0);
	}

	public String getFilterQuery() {
		return fragment.getArguments()
			.getString(EnvelopeListFragment.FILTER_QUERY);
	}

	public void unsetFilterQuery() {
		fragment.getArguments().remove(EnvelopeListFragment.FILTER_QUERY);
	}

	public void setFilterQuery(String query) {
		fragment.getArguments().putString(EnvelopeListFragment.FILTER_QUERY,
			query);
	}

	public void unsetNewMsgUids() {
		fragment.getArguments().remove(NotificationBroadcastReceiver.NEW_ROW_IDS);
	}

	public long[] getNewIdsFromPush() {
		return fragment.getArguments()
			.getLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS);
	}

	public static FragmentArgs newInstance(Fragment fragment) {
		return new FragmentArgs(fragment);
	}

	public String getFolder() {
		return "Outbox";
	}

	private FragmentArgs(Fragment fragment) {
		this.fragment = fragment;
	}

	public Account getAccount() {
		return fragment.getArguments()
			.getParcelable(MailSyncAdapter.SYNC_ACCOUNT);
	}

	/**
	 * Returns null when the bundle holds no account.
	 */
	public String getAccountName() {
		Account acc = getAccount();
		if (acc != null) {
			return acc.name;
		}
		return null;
	}

	/**
	 * Fluent api, building Bundles :)
	 */
	public static class ArgBuilder {

		private final Bundle bundle;

		private ArgBuilder() {
			bundle = new Bundle();
		}

		public static ArgBuilder newInstance() {
			return new ArgBuilder();
		}

		/**
		 * Returns the same builder so calls can be chained before build.
		 */
		public ArgBuilder setAccount(Account account) {
			bundle.putParcelable(MailSyncAdapter.SYNC_ACCOUNT, account);
			return this;
		}

		/**
		 * Returns the builder's own Bundle, so later setter calls on this builder still change it.
		 */
		public Bundle build() {
			return bundle;
		}
	}
}
