/*
 * Dagger Factory for MailSyncRequester. The component calls create once with the module, and each
 * get then asks MailAppModule.mailSyncRequester anew. The static method lets callers skip the
 * factory object.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.sync.MailSyncRequester;

public final class MailAppModule_MailSyncRequesterFactory implements Factory<MailSyncRequester> {
  private final MailAppModule module;

  public MailAppModule_MailSyncRequesterFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public MailSyncRequester get() {
    return mailSyncRequester(module);
  }

  public static MailAppModule_MailSyncRequesterFactory create(MailAppModule module) {
    return new MailAppModule_MailSyncRequesterFactory(module);
  }

  public static MailSyncRequester mailSyncRequester(MailAppModule instance) {
    // The module must not return null; if it does, this throws before any consumer sees the value.
    return Preconditions.checkNotNull(instance.mailSyncRequester(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
