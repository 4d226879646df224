/*
 * Fills a MessageFragment's injected members from nine providers. injectMembers sets prefs, app
 * config and the authentication helper through InboxFragment's injector. It then assigns six
 * fragment fields directly: the downloader, service builder and cached message API factories, the
 * reactive envelope data source factory, the folder action dispatch factory, and an OkHttpClient
 * stored in okHttpClientBuilder. Every provider is queried on each injectMembers call, so whether
 * instances are shared depends on the providers. The static inject methods each set one field.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;

import okhttp3.OkHttpClient;

/**
 * Keeps only providers and no fragment reference, so one injector can fill any number of
 * fragments.
 */
public final class MessageFragment_MembersInjector implements MembersInjector<MessageFragment> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<UriDownloader.Factory> urlDownloaderFactoryProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  private final Provider<FolderActionDispatch.Factory> folderActionsProvider;

  /**
   * Supplies an OkHttpClient instance, which is stored in the fragment field named
   * okHttpClientBuilder.
   */
  private final Provider<OkHttpClient> okHttpClientBuilderProvider;

  /**
   * Stores the nine providers in parameter order; none of them is called here.
   */
  public MessageFragment_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<UriDownloader.Factory> urlDownloaderFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider,
      Provider<OkHttpClient> okHttpClientBuilderProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.urlDownloaderFactoryProvider = urlDownloaderFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.cachedMessageApiServiceFactoryProvider = cachedMessageApiServiceFactoryProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
    this.folderActionsProvider = folderActionsProvider;
    this.okHttpClientBuilderProvider = okHttpClientBuilderProvider;
  }

  /**
   * Passes the arguments straight to the constructor in the same order and returns the result
   * typed as MembersInjector.
   */
  public static MembersInjector<MessageFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<UriDownloader.Factory> urlDownloaderFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider,
      Provider<OkHttpClient> okHttpClientBuilderProvider) {
    return new MessageFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, urlDownloaderFactoryProvider, serviceBuilderFactoryProvider, cachedMessageApiServiceFactoryProvider, rxenvelopeDatasourceProvider, folderActionsProvider, okHttpClientBuilderProvider);
  }

  @Override
  public void injectMembers(MessageFragment instance) {
    // The three members handled by InboxFragment's injector are set first; the fragment's own
    // fields follow.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    // Direct assignments; each get() may return a new or a shared instance, depending on the
    // provider.
    instance.urlDownloaderFactory = urlDownloaderFactoryProvider.get();
    instance.serviceBuilderFactory = serviceBuilderFactoryProvider.get();
    instance.cachedMessageApiServiceFactory = cachedMessageApiServiceFactoryProvider.get();
    instance.rxenvelopeDatasource = rxenvelopeDatasourceProvider.get();
    instance.folderActions = folderActionsProvider.get();
    // The client is assigned as a finished OkHttpClient object, ready for use.
    instance.okHttpClientBuilder = okHttpClientBuilderProvider.get();
  }

  /**
   * Sets only the downloader factory and leaves the other fields untouched.
   */
  public static void injectUrlDownloaderFactory(MessageFragment instance,
      UriDownloader.Factory urlDownloaderFactory) {
    instance.urlDownloaderFactory = urlDownloaderFactory;
  }

  /**
   * Sets only the service builder factory.
   */
  public static void injectServiceBuilderFactory(MessageFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  /**
   * Sets only the cached message API service factory.
   */
  public static void injectCachedMessageApiServiceFactory(MessageFragment instance,
      CachedMessageApiService.Factory cachedMessageApiServiceFactory) {
    instance.cachedMessageApiServiceFactory = cachedMessageApiServiceFactory;
  }

  /**
   * Sets only the reactive envelope data source factory.
   */
  public static void injectRxenvelopeDatasource(MessageFragment instance,
      RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }

  /**
   * Sets only the folder action dispatch factory.
   */
  public static void injectFolderActions(MessageFragment instance,
      FolderActionDispatch.Factory folderActions) {
    instance.folderActions = folderActions;
  }

  /**
   * Sets only the client field, storing the given instance as is.
   */
  public static void injectOkHttpClientBuilder(MessageFragment instance,
      OkHttpClient okHttpClientBuilder) {
    instance.okHttpClientBuilder = okHttpClientBuilder;
  }
}
