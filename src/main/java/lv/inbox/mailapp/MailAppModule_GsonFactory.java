/*
 * Gives the graph the Gson from MailAppModule.gson, requesting it again on each get().
 */
package lv.inbox.mailapp;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_GsonFactory implements Factory<Gson> {
  private final MailAppModule module;

  public MailAppModule_GsonFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return gson(module);
  }

  public static MailAppModule_GsonFactory create(MailAppModule module) {
    return new MailAppModule_GsonFactory(module);
  }

  public static Gson gson(MailAppModule instance) {
    // Null fails with NullPointerException, and whether all callers share one Gson depends on the
    // module.
    return Preconditions.checkNotNull(instance.gson(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
