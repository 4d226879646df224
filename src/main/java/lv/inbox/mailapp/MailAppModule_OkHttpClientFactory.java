/*
 * Dagger Factory that exposes the module's OkHttpClient. get and the static okHttpClient both call
 * MailAppModule.okHttpClient, and this class keeps no client of its own between calls.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

public final class MailAppModule_OkHttpClientFactory implements Factory<OkHttpClient> {
  private final MailAppModule module;

  public MailAppModule_OkHttpClientFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public OkHttpClient get() {
    return okHttpClient(module);
  }

  public static MailAppModule_OkHttpClientFactory create(MailAppModule module) {
    return new MailAppModule_OkHttpClientFactory(module);
  }

  public static OkHttpClient okHttpClient(MailAppModule instance) {
    // The client must be non-null; a null throws NullPointerException here.
    return Preconditions.checkNotNull(instance.okHttpClient(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
