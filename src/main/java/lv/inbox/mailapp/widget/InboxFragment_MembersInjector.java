/*
 * Fills the prefs, appConf and authenticationHelper fields of an InboxFragment from three
 * providers. injectMembers takes one value from each provider per call and passes it to a static
 * setter that assigns the field directly. Those fields must therefore be visible to this package
 * and cannot be final. The static setters can also be called on their own with values already in
 * hand.
 */
package lv.inbox.mailapp.widget;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * Sets the three fields every InboxFragment subclass reads. The fragment injectors call these
 * setters first, then their own.
 */
public final class InboxFragment_MembersInjector implements MembersInjector<InboxFragment> {
  /**
   * Providers are kept rather than values, so every injectMembers call does its own get() on each.
   */
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  public InboxFragment_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
  }

  public static MembersInjector<InboxFragment> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    return new InboxFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider);
  }

  @Override
  public void injectMembers(InboxFragment instance) {
    // Fields are set in the order prefs, appConf, authenticationHelper, and each get() runs just
    // before its own assignment, so a provider that throws leaves the later fields unset.
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
  }

  public static void injectPrefs(InboxFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(InboxFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectAuthenticationHelper(InboxFragment instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }
}
