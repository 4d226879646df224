/*
 * Exposes CoroutineOpLogDataSource.Factory from MailAppModule.coroutineOplogFactory. create stores
 * the module, and get() asks it again on every request.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.compat.CoroutineOpLogDataSource;

public final class MailAppModule_CoroutineOplogFactoryFactory implements Factory<CoroutineOpLogDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_CoroutineOplogFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public CoroutineOpLogDataSource.Factory get() {
    return coroutineOplogFactory(module);
  }

  public static MailAppModule_CoroutineOplogFactoryFactory create(MailAppModule module) {
    return new MailAppModule_CoroutineOplogFactoryFactory(module);
  }

  public static CoroutineOpLogDataSource.Factory coroutineOplogFactory(MailAppModule instance) {
    // The non-null check turns a null provider result into a NullPointerException with the quoted
    // text.
    return Preconditions.checkNotNull(instance.coroutineOplogFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
