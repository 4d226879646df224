/*
 * Sets the Prefs field of a FolderSettingsActivity for Dagger: injectMembers takes one Prefs from
 * the provider and passes it to the static injectPrefs, which assigns the field directly.
 */
package lv.inbox.v2.folders.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.util.Prefs;

public final class FolderSettingsActivity_MembersInjector implements MembersInjector<FolderSettingsActivity> {
  public final Provider<Prefs> prefsProvider;

  public FolderSettingsActivity_MembersInjector(Provider<Prefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<FolderSettingsActivity> create(
      Provider<Prefs> prefsProvider) {
    return new FolderSettingsActivity_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(FolderSettingsActivity instance) {
    // A new get() call is made on every injection, so whether activities share one Prefs depends
    // on how the provider is scoped.
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectPrefs(FolderSettingsActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }
}
