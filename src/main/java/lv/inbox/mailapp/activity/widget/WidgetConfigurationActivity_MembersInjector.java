/*
 * Injects a WidgetConfigurationActivity's dependencies from five providers. The constructor or
 * create stores the providers, and each injectMembers call takes one get() from every provider and
 * assigns the result. The first four values go through the base activity's injector, so the fields
 * declared by AppStateFragmentActivity are filled the same way as for its other subclasses. The
 * folder repository is set on the activity's public field last.
 */
package lv.inbox.mailapp.activity.widget;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.data.FolderRepository;

public final class WidgetConfigurationActivity_MembersInjector implements MembersInjector<WidgetConfigurationActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<FolderRepository> folderRepositoryProvider;

  public WidgetConfigurationActivity_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<FolderRepository> folderRepositoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
  }

  public static MembersInjector<WidgetConfigurationActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<FolderRepository> folderRepositoryProvider) {
    return new WidgetConfigurationActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider, folderRepositoryProvider);
  }

  @Override
  public void injectMembers(WidgetConfigurationActivity instance) {
    // Values are fetched at injection time, so whether an object is shared or new is decided by
    // its provider, not here.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, accountManagerProvider.get());
    injectFolderRepository(instance, folderRepositoryProvider.get());
  }

  /**
   * Public and static so the assignment can be reused without an injector instance; it writes the
   * field directly, so the field must stay non-private.
   */
  public static void injectFolderRepository(WidgetConfigurationActivity instance,
      FolderRepository folderRepository) {
    instance.folderRepository = folderRepository;
  }
}
