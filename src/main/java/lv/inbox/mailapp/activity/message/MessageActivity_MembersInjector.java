/*
 * Fills a MessageActivity's injected members from seven providers. injectMembers first sets the
 * four members handled by AppStateFragmentActivity's injector (app config, prefs, authentication
 * helper, account manager). It then assigns the two envelope data source factories and the avatar
 * provider directly to the activity's public fields. Each provider is asked for a value on every
 * injectMembers call, so the provider decides whether instances are shared. The static inject
 * methods each set a single field.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * Holds only providers and no activity reference, so one injector can fill any number of
 * activities.
 */
public final class MessageActivity_MembersInjector implements MembersInjector<MessageActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeDatasourceProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  private final Provider<AvatarProvider> avatarProvider;

  /**
   * Stores the providers without calling them; nothing is resolved until injectMembers runs.
   */
  public MessageActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<EnvelopeDataSource.Factory> envelopeDatasourceProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<AvatarProvider> avatarProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.envelopeDatasourceProvider = envelopeDatasourceProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
    this.avatarProvider = avatarProvider;
  }

  /**
   * Passes the arguments straight to the constructor in the same order and returns the result
   * typed as the MembersInjector interface.
   */
  public static MembersInjector<MessageActivity> create(Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<EnvelopeDataSource.Factory> envelopeDatasourceProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<AvatarProvider> avatarProvider) {
    return new MessageActivity_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, accountManagerProvider, envelopeDatasourceProvider, rxenvelopeDatasourceProvider, avatarProvider);
  }

  @Override
  public void injectMembers(MessageActivity instance) {
    // Members declared for AppStateFragmentActivity go through that class's injector first; the
    // activity's own fields follow.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAccountManager(instance, accountManagerProvider.get());
    // These three fields are assigned directly, each from a fresh get() call on its provider.
    instance.envelopeDatasource = envelopeDatasourceProvider.get();
    instance.rxenvelopeDatasource = rxenvelopeDatasourceProvider.get();
    instance.avatarProvider = avatarProvider.get();
  }

  /**
   * Sets only the envelope data source factory and leaves every other field as it is.
   */
  public static void injectEnvelopeDatasource(MessageActivity instance,
      EnvelopeDataSource.Factory envelopeDatasource) {
    instance.envelopeDatasource = envelopeDatasource;
  }

  /**
   * Sets only the reactive data source factory that loaderLoad uses to open per-user cursors.
   */
  public static void injectRxenvelopeDatasource(MessageActivity instance,
      RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }

  /**
   * Sets only the avatar provider, which the activity passes to its envelope list adapter.
   */
  public static void injectAvatarProvider(MessageActivity instance,
      AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }
}
