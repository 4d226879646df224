/*
 * Fills SubscriptionDialog's three @Inject fields: injectMembers takes one value from each
 * provider and writes it through the static setters. Because the fields are lateinit, they stay
 * unset until this runs, which is why onCreateDialog calls inject before anything else.
 */
package lv.inbox.mailapp.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;

public final class SubscriptionDialog_MembersInjector implements MembersInjector<SubscriptionDialog> {
  private final Provider<MailSyncRequester> syncRequesterProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<AppConf> appConfProvider;

  /**
   * Only stores the providers; none of them is asked for a value until injectMembers runs.
   */
  public SubscriptionDialog_MembersInjector(
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AppConf> appConfProvider) {
    this.syncRequesterProvider = syncRequesterProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.appConfProvider = appConfProvider;
  }

  public static MembersInjector<SubscriptionDialog> create(
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AppConf> appConfProvider) {
    return new SubscriptionDialog_MembersInjector(syncRequesterProvider, serviceBuilderFactoryProvider, appConfProvider);
  }

  @Override
  public void injectMembers(SubscriptionDialog instance) {
    // Each provider is asked once per call, so a second injection can hand over new instances
    // unless the binding is scoped.
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectAppConf(instance, appConfProvider.get());
  }

  /**
   * Writes the lateinit backing field directly, which Kotlin exposes with the property's public
   * visibility.
   */
  public static void injectSyncRequester(SubscriptionDialog instance, MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectServiceBuilderFactory(SubscriptionDialog instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectAppConf(SubscriptionDialog instance, AppConf appConf) {
    instance.appConf = appConf;
  }
}
