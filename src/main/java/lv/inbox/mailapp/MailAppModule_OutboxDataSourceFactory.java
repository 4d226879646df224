/*
 * Dagger Factory for OutboxDataSource. create stores the module, and every get goes through the
 * static outboxDataSource into MailAppModule.outboxDataSource, holding no instance itself.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.outbox.OutboxDataSource;

public final class MailAppModule_OutboxDataSourceFactory implements Factory<OutboxDataSource> {
  private final MailAppModule module;

  public MailAppModule_OutboxDataSourceFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public OutboxDataSource get() {
    return outboxDataSource(module);
  }

  public static MailAppModule_OutboxDataSourceFactory create(MailAppModule module) {
    return new MailAppModule_OutboxDataSourceFactory(module);
  }

  public static OutboxDataSource outboxDataSource(MailAppModule instance) {
    // A null from the module fails fast with NullPointerException, so a value that comes through
    // this path is never null.
    return Preconditions.checkNotNull(instance.outboxDataSource(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
