package lv.inbox.mailapp.activity.widget;

/**
 * The widget provider the manifest registers. Its rows come from InboxAppWidgetService; the
 * compose, mailbox and row clicks are broadcast back to it.
 */
public class InboxAppWidgetProvider extends PostJBWidgetProvider {
}
