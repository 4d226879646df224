/*
 * Dagger members injector for OutboxActivity. It keeps providers for app config, prefs, the
 * authentication helper and the AccountManager. On injectMembers it fetches one value from each
 * provider and hands it to AppStateFragmentActivity_MembersInjector's static helpers. No injected
 * fields are set by methods of this class itself; every value goes into fields set by those
 * helpers.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class OutboxActivity_MembersInjector implements MembersInjector<OutboxActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  /**
   * Only stores the four providers; nothing is fetched until injectMembers runs.
   */
  public OutboxActivity_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
  }

  public static MembersInjector<OutboxActivity> create(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider) {
    return new OutboxActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider);
  }

  /**
   * Each call asks all four providers for values again, so injecting the same activity twice
   * replaces the fields set the first time.
   */
  @Override
  public void injectMembers(OutboxActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, accountManagerProvider.get());
  }
}
