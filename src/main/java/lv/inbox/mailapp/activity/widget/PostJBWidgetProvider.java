/*
 * Drives the collection-backed message widget. `onUpdate` registers one content observer on the
 * envelope list URI, then rebuilds each given widget through `updateAppWidget`. That method shows
 * an account-removed layout when the account is gone. Otherwise it binds header text, a remote
 * adapter served by `InboxAppWidgetService`, and three click broadcasts. `onReceive` turns those
 * broadcasts back into activity starts, and the observer tells the host to reload the list data
 * whenever envelopes change.
 */
package lv.inbox.mailapp.activity.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class PostJBWidgetProvider extends AppWidgetProvider {
	/**
	 * Loaded on the first `onUpdate` and kept in a static, so later updates reuse it beyond this
	 * receiver instance.
	 */
	private static AppConf appConf;
	private static Handler sWorkerQueue = null;
	/**
	 * The null check in `onUpdate` makes the observer register only once per process, not on every
	 * update.
	 */
	private static MailDataProviderObserver sDataObserver = null;
	
	// The widget's account counts as deleted when no account of the app's type has its name
	private static boolean isDeleted(int appWidgetId, Context context) {
		WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
		
		String account = conf.getAccount();
		AccountManager manager = AccountManager.get(context);

		// Names are compared exactly. If no account matches, or the configuration holds no account
		// name, the loop falls through to true.
		for (Account item : manager.getAccountsByType(AppConf.get(context).getAccountType())) {
			if (item.name.equals(account)) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (appConf == null) {
			appConf = AppConf.get(context);
		}
		final ContentResolver r = context.getContentResolver();
		if (sDataObserver == null) {
			final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			// The observer later refreshes every widget of the `InboxAppWidgetProvider` component,
			// not only the ids passed to this call.
			final ComponentName cn = new ComponentName(context, InboxAppWidgetProvider.class);
			sDataObserver = new MailDataProviderObserver(widgetManager, cn, sWorkerQueue);
			// Passing true means changes to URIs below the envelope list URI also trigger the
			// observer.
			r.registerContentObserver(InboxContentUriResolver.getEnvelopeListUri(appConf), true, sDataObserver);
		}
		for (int i : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, i);
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// These action strings must match those set in `updateAppWidget`. Each branch copies every
		// extra into the activity intent and adds `NEW_TASK`, which a start from a receiver
		// context needs.
		if (action.equals("compose_action")){
			Intent i = new Intent(context, ComposeActivity.class);
			i.putExtras(intent.getExtras());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (action.equals("open_mailbox_action")){
			Intent i = new Intent(context, MainActivity.class);
			i.putExtras(intent.getExtras());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (action.equals("click_action")) {
			Intent i = new Intent(context, MessageActivity.class);
			i.putExtras(intent.getExtras());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			// Other actions, including the system's widget update broadcasts, go to
			// `AppWidgetProvider`, which dispatches them to `onUpdate` and the other callbacks.
			super.onReceive(context, intent);
		}
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		Intent intent = new Intent(context, InboxAppWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Makes the intent distinct per widget so the extras are not shared
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        
        // A removed account gets a fixed layout with no list or buttons, and the method returns
        // without binding anything else.
        if (isDeleted(appWidgetId, context)) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.account_removed);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}
        
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
		rv.setTextViewText(R.id.account_name, conf.getAccount());
		rv.setTextViewText(R.id.folder_name, conf.getMailbox());
        // The service intent carries the widget id, which the list factory reads to choose its
        // account and mailbox.
        rv.setRemoteAdapter(R.id.widget_message_list, intent);
        // `empty_list` shows whenever the adapter reports zero rows.
        rv.setEmptyView(R.id.widget_message_list, R.id.empty_list);
        
    	Intent compose = new Intent(context, InboxAppWidgetProvider.class);
		compose.setAction("compose_action");
		compose.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		// PendingIntents are matched by action, data, component and request code, not by extras,
		// so the widget id as request code keeps each widget's account apart.
		PendingIntent pendingCompose = PendingIntent.getBroadcast(context, appWidgetId, compose, AndroidUtils.getFlag());
		rv.setOnClickPendingIntent(R.id.compose_btn, pendingCompose);
		
		// This reuses the widget id as request code, but its action differs from compose, so the
		// two pending intents stay separate.
		Intent toParentActivity = new Intent(context, InboxAppWidgetProvider.class);
		toParentActivity.setAction("open_mailbox_action");
		toParentActivity.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		toParentActivity.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
		PendingIntent parentPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, toParentActivity, AndroidUtils.getFlag());
		rv.setOnClickPendingIntent(R.id.logo_btn, parentPendingIntent);
		
        Intent clickIntent = new Intent(context, InboxAppWidgetProvider.class);
        clickIntent.setAction("click_action");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The data URI is built after the widget id is added, so it differs per widget. That keeps
        // each widget's template apart even with request code 0.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        clickIntent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
        clickIntent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
        PendingIntent clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, AndroidUtils.getFlag());
        // A tapped item's fill-in extras (its row id) are merged into this template, so
        // `click_action` arrives with account, mailbox and row id.
        rv.setPendingIntentTemplate(R.id.widget_message_list, clickPI);
        appWidgetManager.updateAppWidget(appWidgetId, rv);
	}
	    
	/**
	 * A static nested class, so it keeps no reference to a provider instance.
	 */
	public static class MailDataProviderObserver extends ContentObserver {
		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;
	
		public MailDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
			super(h);
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}
	
		@Override
		public void onChange(boolean selfChange) {
			Timber.d("Observed change in content provider, mComponentName: %s", mComponentName);
			// Makes the host call `onDataSetChanged` on each widget's list factory, which
			// requeries the cursor. Header views are not rebuilt here.
			mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.widget_message_list);
		}
	}
}
