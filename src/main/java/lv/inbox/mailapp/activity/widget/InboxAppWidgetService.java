/*
 * Serves the widget's rows: each request gets a new MessageListRemoteViewsFactory built from the
 * application context and the intent that asked for it.
 */
package lv.inbox.mailapp.activity.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the widget's message list one factory per widget id.
 */
public class InboxAppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MessageListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
