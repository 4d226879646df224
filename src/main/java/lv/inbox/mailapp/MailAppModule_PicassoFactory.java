/*
 * Hands Dagger the Picasso image loader from MailAppModule: get() forwards to the static picasso
 * method, which calls the module's picasso() and rejects a null result.
 */
package lv.inbox.mailapp;

import com.squareup.picasso.Picasso;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MailAppModule_PicassoFactory implements Factory<Picasso> {
  private final MailAppModule module;

  public MailAppModule_PicassoFactory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public Picasso get() {
    return picasso(module);
  }

  public static MailAppModule_PicassoFactory create(MailAppModule module) {
    return new MailAppModule_PicassoFactory(module);
  }

  /**
   * It is static so wiring code can call it directly, and checkNotNull throws NullPointerException
   * with this message if the module returns null.
   */
  public static Picasso picasso(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.picasso(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
