/*
 * Provides RXOpLogDataSource.Factory through MailAppModule.rxopLogDataSourceFactory(); get() is
 * the Dagger entry point, and the static method of the same name is the shared path that performs
 * the null check.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;

public final class MailAppModule_RxopLogDataSourceFactoryFactory implements Factory<RXOpLogDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_RxopLogDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXOpLogDataSource.Factory get() {
    return rxopLogDataSourceFactory(module);
  }

  /**
   * Builds a new wrapper on each call; a null module is not caught here and only fails when get()
   * calls into it.
   */
  public static MailAppModule_RxopLogDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_RxopLogDataSourceFactoryFactory(module);
  }

  public static RXOpLogDataSource.Factory rxopLogDataSourceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxopLogDataSourceFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
