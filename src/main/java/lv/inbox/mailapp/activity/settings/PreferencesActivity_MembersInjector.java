/*
 * Dagger MembersInjector that sets the prefs and appConf fields of PreferencesActivity. It gets
 * fresh values from the two stored providers on each injectMembers call, then assigns them through
 * static helpers that write the fields directly.
 */
package lv.inbox.mailapp.activity.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class PreferencesActivity_MembersInjector implements MembersInjector<PreferencesActivity> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  public PreferencesActivity_MembersInjector(
      Provider<Prefs> prefsProvider, Provider<AppConf> appConfProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
  }

  public static MembersInjector<PreferencesActivity> create(
      Provider<Prefs> prefsProvider, Provider<AppConf> appConfProvider) {
    return new PreferencesActivity_MembersInjector(prefsProvider, appConfProvider);
  }

  @Override
  public void injectMembers(PreferencesActivity instance) {
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
  }

  /**
   * The activity's prefs field must stay non-private for this assignment.
   */
  public static void injectPrefs(PreferencesActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(
      PreferencesActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }
}
