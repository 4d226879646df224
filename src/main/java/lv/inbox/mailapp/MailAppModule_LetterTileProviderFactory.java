/*
 * Provides the LetterTileProvider that the avatar providers use for their fallback tiles, taking
 * it from MailAppModule.letterTileProvider on each get().
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.android.avatar.LetterTileProvider;

public final class MailAppModule_LetterTileProviderFactory implements Factory<LetterTileProvider> {
  private final MailAppModule module;

  public MailAppModule_LetterTileProviderFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public LetterTileProvider get() {
    return letterTileProvider(module);
  }

  public static MailAppModule_LetterTileProviderFactory create(MailAppModule module) {
    return new MailAppModule_LetterTileProviderFactory(module);
  }

  public static LetterTileProvider letterTileProvider(MailAppModule instance) {
    // A null result throws NullPointerException, so a null tile source is never handed out from
    // here.
    return Preconditions.checkNotNull(instance.letterTileProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
