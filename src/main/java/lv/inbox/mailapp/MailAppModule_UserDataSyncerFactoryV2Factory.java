/*
 * Supplies lv.inbox.v2.sync.userdata.UserDataSyncer.Factory from
 * MailAppModule.userDataSyncerFactoryV2(); get() forwards through the static method, which throws
 * NullPointerException when the module returns null.
 */
package lv.inbox.mailapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import lv.inbox.v2.sync.userdata.UserDataSyncer;

public final class MailAppModule_UserDataSyncerFactoryV2Factory implements Factory<UserDataSyncer.Factory> {
  private final MailAppModule module;

  public MailAppModule_UserDataSyncerFactoryV2Factory(MailAppModule module) {
    this.module = module;
  }

  @Override
  public UserDataSyncer.Factory get() {
    return userDataSyncerFactoryV2(module);
  }

  /**
   * The module is only stored here; its method is called later, once per get().
   */
  public static MailAppModule_UserDataSyncerFactoryV2Factory create(MailAppModule module) {
    return new MailAppModule_UserDataSyncerFactoryV2Factory(module);
  }

  public static UserDataSyncer.Factory userDataSyncerFactoryV2(MailAppModule instance) {
    return Preconditions.checkNotNull(instance.userDataSyncerFactoryV2(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
