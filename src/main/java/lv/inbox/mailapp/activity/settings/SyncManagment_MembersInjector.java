/*
 * Fills the injectable members of SyncManagment from five providers. The constructor and create
 * only store the providers, and nothing is fetched until injectMembers runs, which calls get on
 * each provider once per injection. The four fields inherited from AppStateFragmentActivity are
 * set first through that class's static helpers, and the SyncPermissions value is set last through
 * the activity's own setPermissions.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class SyncManagment_MembersInjector implements MembersInjector<SyncManagment> {
  /**
   * Each provider is kept unresolved; values are fetched only inside injectMembers.
   */
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<SyncPermissions> permissionsProvider;

  public SyncManagment_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<SyncPermissions> permissionsProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.permissionsProvider = permissionsProvider;
  }

  /**
   * Static factory that behaves exactly like the constructor.
   */
  public static MembersInjector<SyncManagment> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<SyncPermissions> permissionsProvider) {
    return new SyncManagment_MembersInjector(
        appConfProvider,
        prefsProvider,
        authenticationHelperProvider,
        accountManagerProvider,
        permissionsProvider);
  }

  @Override
  public void injectMembers(SyncManagment instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(
        instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(
        instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(
        instance, accountManagerProvider.get());
    injectSetPermissions(instance, permissionsProvider.get());
  }

  /**
   * Static so the permissions setter can be applied alone, without an injector instance.
   */
  public static void injectSetPermissions(
      SyncManagment instance, SyncPermissions permissions) {
    instance.setPermissions(permissions);
  }
}
