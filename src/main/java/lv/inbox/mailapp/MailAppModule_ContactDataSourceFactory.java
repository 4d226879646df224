/*
 * Dagger Factory for contactDataSource(). Each get() rechecks the contacts-read permission and
 * returns either the provider-backed or the no-op factory. A null provider result fails
 * Preconditions.checkNotNull with the shown message.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.contact.ContactDataSource;

public final class MailAppModule_ContactDataSourceFactory implements Factory<ContactDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_ContactDataSourceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ContactDataSource.Factory get() {
    return contactDataSource(module);
  }

  public static MailAppModule_ContactDataSourceFactory create(MailAppModule module) {
    return new MailAppModule_ContactDataSourceFactory(module);
  }

  public static ContactDataSource.Factory contactDataSource(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.contactDataSource(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
