/*
 * Supplies RXOutboxDataSource.Factory, the factory type rather than the data source that
 * MailAppModule_RxOutboxDataSourceFactory yields; get() forwards to rxoutboxDataSourceFactory,
 * which calls the module once per call and rejects null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;

public final class MailAppModule_RxoutboxDataSourceFactoryFactory implements Factory<RXOutboxDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_RxoutboxDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXOutboxDataSource.Factory get() {
    return rxoutboxDataSourceFactory(module);
  }

  public static MailAppModule_RxoutboxDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_RxoutboxDataSourceFactoryFactory(module);
  }

  /**
   * A null from the module throws NullPointerException with the message below.
   */
  public static RXOutboxDataSource.Factory rxoutboxDataSourceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxoutboxDataSourceFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
