/*
 * Dagger Factory for LocalAddressBook.Factory. Both get and the static localAddressBookFactory
 * call the module's method of that name, once per call. create builds the factory around the
 * module instance.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.sync.contacts.LocalAddressBook;

public final class MailAppModule_LocalAddressBookFactoryFactory implements Factory<LocalAddressBook.Factory> {
  private final MailAppModule module;

  public MailAppModule_LocalAddressBookFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public LocalAddressBook.Factory get() {
    return localAddressBookFactory(module);
  }

  public static MailAppModule_LocalAddressBookFactoryFactory create(MailAppModule module) {
    return new MailAppModule_LocalAddressBookFactoryFactory(module);
  }

  public static LocalAddressBook.Factory localAddressBookFactory(MailAppModule instance) {
    // If the module returns null, this throws NullPointerException with the message, so the null
    // never reaches an injection site.
    return Preconditions.checkNotNull(instance.localAddressBookFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
