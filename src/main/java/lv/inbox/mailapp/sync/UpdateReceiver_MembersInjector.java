/*
 * Supplies the three injected fields of an UpdateReceiver from providers. The constructor and
 * create only store the providers. injectMembers calls get() on each provider once per call and
 * assigns the result to the matching field. The static injectX methods each assign a single field
 * from a value passed in directly.
 */
package lv.inbox.mailapp.sync;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.util.AppConf;

/**
 * Writes straight into UpdateReceiver's public fields, so those fields must keep their names and
 * types.
 */
public final class UpdateReceiver_MembersInjector implements MembersInjector<UpdateReceiver> {
  private final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<AppConf> appConfProvider;

  public UpdateReceiver_MembersInjector(
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider) {  
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
  }

  public static MembersInjector<UpdateReceiver> create(
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider) {  
    return new UpdateReceiver_MembersInjector(notificationRegistrantFactoryProvider, accountManagerProvider, appConfProvider);
  }

  /**
   * Overwrites all three fields on each call; the receiver's isInjected flag is not set here, so
   * it only changes when onReceive runs its own injection.
   */
  @Override
  public void injectMembers(UpdateReceiver instance) {  
    instance.notificationRegistrantFactory = notificationRegistrantFactoryProvider.get();
    instance.accountManager = accountManagerProvider.get();
    instance.appConf = appConfProvider.get();
  }

  /**
   * Sets only the registrant factory; injectAccountManager and injectAppConf below each set just
   * their own field the same way.
   */
  public static void injectNotificationRegistrantFactory(UpdateReceiver instance, NotificationRegistrant.Factory notificationRegistrantFactory) {
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }

  public static void injectAccountManager(UpdateReceiver instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(UpdateReceiver instance, AppConf appConf) {
    instance.appConf = appConf;
  }
}
