/*
 * Gives Dagger the RXOutboxDataSource from MailAppModule; this class yields the data source
 * itself, while MailAppModule_RxoutboxDataSourceFactoryFactory yields its Factory.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;

public final class MailAppModule_RxOutboxDataSourceFactory implements Factory<RXOutboxDataSource> {
  private final MailAppModule module;

  public MailAppModule_RxOutboxDataSourceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXOutboxDataSource get() {
    return rxOutboxDataSource(module);
  }

  public static MailAppModule_RxOutboxDataSourceFactory create(MailAppModule module) {
    return new MailAppModule_RxOutboxDataSourceFactory(module);
  }

  /**
   * A null from rxOutboxDataSource() stops here with a NullPointerException carrying the message
   * below.
   */
  public static RXOutboxDataSource rxOutboxDataSource(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxOutboxDataSource(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
