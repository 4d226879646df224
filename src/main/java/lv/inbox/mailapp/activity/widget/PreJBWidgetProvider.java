/*
 * Draws the message list straight into the widget's views rather than through a remote adapter.
 * `onUpdate` registers a single observer and calls `updateAppWidget` per widget id.
 * `updateAppWidget` binds header text and buttons, clears the list container, and then works on an
 * `AsyncTask`: it queries envelopes, adds up to five item views with their own click broadcasts,
 * and pushes the finished views. The observer repeats this full rebuild for every widget on each
 * envelope change. `onReceive` maps the same three actions to activities as the collection-based
 * provider.
 */
package lv.inbox.mailapp.activity.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;

public class PreJBWidgetProvider extends AppWidgetProvider {
	private static AppConf appConf;
	/**
	 * Static and checked for null, so repeated updates register the observer only once per
	 * process.
	 */
	private static MailDataProviderObserver sDataObserver = null;
	
	@Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	if (appConf == null) {
			appConf = AppConf.get(context);
		}
    	final ContentResolver r = context.getContentResolver();
		if (sDataObserver == null) {
			final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, InboxAppWidgetProvider.class);
			// With a null handler, `onChange` is called on the thread that delivers the
			// notification, not on the main thread.
			sDataObserver = new MailDataProviderObserver(context, widgetManager, cn, null);
			r.registerContentObserver(InboxContentUriResolver.getEnvelopeListUri(appConf), true, sDataObserver);
		}
    	for (int i : appWidgetIds) {
    		updateAppWidget(context, appWidgetManager, i);
    	}
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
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
		}
    	// This runs after the custom actions too. `AppWidgetProvider` reacts only to its own
    	// widget actions, so it ignores those and still routes update broadcasts to `onUpdate`.
    	super.onReceive(context, intent);
    }

    public static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
    	// These locals are final so the anonymous background task can capture them.
    	final WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
		final EnvelopeDataSource envelopeDataSource = new EnvelopeDataSource(context, conf.getAccount());
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_compat);
        
        rv.setTextViewText(R.id.account_name, conf.getAccount());
		rv.setTextViewText(R.id.folder_name, conf.getMailbox());

		Intent compose = new Intent(context, InboxAppWidgetProvider.class);
		compose.setAction("compose_action");
		compose.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		// Extras are not part of PendingIntent matching, so the action and request code are what
		// set this intent apart from the open-mailbox one.
		PendingIntent pendingCompose = PendingIntent.getBroadcast(context, 950497682, compose, AndroidUtils.getFlag());
		rv.setOnClickPendingIntent(R.id.compose_btn, pendingCompose);

		Intent toParentActivity = new Intent(context, InboxAppWidgetProvider.class);
		toParentActivity.setAction("open_mailbox_action");
		toParentActivity.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		toParentActivity.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
		PendingIntent parentPendingIntent = PendingIntent.getBroadcast(context, -1030513878, toParentActivity, AndroidUtils.getFlag());
		rv.setOnClickPendingIntent(R.id.logo_btn, parentPendingIntent);
		
		// `addView` appends, so earlier rows are cleared first. Nothing reaches the widget until
		// the task calls `updateAppWidget`.
		rv.removeAllViews(R.id.message_list_container);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// The query runs on the background thread. Until it finishes, the widget keeps
					// showing its previous content.
					Cursor cursor = envelopeDataSource.getCursorForEnvelopesByFolderFlagAndQuery(conf.getMailbox(), 0, null);
					
					// With no cursor, no update is pushed and the widget stays as it was.
					if (cursor == null) {
						return null;
					}
					
					// On an empty cursor `isAfterLast` is true right after `moveToFirst`, so the
					// loop adds nothing and an empty list is pushed.
					cursor.moveToFirst();
					
					// The compat layout shows at most five messages
			        for (int i = 0; i < 5 && !cursor.isAfterLast(); ++i) {
			        	// The item is built before `moveToNext` because `cursorToRemoteView` reads
			        	// the current row, including its `_id`.
			        	RemoteViews view = cursorToRemoteView(cursor, context, conf);
			        	cursor.moveToNext();
			        	rv.addView(R.id.message_list_container, view);
			        }
			        cursor.close();
			        appWidgetManager.updateAppWidget(appWidgetId, rv);
				} catch (Exception e) {
					// Any failure is logged and swallowed, and the widget keeps its earlier
					// content.
					Log.e("PreJBWidgetProvider", "Widget update failed", e);
				}
				return null;
			}
		}.execute();
	}
    
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static RemoteViews cursorToRemoteView(Cursor cursor, Context context, WidgetConfigurationActivity.WidgetConf conf) {
    	// Fetches `AppConf` directly instead of the static field, so it does not depend on
    	// `onUpdate` having set that field.
    	Envelope envelope = EnvelopeHelper.cursorToEnvelope(cursor, AppConf.get(context));
    	
    	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
    	rv.setTextViewText(R.id.testDate, 
    			DateUtil.dateToString(envelope.getRecievedDateTime(), context));
    	rv.setTextViewText(R.id.textSubject, envelope.getSubject());
    	rv.setTextViewText(R.id.textFrom, getFromByEnvelope(envelope, context));
    	// Same priority as the list widget (answered, then forwarded, then unseen), but with
    	// action icons instead of dots.
    	if (envelope.isAnswered()) {
			rv.setImageViewResource(R.id.message_flag, R.drawable.ic_action_reply);
		} else if (envelope.isForwarded()) {
			rv.setImageViewResource(R.id.message_flag, R.drawable.ic_action_forwarded);
		} else if (envelope.isUnseen()){
			rv.setImageViewResource(R.id.message_flag, R.drawable.ic_action_unread);
		} else {
			rv.setImageViewResource(R.id.message_flag, R.drawable.empty);
		}
    	if (envelope.isImportant()) rv.setImageViewResource(R.id.flag_important, R.drawable.ic_flag_important);
    	else rv.setImageViewResource(R.id.flag_important, R.drawable.empty);
    	if (envelope.isHasAttachments()) rv.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.ic_action_attachment);
    	else rv.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.empty);
    	
    	Intent i = new Intent(context, InboxAppWidgetProvider.class);
    	i.setAction("click_action");
    	i.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		i.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
		// The click intent carries everything itself, because this layout has no fill-in template
		// to merge from.
		i.putExtra("subject", envelope.getSubject());
    	// Read while the cursor still points at this envelope's row, since the caller advances it
    	// only afterwards.
    	i.putExtra(EnvelopeListFragment.ENVELOPE_ROWID, cursor.getLong(cursor.getColumnIndex("_id")));
        // The message uid as request code keeps each item's pending intent separate
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) envelope.getMsguid(), i, AndroidUtils.getFlag());
        // The long uid is cast to int for the request code, keeping only its low 32 bits.
        rv.setOnClickPendingIntent(R.id.widget_item, pi);
		return rv;
    }
    
    private static String getFromByEnvelope(Envelope envelope, Context c) {
    	EmailAddress[] from = envelope.getFroms();
    	// Shows the first sender only. An empty array falls back to the localized unknown string.
    	if(from.length > 0) {
    		return from[0].toString();
    	}
		return c.getString(R.string.unknown);
	}
    
    /**
     * Rebuilds each whole widget on any change, because this layout has no remote adapter to
     * notify. Each change therefore starts one new background query per widget.
     */
    public class MailDataProviderObserver extends ContentObserver {
		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;
		/**
		 * Kept because `updateAppWidget` needs a Context for the data source, resources and
		 * intents.
		 */
		private final Context context;
	
		public MailDataProviderObserver(Context context, AppWidgetManager mgr, ComponentName cn, Handler h) {
			super(h);
			mAppWidgetManager = mgr;
			mComponentName = cn;
			this.context = context;
		}
		
		@Override
		public void onChange(boolean selfChange) {
			for (int appWidgetId : mAppWidgetManager.getAppWidgetIds(mComponentName)) {
				updateAppWidget(context, mAppWidgetManager, appWidgetId);
			}
		}
	}
}
