/*
 * Gives the graph a ContentResolver by calling MailAppModule.contentResolver each time get() runs.
 * create wraps a single module, and nothing else is kept.
 */
package lv.inbox.mailapp;

import android.content.ContentResolver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_ContentResolverFactory implements Factory<ContentResolver> {
  private final MailAppModule module;

  public MailAppModule_ContentResolverFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public ContentResolver get() {
    return contentResolver(module);
  }

  public static MailAppModule_ContentResolverFactory create(MailAppModule module) {
    return new MailAppModule_ContentResolverFactory(module);
  }

  public static ContentResolver contentResolver(MailAppModule instance) {
    // The result is checked, so a null resolver stops injection with NullPointerException.
    return Preconditions.checkNotNull(instance.contentResolver(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
