/*
 * Lets Dagger request the Application: get() delegates to the static application(module). That
 * method returns the module's stored application and fails through Preconditions.checkNotNull if
 * the value is null.
 */
package lv.inbox.mailapp;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_ApplicationFactory implements Factory<Application> {
  private final MailAppModule module;

  public MailAppModule_ApplicationFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return application(module);
  }

  public static MailAppModule_ApplicationFactory create(MailAppModule module) {
    return new MailAppModule_ApplicationFactory(module);
  }

  public static Application application(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.application(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
