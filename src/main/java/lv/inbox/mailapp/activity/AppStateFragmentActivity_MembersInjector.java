/*
 * Fills the four injectable fields of an AppStateFragmentActivity from providers, implementing
 * Dagger's MembersInjector. injectMembers takes one value from each provider and hands it to a
 * static setter for one field. The setters assign directly, so the fields must stay visible to
 * this package. The values must be in place before AppStateFragmentActivity.onCreate reads prefs
 * to set the theme.
 */
package lv.inbox.mailapp.activity;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class AppStateFragmentActivity_MembersInjector implements MembersInjector<AppStateFragmentActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  public AppStateFragmentActivity_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  public static MembersInjector<AppStateFragmentActivity> create(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider) {
    // Does the same as the constructor but returns the injector as its MembersInjector interface
    // type.
    return new AppStateFragmentActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider);
  }

  @Override
  public void injectMembers(AppStateFragmentActivity instance) {
    // Each provider is asked again on every call, and fields are set in this order. When applied
    // to a subclass instance, only these four base-class fields are filled.
    injectAppConf(instance, appConfProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
  }

  /**
   * The single-field setters can be called without providers to supply one dependency directly.
   */
  public static void injectAppConf(AppStateFragmentActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(AppStateFragmentActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAuthenticationHelper(AppStateFragmentActivity instance,
      AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectAccountManager(AppStateFragmentActivity instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }
}
