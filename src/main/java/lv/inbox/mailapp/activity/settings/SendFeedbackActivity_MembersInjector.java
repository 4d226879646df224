/*
 * A Dagger members injector that fills the injectable fields of SendFeedbackActivity from five
 * providers. injectMembers first sets the four fields inherited from AppStateFragmentActivity
 * through that class's static injectors, then sets the two fields declared in
 * SendFeedbackActivity. authenticationHelperProvider.get() is called twice, once for the inherited
 * field and once for the subclass field, so whether both hold the same instance depends on the
 * provider.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class SendFeedbackActivity_MembersInjector implements MembersInjector<SendFeedbackActivity> {
  private final Provider<AppConf> appConfProvider;
  private final Provider<Prefs> prefsProvider;
  private final Provider<AuthenticationHelper> authenticationHelperProvider;
  private final Provider<AccountManager> accountManagerProvider;
  private final Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider;

  public SendFeedbackActivity_MembersInjector(Provider<AppConf> appConfProvider, Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider, Provider<AccountManager> accountManagerProvider, Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.mailerApiServiceFactoryProvider = mailerApiServiceFactoryProvider;
  }

  /**
   * A static factory that does the same as the constructor.
   */
  public static MembersInjector<SendFeedbackActivity> create(Provider<AppConf> appConfProvider, Provider<Prefs> prefsProvider, Provider<AuthenticationHelper> authenticationHelperProvider, Provider<AccountManager> accountManagerProvider, Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider) {  
      return new SendFeedbackActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider, mailerApiServiceFactoryProvider);
  }

  /**
   * Inherited fields are set before the subclass's own, so both authenticationHelper assignments
   * run.
   */
  @Override
  public void injectMembers(SendFeedbackActivity instance) {  
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, accountManagerProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectMailerApiServiceFactory(instance, mailerApiServiceFactoryProvider.get());
  }

  /**
   * These static setters write the public fields directly, so those fields must not be made
   * private.
   */
  public static void injectAuthenticationHelper(SendFeedbackActivity instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectMailerApiServiceFactory(SendFeedbackActivity instance, MailerApiService.Factory mailerApiServiceFactory) {
    instance.mailerApiServiceFactory = mailerApiServiceFactory;
  }
}
