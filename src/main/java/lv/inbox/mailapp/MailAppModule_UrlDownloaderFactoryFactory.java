/*
 * Provides UriDownloader.Factory by calling MailAppModule.urlDownloaderFactory(); the class and
 * method names use Url while the supplied type is UriDownloader, so searches need both spellings.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.mailapp.rest.retrofit.UriDownloader;

public final class MailAppModule_UrlDownloaderFactoryFactory implements Factory<UriDownloader.Factory> {
  private final MailAppModule module;

  public MailAppModule_UrlDownloaderFactoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public UriDownloader.Factory get() {
    return urlDownloaderFactory(module);
  }

  public static MailAppModule_UrlDownloaderFactoryFactory create(MailAppModule module) {
    return new MailAppModule_UrlDownloaderFactoryFactory(module);
  }

  /**
   * Rejects a null return with NullPointerException.
   */
  public static UriDownloader.Factory urlDownloaderFactory(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.urlDownloaderFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
