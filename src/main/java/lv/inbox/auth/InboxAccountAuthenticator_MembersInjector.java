/*
 * Dagger members injector for InboxAccountAuthenticator. It keeps five providers, and in
 * injectMembers it fetches each one and writes the value into the matching authenticator field
 * through a static setter. The order is service builder factory, account manager, app config,
 * prefs, then the authentication helper. The fields stay null until this runs.
 */
package lv.inbox.auth;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * Holds only the providers, never the fetched values, so every injectMembers call asks the
 * providers again.
 */
public final class InboxAccountAuthenticator_MembersInjector implements MembersInjector<InboxAccountAuthenticator> {
  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<AccountManager> accountManagerProvider;

  public final Provider<AppConf> appConfProvider;

  public final Provider<Prefs> prefsProvider;

  public final Provider<AuthenticationHelper> authenticationHelperProvider;

  /**
   * Keeps the providers without calling them; create does the same through a static call with the
   * identical parameter order.
   */
  public InboxAccountAuthenticator_MembersInjector(
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AccountManager> accountManagerProvider, Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider) {
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
  }

  public static MembersInjector<InboxAccountAuthenticator> create(
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AccountManager> accountManagerProvider, Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider) {
    return new InboxAccountAuthenticator_MembersInjector(serviceBuilderFactoryProvider, accountManagerProvider, appConfProvider, prefsProvider, authenticationHelperProvider);
  }

  /**
   * Each get() result goes straight into its field unchecked, so a provider that returns null
   * leaves that field null.
   */
  @Override
  public void injectMembers(InboxAccountAuthenticator instance) {
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
  }

  public static void injectServiceBuilderFactory(InboxAccountAuthenticator instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectAccountManager(InboxAccountAuthenticator instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(InboxAccountAuthenticator instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(InboxAccountAuthenticator instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  /**
   * Plain field assignment on the instance. The authentication helper is the one dependency here
   * that the activity injector does not also set.
   */
  public static void injectAuthenticationHelper(InboxAccountAuthenticator instance,
      AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }
}
