/*
 * Fills the injected fields of MessageSourceActivity from providers. injectMembers first sets the
 * four fields declared on AppStateFragmentActivity through that class's injector. It then sets the
 * two fields declared on MessageSourceActivity through the static setters here. Each value is
 * fetched from its provider when injection runs, not when the injector is built. The
 * authentication helper provider is asked twice, once for the base class field and once for this
 * class's field, so the two fields match only if the provider hands back the same object.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class MessageSourceActivity_MembersInjector implements MembersInjector<MessageSourceActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  /**
   * Only stores the providers; no value is requested until injectMembers runs.
   */
  public MessageSourceActivity_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
  }

  /**
   * Static factory matching the constructor, taking the providers in the same order.
   */
  public static MembersInjector<MessageSourceActivity> create(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider) {
    return new MessageSourceActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider, serviceBuilderFactoryProvider);
  }

  @Override
  public void injectMembers(MessageSourceActivity instance) {
    // Base class fields are set first, so the inherited appConf, prefs, authentication helper and
    // account manager are in place before the subclass fields are written.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, accountManagerProvider.get());
    // A separate get call from the one on the base class field above.
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
  }

  /**
   * Assigns the field directly, so the field on MessageSourceActivity has to stay accessible from
   * this class.
   */
  public static void injectAuthenticationHelper(MessageSourceActivity instance,
      AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectServiceBuilderFactory(MessageSourceActivity instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }
}
