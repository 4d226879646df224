/*
 * Supplies the Application field of a FolderSettingsListFragment for Dagger: injectMembers asks
 * the provider for the instance and passes it to the static injectApplication, which assigns the
 * field with no null check.
 */
package lv.inbox.v2.folders.settings;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FolderSettingsListFragment_MembersInjector implements MembersInjector<FolderSettingsListFragment> {
  public final Provider<Application> applicationProvider;

  public FolderSettingsListFragment_MembersInjector(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static MembersInjector<FolderSettingsListFragment> create(
      Provider<Application> applicationProvider) {
    return new FolderSettingsListFragment_MembersInjector(applicationProvider);
  }

  @Override
  public void injectMembers(FolderSettingsListFragment instance) {
    // The field stays unset until this runs, so any fragment code that reads application must run
    // after injection.
    injectApplication(instance, applicationProvider.get());
  }

  public static void injectApplication(FolderSettingsListFragment instance, Application application) {
    instance.application = application;
  }
}
