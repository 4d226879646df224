/*
 * Fills the injectable fields of a FolderListFragment from six Providers captured when the
 * injector is built. The constructor or create stores the providers without calling them; each
 * injectMembers call then asks every provider for a value with get and writes it into the
 * fragment. Prefs, AppConf and AuthenticationHelper go through InboxFragment_MembersInjector's
 * static setters, while the sync requester, account manager and application go through this
 * class's own static setters.
 */
package lv.inbox.v2.folders;

import android.accounts.AccountManager;
import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;

public final class FolderListFragment_MembersInjector implements MembersInjector<FolderListFragment> {
  /**
   * Providers are held unresolved, so a fresh get happens on every injectMembers call rather than
   * once here.
   */
  public final Provider<Prefs> prefsProvider;

  public final Provider<AppConf> appConfProvider;

  public final Provider<AuthenticationHelper> authenticationHelperProvider;

  public final Provider<MailSyncRequester> syncRequesterProvider;

  public final Provider<AccountManager> amProvider;

  public final Provider<Application> applicationProvider;

  public FolderListFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<MailSyncRequester> syncRequesterProvider, Provider<AccountManager> amProvider,
      Provider<Application> applicationProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.amProvider = amProvider;
    this.applicationProvider = applicationProvider;
  }

  /**
   * Static factory that builds the same injector as the constructor; no provider is called at this
   * point.
   */
  public static MembersInjector<FolderListFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<MailSyncRequester> syncRequesterProvider, Provider<AccountManager> amProvider,
      Provider<Application> applicationProvider) {
    return new FolderListFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, syncRequesterProvider, amProvider, applicationProvider);
  }

  @Override
  public void injectMembers(FolderListFragment instance) {
    // These three setters live in InboxFragment_MembersInjector, so this class defines setters
    // only for the remaining three fields.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectAm(instance, amProvider.get());
    injectApplication(instance, applicationProvider.get());
  }

  /**
   * The static setters assign one field each with no check, so a null argument leaves that field
   * null.
   */
  public static void injectSyncRequester(FolderListFragment instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectAm(FolderListFragment instance, AccountManager am) {
    instance.am = am;
  }

  public static void injectApplication(FolderListFragment instance, Application application) {
    instance.application = application;
  }
}
