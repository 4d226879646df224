/*
 * Declares what the graph exposes: four objects callers can fetch directly, and members-injection
 * methods for each activity, fragment, service, receiver, view model and helper listed. A class
 * first gets the component through MailAppApplication.getComponent, then calls its matching
 * inject(this). That call fills the class's @Inject members from the module's providers.
 */
package lv.inbox.mailapp;

import android.content.Context;

import com.google.gson.Gson;

import lv.inbox.auth.AccountChangedReciever;
import lv.inbox.auth.InboxAccountAuthenticator;
import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.SubscriptionDialog;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.AdsBannerAdapter;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity;
import lv.inbox.mailapp.notification.NotificationRemovalBroadcastReceiver;
import lv.inbox.mailapp.notification.PushNotificationReplyActivity;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.UpdateReceiver;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.folders.settings.FolderSettingsListFragment;
import lv.inbox.v2.folders.settings.SelectedFolderPreferences;

/**
 * The app's object graph. DaggerMailAppComponent implements it over one MailAppModule; get it with
 * MailAppApplication.getComponent(context).
 */
@dagger.Component(modules = MailAppModule.class)
public interface MailAppComponent {
    /**
     * Each provision method returns whatever the module provides for that type, with no injection
     * target needed.
     */
    AppConf appConf();
    Context context();
    Gson gson();
    Prefs prefs();
    /**
     * Members injection works on the exact static type, so a subclass passed to this method gets
     * only the members this type declares.
     */
    void inject(MainActivity mainActivity);
    void inject(MessageActivity messageActivity);
    void inject(EnvelopeListFragment envelopeListFragment);
    void inject(InboxAccountAuthenticatorActivity inboxAccountAuthenticatorActivity);
    void inject(MailSyncAdapter mailSyncAdapter);
    void inject(PreferencesActivity preferencesActivity);
    /**
     * The nested fragment type has its own method, so injecting the outer activity does not reach
     * it.
     */
    void inject(PreferencesActivity.PrefsFragment prefsFragment);
    void inject(ComposeFragment composeFragment);
    void inject(MessageFragment messageFragment);
    void inject(ComposeActivity composeActivity);
    void inject(SendFeedbackActivity sendFeedbackActivity);
    void inject(WidgetConfigurationActivity widgetConfigurationActivity);
    void inject(MessageSourceActivity messageSourceActivity);
    /**
     * Java picks the most specific overload at compile time, so a subclass that has its own method
     * here uses that one instead of this.
     */
    void inject(AppStateFragmentActivity appStateFragmentActivity);
    /**
     * Services, sync adapters, receivers and the authenticator go through the same
     * members-injection path as the screens.
     */
    void inject(InboxAccountAuthenticator inboxAccountAuthenticator);
    void inject(ContactsSyncAdapterService contactsSyncAdapterService);
    void inject(ContactManageService contactManageService);
    void inject(UpdateReceiver updateReceiver);
    void inject(AccountChangedReciever accountChangedReciever);
    void inject(OutboxActivity outboxActivity);
    void inject(MessageQueueFragment messageQueueFragment);
    void inject(CalendarSyncAdapter calendarSyncAdapter);
    void inject(CalendarManageService calendarManageService);
    void inject(MyHmsMessagingService myHmsMessagingService);
    void inject(PushNotificationReplyActivity pushNotificationReplyActivity);
    void inject(ReplyMessageCancelIntent replyMessageCancelIntent);
    void inject(SyncManagment syncManagment);
    void inject(MyFirebaseMessagingService myFirebaseMessagingService);
    void inject(MoveToDialogFragment moveToDialogFragment);
    /**
     * Calling an inject method again on the same instance simply assigns its members again.
     */
    void inject(FolderListFragment folderListFragment);
    void inject(PushNotificationsFolderListDialog pushNotificationsFolderListDialog);
    /**
     * View models are injected as well, so they take their dependencies from the same graph as the
     * screens.
     */
    void inject(FolderViewModel folderViewModel);
    void inject(MessageUtils messageUtils);
    void inject(NotificationRemovalBroadcastReceiver notificationRemovalBroadcastReceiver);
    void inject(FolderSettingsListFragment folderSettingsListFragment);
    void inject(FolderSettingsActivity folderSettingsActivity);
    void inject(CalendarSyncService calendarSyncService);
    void inject(SelectedFolderPreferences selectedFolderPreferences);
    void inject(MessagingServiceImpl messagingService);
    void inject(AdsBannerAdapter adsBannerAdapter);
    /**
     * Adding a class to the graph means adding an overload here and calling it from that class;
     * without the call, its injected fields stay null.
     */
    void inject(SubscriptionDialog subscriptionDialog);
}
