/*
 * Provides the graph's Context from MailAppModule.context, fetched again on each get().
 */
package lv.inbox.mailapp;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_ContextFactory implements Factory<Context> {
  private final MailAppModule module;

  public MailAppModule_ContextFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return context(module);
  }

  public static MailAppModule_ContextFactory create(MailAppModule module) {
    return new MailAppModule_ContextFactory(module);
  }

  /**
   * The static form lets callers skip the factory object, and a null context throws
   * NullPointerException with this message.
   */
  public static Context context(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.context(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
