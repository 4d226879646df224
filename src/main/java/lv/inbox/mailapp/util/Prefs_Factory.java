/*
 * Dagger factory for Prefs that holds providers for the Context and AppConf. The static create and
 * newInstance methods build the factory or a Prefs directly from the same two inputs.
 */
package lv.inbox.mailapp.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Prefs_Factory implements Factory<Prefs> {
  private final Provider<Context> contextProvider;
  private final Provider<AppConf> appConfProvider;

  public Prefs_Factory(
      Provider<Context> contextProvider, Provider<AppConf> appConfProvider) {

    this.contextProvider = contextProvider;
    this.appConfProvider = appConfProvider;
  }

  /**
   * Queries both providers on every call and returns a fresh Prefs; the factory keeps no instance
   * between calls.
   */
  @Override
  public Prefs get() {
    return new Prefs(
        contextProvider.get(), appConfProvider.get());
  }

  public static Prefs_Factory create(
      Provider<Context> contextProvider, Provider<AppConf> appConfProvider) {
    return new Prefs_Factory(contextProvider, appConfProvider);
  }

  public static Prefs newInstance(Context context, AppConf appConf) {
    return new Prefs(context, appConf);
  }
}
