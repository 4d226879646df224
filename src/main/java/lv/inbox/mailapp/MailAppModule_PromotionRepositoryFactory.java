/*
 * Provides the PromotionListRepository to Dagger by delegating to
 * MailAppModule.promotionRepository(); get() and the static promotionRepository method share one
 * path, so both enforce the same non-null check.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.promotion.PromotionListRepository;

public final class MailAppModule_PromotionRepositoryFactory implements Factory<PromotionListRepository> {
  private final MailAppModule module;

  public MailAppModule_PromotionRepositoryFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public PromotionListRepository get() {
    return promotionRepository(module);
  }

  /**
   * create only wraps the module; nothing is asked of the module until get() is called.
   */
  public static MailAppModule_PromotionRepositoryFactory create(MailAppModule module) {
    return new MailAppModule_PromotionRepositoryFactory(module);
  }

  public static PromotionListRepository promotionRepository(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.promotionRepository(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
