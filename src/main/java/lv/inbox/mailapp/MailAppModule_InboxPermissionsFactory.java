/*
 * Supplies SyncPermissions from MailAppModule.inboxPermissions, calling the module each time get()
 * runs.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.auth.SyncPermissions;

public final class MailAppModule_InboxPermissionsFactory implements Factory<SyncPermissions> {
  private final MailAppModule module;

  public MailAppModule_InboxPermissionsFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public SyncPermissions get() {
    return inboxPermissions(module);
  }

  public static MailAppModule_InboxPermissionsFactory create(MailAppModule module) {
    return new MailAppModule_InboxPermissionsFactory(module);
  }

  public static SyncPermissions inboxPermissions(MailAppModule instance) {
    // A null result throws NullPointerException with this message.
    return Preconditions.checkNotNull(instance.inboxPermissions(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
