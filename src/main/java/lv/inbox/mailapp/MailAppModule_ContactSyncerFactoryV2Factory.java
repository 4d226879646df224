/*
 * Supplies ContactSyncer.Factory through MailAppModule.contactSyncerFactoryV2. get() and the
 * static method share one path, so code holding only a module can call the static method without
 * creating this class.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.sync.contacts.ContactSyncer;

public final class MailAppModule_ContactSyncerFactoryV2Factory implements Factory<ContactSyncer.Factory> {
  private final MailAppModule module;

  public MailAppModule_ContactSyncerFactoryV2Factory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ContactSyncer.Factory get() {
    return contactSyncerFactoryV2(module);
  }

  public static MailAppModule_ContactSyncerFactoryV2Factory create(MailAppModule module) {
    return new MailAppModule_ContactSyncerFactoryV2Factory(module);
  }

  public static ContactSyncer.Factory contactSyncerFactoryV2(MailAppModule instance) {
    // A null from the module throws NullPointerException, and there is no fallback.
    return Preconditions.checkNotNull(instance.contactSyncerFactoryV2(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
