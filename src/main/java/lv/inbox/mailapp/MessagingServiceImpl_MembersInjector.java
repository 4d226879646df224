/*
 * Fills the five public @Inject fields of MessagingServiceImpl from Dagger Providers.
 * injectMembers asks each Provider for a value and hands it to a static setter, in the order
 * prefs, appConf, pushServiceFactory, am, syncRequester. The static setters can also be called on
 * their own with a value already obtained.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * Holds one Provider per field; a Provider is asked for its value only when injectMembers runs,
 * not at construction.
 */
public final class MessagingServiceImpl_MembersInjector implements MembersInjector<MessagingServiceImpl> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<PushApiService.Factory> pushServiceFactoryProvider;

  private final Provider<AccountManager> amProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  public MessagingServiceImpl_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<PushApiService.Factory> pushServiceFactoryProvider,
      Provider<AccountManager> amProvider,
      Provider<MailSyncRequester> syncRequesterProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.pushServiceFactoryProvider = pushServiceFactoryProvider;
    this.amProvider = amProvider;
    this.syncRequesterProvider = syncRequesterProvider;
  }

  /**
   * Returns the same injector as the constructor; the Provider bindings passed in decide whether
   * injected objects are shared across instances.
   */
  public static MembersInjector<MessagingServiceImpl> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<PushApiService.Factory> pushServiceFactoryProvider,
      Provider<AccountManager> amProvider,
      Provider<MailSyncRequester> syncRequesterProvider) {
    return new MessagingServiceImpl_MembersInjector(
        prefsProvider,
        appConfProvider,
        pushServiceFactoryProvider,
        amProvider,
        syncRequesterProvider);
  }

  /**
   * Each call asks every Provider again, so injecting the same instance twice replaces all five
   * fields with whatever the Providers return then.
   */
  @Override
  public void injectMembers(MessagingServiceImpl instance) {
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectPushServiceFactory(instance, pushServiceFactoryProvider.get());
    injectAm(instance, amProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
  }

  /**
   * This is a plain field assignment with no null check, so a null value leaves the field null.
   */
  public static void injectPrefs(MessagingServiceImpl instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(MessagingServiceImpl instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPushServiceFactory(MessagingServiceImpl instance,
      PushApiService.Factory pushServiceFactory) {
    instance.pushServiceFactory = pushServiceFactory;
  }

  public static void injectAm(MessagingServiceImpl instance, AccountManager am) {
    instance.am = am;
  }

  public static void injectSyncRequester(MessagingServiceImpl instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }
}
