/*
 * Writes eighteen values into an EnvelopeListFragment. The first three go through
 * InboxFragment_MembersInjector's setters into the fields InboxFragment declares. The other
 * fifteen, including a second prefs, appConf and authenticationHelper, go through this class's own
 * static setters. The component builds it with create, and injectMembers asks each provider once
 * per call. Every static setter is a plain field write, so it can also be called alone to set a
 * single field.
 */
package lv.inbox.mailapp.activity.main;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.promotion.PromotionListRepository;

/**
 * EnvelopeListFragment declares its own prefs, appConf and authenticationHelper beside the
 * InboxFragment ones, so both sets are written.
 */
public final class EnvelopeListFragment_MembersInjector implements MembersInjector<EnvelopeListFragment> {
  /**
   * Feeds InboxFragment's prefs through InboxFragment_MembersInjector; prefsProvider2 feeds the
   * field of the same name declared in EnvelopeListFragment.
   */
  private final Provider<Prefs> prefsProvider;

  /**
   * Feeds the superclass appConf; appConfProvider2 serves the subclass field.
   */
  private final Provider<AppConf> appConfProvider;

  /**
   * Feeds the superclass authenticationHelper; authenticationHelperProvider2 serves the subclass
   * field.
   */
  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  /**
   * Asked separately from prefsProvider, so each of the two prefs fields gets the result of its
   * own get call.
   */
  private final Provider<Prefs> prefsProvider2;

  private final Provider<AppConf> appConfProvider2;

  private final Provider<AuthenticationHelper> authenticationHelperProvider2;

  /**
   * From here on, no provider has a superclass twin, and each one feeds a single field of
   * EnvelopeListFragment.
   */
  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider;

  /**
   * Supplies the oplogFactory field; like the others, it is read only inside injectMembers.
   */
  private final Provider<RXOpLogDataSource.Factory> oplogFactoryProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  /**
   * Supplies the value for the avatarProvider field, not a Provider object kept by the fragment.
   */
  private final Provider<AvatarProvider> avatarProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  /**
   * Distinct from serviceBuilderFactoryProvider: this one supplies ServiceBuilder.AdsFactory.
   */
  private final Provider<ServiceBuilder.AdsFactory> serviceBuilderAdsFactoryProvider;

  private final Provider<RXOutboxDataSource> outboxDataSourceProvider;

  /**
   * Supplies a FolderViewModel.JFactory, which is stored in the field folderViewModel.
   */
  private final Provider<FolderViewModel.JFactory> folderViewModelProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<PromotionListRepository> promotionListRepositoryProvider;

  /**
   * Supplies FolderActionDispatch.Factory for the folderActions field.
   */
  private final Provider<FolderActionDispatch.Factory> folderActionsProvider;

