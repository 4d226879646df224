/*
 * Dagger members injector for PushNotificationReplyActivity. It keeps a Provider of AppConf, and
 * each injectMembers call fetches one instance and assigns it to the activity's public appConf
 * field. The create method and the constructor give the same result.
 */
package lv.inbox.mailapp.notification;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.util.AppConf;

public final class PushNotificationReplyActivity_MembersInjector implements MembersInjector<PushNotificationReplyActivity> {
  private final Provider<AppConf> appConfProvider;

  public PushNotificationReplyActivity_MembersInjector(Provider<AppConf> appConfProvider) {
    this.appConfProvider = appConfProvider;
  }

  public static MembersInjector<PushNotificationReplyActivity> create(Provider<AppConf> appConfProvider) {
      return new PushNotificationReplyActivity_MembersInjector(appConfProvider);
  }

  @Override
  public void injectMembers(PushNotificationReplyActivity instance) {
    // The provider is asked again on every injection, so whether instances are shared depends on
    // how the provider is bound.
    injectAppConf(instance, appConfProvider.get());
  }

  public static void injectAppConf(PushNotificationReplyActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }
}
