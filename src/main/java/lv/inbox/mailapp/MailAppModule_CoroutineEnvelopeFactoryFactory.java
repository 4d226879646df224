/*
 * Supplies CoroutineEnvelopeDataSource.Factory from MailAppModule.coroutineEnvelopeFactory. Every
 * get() delegates to the static method, which asks the module and checks the result.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.compat.CoroutineEnvelopeDataSource;

public final class MailAppModule_CoroutineEnvelopeFactoryFactory implements Factory<CoroutineEnvelopeDataSource.Factory> {
  private final MailAppModule module;

  public MailAppModule_CoroutineEnvelopeFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public CoroutineEnvelopeDataSource.Factory get() {
    return coroutineEnvelopeFactory(module);
  }

  public static MailAppModule_CoroutineEnvelopeFactoryFactory create(MailAppModule module) {
    return new MailAppModule_CoroutineEnvelopeFactoryFactory(module);
  }

  public static CoroutineEnvelopeDataSource.Factory coroutineEnvelopeFactory(MailAppModule instance) {
    // A null from the module raises NullPointerException here rather than reaching the injected
    // class; whether repeated calls share one object depends on the module.
    return Preconditions.checkNotNull(instance.coroutineEnvelopeFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
