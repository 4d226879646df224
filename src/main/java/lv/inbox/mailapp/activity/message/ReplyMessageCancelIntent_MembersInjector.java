/*
 * Sets the two injected fields of ReplyMessageCancelIntent, pulling one value from each provider
 * when injectMembers runs. The static setters assign the fields directly, so those fields must
 * stay reachable from this class.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.util.AppConf;

public final class ReplyMessageCancelIntent_MembersInjector implements MembersInjector<ReplyMessageCancelIntent> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  /**
   * Only stores the providers; nothing is fetched until injectMembers.
   */
  public ReplyMessageCancelIntent_MembersInjector(Provider<AppConf> appConfProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider) {
    this.appConfProvider = appConfProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
  }

  /**
   * Static factory matching the constructor.
   */
  public static MembersInjector<ReplyMessageCancelIntent> create(Provider<AppConf> appConfProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider) {
    return new ReplyMessageCancelIntent_MembersInjector(appConfProvider, rxenvelopeDatasourceProvider);
  }

  @Override
  public void injectMembers(ReplyMessageCancelIntent instance) {
    // The configuration is set before the data source factory; neither setter depends on the
    // other.
    injectAppConf(instance, appConfProvider.get());
    injectRxenvelopeDatasource(instance, rxenvelopeDatasourceProvider.get());
  }

  public static void injectAppConf(ReplyMessageCancelIntent instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectRxenvelopeDatasource(ReplyMessageCancelIntent instance,
      RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }
}
