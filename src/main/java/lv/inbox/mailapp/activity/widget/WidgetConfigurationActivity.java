/*
 * Lets the user pick an account and one of its folders for a home-screen widget, then saves the
 * pair and refreshes that widget. onCreate reads the widget id from the launching intent, wires
 * both spinners and fills the account list. Choosing an account swaps the observed folder list,
 * and folder changes set the selected folder. The OK button needs both choices, writes them
 * through WidgetConf keyed by the widget id, and returns that id with RESULT_OK.
 */
package lv.inbox.mailapp.activity.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.List;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.v2.folders.data.FolderRepository;

public class WidgetConfigurationActivity extends AppStateFragmentActivity {
	private static final String TAG = WidgetConfigurationActivity.class.getName();
	private ArrayAdapter<String> accountSpinnerAdapter;

	private Spinner accountSpinner;
	private Spinner folderSpinner;
	/**
	 * Starts invalid so that a launch without the id extra falls into the cancel branch below.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private String selectedFolder;
	private ArrayAdapter<String> folderArrayAdapter;
	private Button okBtn;
	private String selectedAccount;
	private LiveData<List<String>> folderList;
	@Inject
	public FolderRepository folderRepository;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MailAppApplication.getComponent(this).inject(this);
		setContentView(R.layout.widget_configuration_layout);
		accountSpinner = findViewById(R.id.spinner_account_selector);
		folderSpinner = findViewById(R.id.spinner_folder);

		Bundle intentBundle = getIntent().getExtras();
		if (intentBundle != null) {
			appWidgetId = intentBundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		// A cancelled result tells the widget host that configuration did not complete.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Log.e(TAG, "INVALID_APPWIDGET_ID");
			setResult(RESULT_CANCELED);
			finish();
		}
		okBtn = findViewById(R.id.button_ok);
		okBtn.setOnClickListener(view -> {
			// Both fields are set only by spinner callbacks, so until an account with at least one
			// folder is selected a click just shows the toast.
			if (selectedAccount == null || selectedFolder == null) {
				Toast.makeText(getContext(), R.string.select_account, Toast.LENGTH_SHORT).show();
				return;
			}
			// The result must carry the same widget id, which the host uses to match this
			// configuration to its widget.
			final Intent data = new Intent();
			data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(RESULT_OK, data);
			// commit writes synchronously, so the account and mailbox are stored before the widget
			// is redrawn on the next lines.
			new WidgetConf(appWidgetId, getContext()).setAccount(selectedAccount).setMailbox(selectedFolder);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
			InboxAppWidgetProvider.updateAppWidget(getContext(), appWidgetManager, appWidgetId);
			finish();
		});
		folderArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		folderSpinner.setAdapter(folderArrayAdapter);
		folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				selectedFolder = folderArrayAdapter.getItem(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		accountSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		accountSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountSpinnerAdapter);
		accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The account is recorded at once, but selectedFolder keeps its old value until
				// the new folder list arrives.
				String selected = accountSpinnerAdapter.getItem(i);
				selectedAccount = selected;
				loadFolderListForAccount(selected);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		loadAccounts();
	}

	/**
	 * Observes with this activity as lifecycle owner, so updates stop when the activity is
	 * destroyed, and only the selected account's list is observed.
	 */
	private void loadFolderListForAccount(String selected) {
		if (folderList != null) folderList.removeObservers(this);
		folderList = folderRepository.listFor(selected);
		folderList.observe(this, new Observer<List<String>>() {
			@Override
			public void onChanged(List<String> strings) {
				// clear then addAll replaces the whole list; an empty list leaves getSelectedItem
				// null, which keeps the OK button blocked.
				folderArrayAdapter.clear();
				folderArrayAdapter.addAll(strings);
				// The spinner may keep its position and not report a selection, so the folder is
				// read from the new list.
				selectedFolder = (String) folderSpinner.getSelectedItem();
			}
		});
	}

	private void loadAccounts() {
		AccountManager accountManager = AccountManager.get(this);
		// appConf comes from the base activity; only accounts of its configured type are offered.
		final Account[] accounts = accountManager.getAccountsByType(appConf.getAccountType());
		// With no account there is nothing to configure, so the activity closes right after the
		// toast.
		if (accounts.length < 1) {
			Toast.makeText(this, R.string.no_accounts_found, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		for (Account account : accounts) {
			accountSpinnerAdapter.add(account.name);
		}
	}

	@Override
	public String gemiusId() {
		return "Widget Configuration";
	}

	/**
	 * Stores one widget's settings in a shared preferences file, under keys prefixed with the
	 * widget id so several widgets can share the file.
	 */
	public static class WidgetConf {
		private static final String ACCOUNT = "account";
		private static final String MAILBOX = "mailbox";
		private final Context context;
		private final int widgetId;

		public WidgetConf(int widgetId, Context context) {
			this.context = context;
			this.widgetId = widgetId;
		}

		/**
		 * For widget 17 and ACCOUNT this yields "17.account".
		 */
		private String getKey(String key) {
			return widgetId + "." + key;
		}

		public WidgetConf setAccount(String email) {
			getPrefs().edit().putString(getKey(ACCOUNT), email).commit();
			return this;
		}

		public String getAccount() {
			// Returns null when this widget was never configured.
			return getPrefs().getString(getKey(ACCOUNT), null);
		}

		public WidgetConf setMailbox(String mailbox) {
			getPrefs().edit().putString(getKey(MAILBOX), mailbox).commit();
			return this;
		}

		public String getMailbox() {
			return getPrefs().getString(getKey(MAILBOX), null);
		}

		private SharedPreferences _prefs;

		/**
		 * Opens the file lazily, once per instance. Every instance uses the same file, named after
		 * the activity's simple class name, in MODE_MULTI_PROCESS unless AndroidUtils reports a
		 * pre-Honeycomb device.
		 */
		private SharedPreferences getPrefs() {
			if (_prefs == null) {
				if (!AndroidUtils.isPreHoneyComb()) {
					_prefs = context.getSharedPreferences(WidgetConfigurationActivity.class.getSimpleName(),
							Context.MODE_MULTI_PROCESS);
				} else {
					_prefs = context.getSharedPreferences(WidgetConfigurationActivity.class.getSimpleName(),
							Context.MODE_PRIVATE);
				}
			}
			return _prefs;
		}
	}
}
