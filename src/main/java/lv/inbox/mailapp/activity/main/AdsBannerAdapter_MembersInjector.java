/*
 * Fills the two injectable fields of an AdsBannerAdapter from Dagger providers. create wraps the
 * providers in an injector; injectMembers asks each provider for a value and passes it to a static
 * setter that writes the field directly. The setters can also be called on their own to assign a
 * single field.
 */
package lv.inbox.mailapp.activity.main;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.v2.promotion.PromotionListRepository;
import lv.inbox.v2.rest.AdsBannerService;

public final class AdsBannerAdapter_MembersInjector implements MembersInjector<AdsBannerAdapter> {
  private final Provider<AdsBannerService> adsBannerServiceProvider;

  private final Provider<PromotionListRepository> promotionListRepositoryProvider;

  public AdsBannerAdapter_MembersInjector(
      Provider<AdsBannerService> adsBannerServiceProvider,
      Provider<PromotionListRepository> promotionListRepositoryProvider) {
    this.adsBannerServiceProvider = adsBannerServiceProvider;
    this.promotionListRepositoryProvider = promotionListRepositoryProvider;
  }

  public static MembersInjector<AdsBannerAdapter> create(
      Provider<AdsBannerService> adsBannerServiceProvider,
      Provider<PromotionListRepository> promotionListRepositoryProvider) {
    return new AdsBannerAdapter_MembersInjector(adsBannerServiceProvider, promotionListRepositoryProvider);
  }

  @Override
  public void injectMembers(AdsBannerAdapter instance) {
    // Each get() runs on every injection, so the adapter receives whatever instances the providers
    // hand out at that moment; the service is set before the repository.
    injectAdsBannerServiceProvider(instance, adsBannerServiceProvider.get());
    injectPromotionListRepository(instance, promotionListRepositoryProvider.get());
  }

  public static void injectAdsBannerServiceProvider(AdsBannerAdapter instance,
      AdsBannerService adsBannerServiceProvider) {
    // Despite its name, the field receives the resolved service instance, not a Provider.
    instance.adsBannerServiceProvider = adsBannerServiceProvider;
  }

  public static void injectPromotionListRepository(AdsBannerAdapter instance,
      PromotionListRepository promotionListRepository) {
    instance.promotionListRepository = promotionListRepository;
  }
}
