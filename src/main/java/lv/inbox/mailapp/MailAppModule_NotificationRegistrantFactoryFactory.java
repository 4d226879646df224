/*
 * Dagger Factory for NotificationRegistrant.Factory. create wraps the module, get forwards to the
 * static notificationRegistrantFactory, and that method calls the module on each request, so this
 * class keeps no instance between calls.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.notification.NotificationRegistrant;

public final class MailAppModule_NotificationRegistrantFactoryFactory implements Factory<NotificationRegistrant.Factory> {
  private final MailAppModule module;

  public MailAppModule_NotificationRegistrantFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public NotificationRegistrant.Factory get() {
    return notificationRegistrantFactory(module);
  }

  public static MailAppModule_NotificationRegistrantFactoryFactory create(MailAppModule module) {
    return new MailAppModule_NotificationRegistrantFactoryFactory(module);
  }

  public static NotificationRegistrant.Factory notificationRegistrantFactory(MailAppModule instance) {
    // Turns a null from the module into an immediate NullPointerException that names the @Provides
    // contract.
    return Preconditions.checkNotNull(instance.notificationRegistrantFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
