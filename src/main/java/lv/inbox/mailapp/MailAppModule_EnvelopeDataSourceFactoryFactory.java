/*
 * Feeds EnvelopeDataSource.Factory into the graph through MailAppModule.envelopeDataSourceFactory.
 * get() calls the module afresh each time, and this class caches nothing.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;

public final class MailAppModule_EnvelopeDataSourceFactoryFactory implements Factory<EnvelopeDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_EnvelopeDataSourceFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public EnvelopeDataSource.Factory get() {
    return envelopeDataSourceFactory(module);
  }

  public static MailAppModule_EnvelopeDataSourceFactoryFactory create(MailAppModule module) {
    return new MailAppModule_EnvelopeDataSourceFactoryFactory(module);
  }

  public static EnvelopeDataSource.Factory envelopeDataSourceFactory(MailAppModule instance) {
    // Null is rejected with NullPointerException, because the provider method is not marked
    // nullable.
    return Preconditions.checkNotNull(instance.envelopeDataSourceFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
