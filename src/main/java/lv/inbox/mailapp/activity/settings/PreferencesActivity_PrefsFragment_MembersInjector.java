/*
 * Dagger MembersInjector for the nested PreferencesActivity.PrefsFragment. It holds five
 * providers: preferences, app config, the authentication helper, the REST service builder factory
 * and the notification registrant factory. injectMembers asks each provider for a value and writes
 * it into the fragment's field of the same name through a static helper. Because values are
 * fetched at injection time, a fragment injected twice gets whatever the providers return at that
 * moment.
 */
package lv.inbox.mailapp.activity.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class PreferencesActivity_PrefsFragment_MembersInjector implements MembersInjector<PreferencesActivity.PrefsFragment> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  /**
   * Keeps the providers unresolved; nothing is fetched until injectMembers runs.
   */
  public PreferencesActivity_PrefsFragment_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
  }

  public static MembersInjector<PreferencesActivity.PrefsFragment> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider) {
    return new PreferencesActivity_PrefsFragment_MembersInjector(
        prefsProvider,
        appConfProvider,
        authenticationHelperProvider,
        serviceBuilderFactoryProvider,
        notificationRegistrantFactoryProvider);
  }

  /**
   * Fills all five fields; code in the fragment that reads them must run after injection.
   */
  @Override
  public void injectMembers(PreferencesActivity.PrefsFragment instance) {
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectNotificationRegistrantFactory(instance, notificationRegistrantFactoryProvider.get());
  }

  public static void injectPrefs(
      PreferencesActivity.PrefsFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(
      PreferencesActivity.PrefsFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  /**
   * The fragment's authenticationHelper field is assigned as is, with no null check.
   */
  public static void injectAuthenticationHelper(
      PreferencesActivity.PrefsFragment instance,
      AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectServiceBuilderFactory(
      PreferencesActivity.PrefsFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  /**
   * Each helper can also be called alone to set a single field on an existing fragment.
   */
  public static void injectNotificationRegistrantFactory(
      PreferencesActivity.PrefsFragment instance,
      NotificationRegistrant.Factory notificationRegistrantFactory) {
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }
}
