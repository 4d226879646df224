/*
 * Fills the four injectable fields of a MyFirebaseMessagingService from providers, implementing
 * Dagger's MembersInjector. The providers are fixed at construction. injectMembers asks each
 * provider for a value at the moment of injection and passes it to a static setter that assigns
 * one field. The static setters can also be called on their own to set a single field without any
 * provider.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class MyFirebaseMessagingService_MembersInjector implements MembersInjector<MyFirebaseMessagingService> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<PushApiService.Factory> pushServiceFactoryProvider;

  private final Provider<AccountManager> amProvider;

  public MyFirebaseMessagingService_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<PushApiService.Factory> pushServiceFactoryProvider,
      Provider<AccountManager> amProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.pushServiceFactoryProvider = pushServiceFactoryProvider;
    this.amProvider = amProvider;
  }

  /**
   * Does the same as the constructor but returns the injector as its MembersInjector interface
   * type.
   */
  public static MembersInjector<MyFirebaseMessagingService> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<PushApiService.Factory> pushServiceFactoryProvider,
      Provider<AccountManager> amProvider) {
    return new MyFirebaseMessagingService_MembersInjector(prefsProvider, appConfProvider, pushServiceFactoryProvider, amProvider);
  }

  @Override
  public void injectMembers(MyFirebaseMessagingService instance) {
    // get() runs on every injection, so whether services share an instance depends on each
    // provider's scope, not on this class. The fields are set in this fixed order, so a provider
    // that throws leaves the later fields unset.
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectPushServiceFactory(instance, pushServiceFactoryProvider.get());
    injectAm(instance, amProvider.get());
  }

  /**
   * Assigns the field directly, so the field must stay non-private and visible from this package.
   */
  public static void injectPrefs(MyFirebaseMessagingService instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(MyFirebaseMessagingService instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPushServiceFactory(MyFirebaseMessagingService instance,
      PushApiService.Factory pushServiceFactory) {
    instance.pushServiceFactory = pushServiceFactory;
  }

  public static void injectAm(MyFirebaseMessagingService instance, AccountManager am) {
    instance.am = am;
  }
}
