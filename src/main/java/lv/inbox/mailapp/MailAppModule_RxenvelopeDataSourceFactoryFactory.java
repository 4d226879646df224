/*
 * Supplies RXEnvelopeDataSource.Factory from MailAppModule to Dagger. The factory keeps only the
 * module reference, so every get() calls the module method again; whether that returns a shared
 * object is up to the module.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;

public final class MailAppModule_RxenvelopeDataSourceFactoryFactory implements Factory<RXEnvelopeDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_RxenvelopeDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public RXEnvelopeDataSource.Factory get() {
    return rxenvelopeDataSourceFactory(module);
  }

  public static MailAppModule_RxenvelopeDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_RxenvelopeDataSourceFactoryFactory(module);
  }

  /**
   * Null results are rejected here with a NullPointerException.
   */
  public static RXEnvelopeDataSource.Factory rxenvelopeDataSourceFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.rxenvelopeDataSourceFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
