/*
 * Dagger Factory for the module's avatarProvider(). Each get() rereads the stored avatar style and
 * builds either a local-contact or a Gravatar provider. A null provider result fails
 * Preconditions.checkNotNull.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.android.avatar.AvatarProvider;

public final class MailAppModule_AvatarProviderFactory implements Factory<AvatarProvider> {
  private final MailAppModule module;

  public MailAppModule_AvatarProviderFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public AvatarProvider get() {
    return avatarProvider(module);
  }

  public static MailAppModule_AvatarProviderFactory create(MailAppModule module) {
    return new MailAppModule_AvatarProviderFactory(module);
  }

  public static AvatarProvider avatarProvider(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.avatarProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
