/*
 * Dagger Factory for the module's contactObservingImporter(). Each get() calls the provider, which
 * builds a new importer over the application context. Preconditions.checkNotNull rejects a null
 * result with the non-@Nullable @Provides message.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.sync.ContactObservingImporter;

public final class MailAppModule_ContactObservingImporterFactory implements Factory<ContactObservingImporter> {
  private final MailAppModule module;

  public MailAppModule_ContactObservingImporterFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ContactObservingImporter get() {
    return contactObservingImporter(module);
  }

  public static MailAppModule_ContactObservingImporterFactory create(MailAppModule module) {
    return new MailAppModule_ContactObservingImporterFactory(module);
  }

  public static ContactObservingImporter contactObservingImporter(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.contactObservingImporter(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
