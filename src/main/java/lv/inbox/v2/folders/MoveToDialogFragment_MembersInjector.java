/*
 * Gives a MoveToDialogFragment its Application: the single provider is stored at construction and
 * resolved with get each time injectMembers runs.
 */
package lv.inbox.v2.folders;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MoveToDialogFragment_MembersInjector implements MembersInjector<MoveToDialogFragment> {
  public final Provider<Application> applicationProvider;

  public MoveToDialogFragment_MembersInjector(Provider<Application> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static MembersInjector<MoveToDialogFragment> create(
      Provider<Application> applicationProvider) {
    return new MoveToDialogFragment_MembersInjector(applicationProvider);
  }

  @Override
  public void injectMembers(MoveToDialogFragment instance) {
    injectApplication(instance, applicationProvider.get());
  }

  public static void injectApplication(MoveToDialogFragment instance, Application application) {
    instance.application = application;
  }
}
