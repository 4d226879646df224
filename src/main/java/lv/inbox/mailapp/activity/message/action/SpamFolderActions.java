/*
 * Offers "Not spam" and "Report spam" for the message shown in the viewer, each bound to its own
 * menu item through FolderActionDispatch.bind. On a tap, the server call runs with the message's
 * msguid, then the local row is deleted, and only after the delete emits does the activity close.
 * Which item exists depends on the menu; an absent item is skipped.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.view.Menu;

import com.github.dmstocking.optional.java.util.Optional;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;

/**
 * "Not spam" (spam folder menu) and "Report spam" (other menus). The server moves the message out
 * of its folder, so the local row is deleted and the viewer closes.
 */
public class SpamFolderActions {

    public interface Factory {
        SpamFolderActions create(Activity activity, Account account, String folder, long rowId);
    }

    private final AppConf appConf;
    private final ServiceBuilder.Factory serviceBuilderFactory;
    private final RXEnvelopeDataSource.Factory envelopeDataSourceFactory;
    private final Activity activity;
    private final Account account;
    private final String folder;
    private final long rowId;

    public SpamFolderActions(AppConf appConf, ServiceBuilder.Factory serviceBuilderFactory,
                             RXEnvelopeDataSource.Factory envelopeDataSourceFactory,
                             Activity activity, Account account, String folder, long rowId) {
        this.appConf = appConf;
        this.serviceBuilderFactory = serviceBuilderFactory;
        this.envelopeDataSourceFactory = envelopeDataSourceFactory;
        this.activity = activity;
        this.account = account;
        this.folder = folder;
        this.rowId = rowId;
    }

    /**
     * A new data source for the account is made on every menu preparation; both bindings share it.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        RXEnvelopeDataSource envelopes = envelopeDataSourceFactory.create(account.name);
        // The server call comes first and the local delete is chained after it, so a failed
        // request leaves the row in place and shows the failure toast instead.
        FolderActionDispatch.bind(menu, R.id.message_view_action_not_spam, activity, envelopes, rowId,
                msguid -> service().notSpam(account.name, folder, msguid)
                        .flatMap(o -> envelopes.deleteByRowids(new long[]{rowId})),
                o -> activity.finish());
        FolderActionDispatch.bind(menu, R.id.message_view_action_report_spam, activity, envelopes, rowId,
                msguid -> service().reportSpam(account.name, folder, msguid)
                        .flatMap(o -> envelopes.deleteByRowids(new long[]{rowId})),
                o -> activity.finish());
    }

    /**
     * Builds a new API service on every call, with the configured endpoint and this account, so
     * each tap uses the endpoint current at that time.
     */
    private MailApiService service() {
        return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .build(MailApiService.class);
    }
}
