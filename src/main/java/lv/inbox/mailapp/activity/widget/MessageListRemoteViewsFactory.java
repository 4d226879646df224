/*
 * Supplies the rows of a widget's message list from the local envelope store. The constructor
 * takes the widget id from the launching intent, and `getCursor` uses that id to load the saved
 * account and mailbox. The cursor is shared state: `onCreate` opens it, `onDataSetChanged`
 * replaces it, and `onDestroy` closes it. `getCount` and `getViewAt` read it in between. Each item
 * view shows date, subject, sender and status icons, and carries a fill-in intent that names its
 * row.
 */
package lv.inbox.mailapp.activity.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;

public class MessageListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    @SuppressWarnings("unused")
    private static final String TAG = MessageListRemoteViewsFactory.class.getName();
    
    private Context context;
    /**
     * `getCount` and `getViewAt` read this without a null check, so they rely on `onCreate` having
     * set it first.
     */
    private Cursor cursor;
    private AppConf appConf;
    
    /**
     * Falls back to `AppWidgetManager.INVALID_APPWIDGET_ID` when the extra is absent. It picks
     * which widget's saved configuration `getCursor` loads.
     */
    private int appWidgetId;
    
    public MessageListRemoteViewsFactory(Context context, Intent i) {
        this.context = context;
        appWidgetId = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        appConf = AppConf.get(context);
    }
    
    @Override
    public void onCreate() {
        cursor = getCursor();
    }

    @Override
    public void onDestroy() {
        if (cursor != null) cursor.close();
    }

    @Override
    public int getCount() {
        // The list length is the row count of the latest query, so it only changes after
        // `onDataSetChanged` reloads the cursor.
        return cursor.getCount();
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public RemoteViews getViewAt(int position) {
        // Moves the shared cursor first, so `cursorToEnvelope` and the `_id` read further down see
        // the same row.
        cursor.moveToPosition(position);
        Envelope envelope = cursorToEnvelope(cursor);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        rv.setTextViewText(R.id.testDate, 
    			DateUtil.dateToString(envelope.getRecievedDateTime(), context));
        rv.setTextViewText(R.id.textSubject, envelope.getSubject());
        rv.setTextViewText(R.id.textFrom, getFromByEnvelope(envelope));
        // Only one status icon shows. Answered wins over forwarded, which wins over unseen, so a
        // message that is both answered and unseen shows `dot_replied`.
        if (envelope.isAnswered()) {
			rv.setImageViewResource(R.id.message_flag, R.drawable.dot_replied);
		} else if (envelope.isForwarded()) {
			rv.setImageViewResource(R.id.message_flag, R.drawable.dot_forwarded);
		} else if (envelope.isUnseen()){
			rv.setImageViewResource(R.id.message_flag, R.drawable.dot);
		} else {
			rv.setImageViewResource(R.id.message_flag, R.drawable.empty);
		}
    	// Each slot is set to either an icon or the empty drawable, so every item states its flag
    	// and attachment images explicitly.
    	if (envelope.isImportant()) rv.setImageViewResource(R.id.flag_important, R.drawable.ic_flag_important);
    	else rv.setImageViewResource(R.id.flag_important, R.drawable.empty);
    	if (envelope.isHasAttachments()) rv.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.ic_action_attachment);
    	else rv.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.empty);
        // Filled into the list's pending intent template on click
        Intent fillInIntent = new Intent();
        Bundle extras = new Bundle();
        // The host merges these extras into the list's pending intent template on a tap, so the
        // click broadcast learns which row was chosen.
        extras.putLong(EnvelopeListFragment.ENVELOPE_ROWID, cursor.getLong(cursor.getColumnIndex("_id")));
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and `hasStableIds` reports false, so an id does not follow a
        // message after the data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Closes the old cursor before the reload, so each refresh does not leave one open.
        if (cursor != null) cursor.close();
        cursor = getCursor();
    }
    
    private Cursor getCursor() {
        // The configuration is read again on every call, so a changed account or mailbox takes
        // effect at the next refresh.
        WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
        EnvelopeDataSource dataSource = new EnvelopeDataSource(context, conf.getAccount());
        return dataSource.getCursorForEnvelopesByFolderFlagAndQuery(conf.getMailbox(), 0, null);
    }
    
    private Envelope cursorToEnvelope(Cursor cursor) {
    	return EnvelopeHelper.cursorToEnvelope(cursor, appConf);
	}
    
    private String getFromByEnvelope(Envelope envelope) {
    	// Shows the first sender only. An empty array falls back to the localized unknown string.
    	EmailAddress[] from = envelope.getFroms();
    	if(from.length > 0) {
    		return from[0].toString();
    	}
		return context.getString(R.string.unknown);
	}
}