  /**
   * Only stores the eighteen providers; none of them is asked for a value until injectMembers
   * runs.
   */
  public EnvelopeListFragment_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<Prefs> prefsProvider2,
      Provider<AppConf> appConfProvider2,
      Provider<AuthenticationHelper> authenticationHelperProvider2,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<AvatarProvider> avatarProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<ServiceBuilder.AdsFactory> serviceBuilderAdsFactoryProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<PromotionListRepository> promotionListRepositoryProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.prefsProvider2 = prefsProvider2;
    this.appConfProvider2 = appConfProvider2;
    this.authenticationHelperProvider2 = authenticationHelperProvider2;
    this.rxenvelopeFactoryProvider = rxenvelopeFactoryProvider;
    this.envelopeFactoryProvider = envelopeFactoryProvider;
    this.oplogFactoryProvider = oplogFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.avatarProvider = avatarProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.serviceBuilderAdsFactoryProvider = serviceBuilderAdsFactoryProvider;
    this.outboxDataSourceProvider = outboxDataSourceProvider;
    this.folderViewModelProvider = folderViewModelProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.promotionListRepositoryProvider = promotionListRepositoryProvider;
    this.folderActionsProvider = folderActionsProvider;
  }

  /**
   * The argument order must match the constructor's. The paired providers share types, so swapping
   * prefsProvider and prefsProvider2 would still compile but fill the other class's field.
   */
  public static MembersInjector<EnvelopeListFragment> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<Prefs> prefsProvider2,
      Provider<AppConf> appConfProvider2,
      Provider<AuthenticationHelper> authenticationHelperProvider2,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<AvatarProvider> avatarProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<ServiceBuilder.AdsFactory> serviceBuilderAdsFactoryProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<PromotionListRepository> promotionListRepositoryProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    return new EnvelopeListFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, prefsProvider2, appConfProvider2, authenticationHelperProvider2, rxenvelopeFactoryProvider, envelopeFactoryProvider, oplogFactoryProvider, syncRequesterProvider, avatarProvider, serviceBuilderFactoryProvider, serviceBuilderAdsFactoryProvider, outboxDataSourceProvider, folderViewModelProvider, accountManagerProvider, promotionListRepositoryProvider, folderActionsProvider);
  }

  @Override
  public void injectMembers(EnvelopeListFragment instance) {
    // The three superclass fields go first, through InboxFragment_MembersInjector's setters, which
    // write the fields InboxFragment declares.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    // Next come the same three kinds for EnvelopeListFragment's own fields; without these lines
    // the subclass copies would stay null.
    injectPrefs(instance, prefsProvider2.get());
    injectAppConf(instance, appConfProvider2.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider2.get());
    // Each remaining field takes one get from its provider, in the order the fields are listed
    // above.
    injectRxenvelopeFactory(instance, rxenvelopeFactoryProvider.get());
    injectEnvelopeFactory(instance, envelopeFactoryProvider.get());
    injectOplogFactory(instance, oplogFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectServiceBuilderAdsFactory(instance, serviceBuilderAdsFactoryProvider.get());
    injectOutboxDataSource(instance, outboxDataSourceProvider.get());
    injectFolderViewModel(instance, folderViewModelProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectPromotionListRepository(instance, promotionListRepositoryProvider.get());
    injectFolderActions(instance, folderActionsProvider.get());
  }

  /**
   * The parameter type is EnvelopeListFragment, so instance.prefs names the field this class
   * declares, which hides InboxFragment's field of the same name.
   */
  public static void injectPrefs(EnvelopeListFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  /**
   * Same hiding as for prefs: this writes EnvelopeListFragment's appConf, not InboxFragment's.
   */
  public static void injectAppConf(EnvelopeListFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  /**
   * Writes the subclass authenticationHelper; InboxFragment_MembersInjector sets the superclass
   * copy.
   */
  public static void injectAuthenticationHelper(EnvelopeListFragment instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  /**
   * A plain field write with no null check; the field must stay non-private for this class to
   * reach it.
   */
  public static void injectRxenvelopeFactory(EnvelopeListFragment instance, RXEnvelopeDataSource.Factory rxenvelopeFactory) {
    instance.rxenvelopeFactory = rxenvelopeFactory;
  }

  /**
   * No null check: a null from the provider is stored as it is.
   */
  public static void injectEnvelopeFactory(EnvelopeListFragment instance, EnvelopeDataSource.Factory envelopeFactory) {
    instance.envelopeFactory = envelopeFactory;
  }

  public static void injectOplogFactory(EnvelopeListFragment instance, RXOpLogDataSource.Factory oplogFactory) {
    instance.oplogFactory = oplogFactory;
  }

  /**
   * The field must stay non-private and non-final for this assignment to compile.
   */
  public static void injectSyncRequester(EnvelopeListFragment instance, MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectAvatarProvider(EnvelopeListFragment instance, AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }

  public static void injectServiceBuilderFactory(EnvelopeListFragment instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectServiceBuilderAdsFactory(EnvelopeListFragment instance, ServiceBuilder.AdsFactory serviceBuilderAdsFactory) {
    instance.serviceBuilderAdsFactory = serviceBuilderAdsFactory;
  }

  public static void injectOutboxDataSource(EnvelopeListFragment instance, RXOutboxDataSource outboxDataSource) {
    instance.outboxDataSource = outboxDataSource;
  }

  public static void injectFolderViewModel(EnvelopeListFragment instance, FolderViewModel.JFactory folderViewModel) {
    instance.folderViewModel = folderViewModel;
  }

  public static void injectAccountManager(EnvelopeListFragment instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectPromotionListRepository(EnvelopeListFragment instance, PromotionListRepository promotionListRepository) {
    instance.promotionListRepository = promotionListRepository;
  }

  /**
   * The last field written by injectMembers; nothing here is read back.
   */
  public static void injectFolderActions(EnvelopeListFragment instance, FolderActionDispatch.Factory folderActions) {
    instance.folderActions = folderActions;
  }
}
