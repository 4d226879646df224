/*
 * Offers "Unsubscribe" for the message shown in the viewer, bound to its menu item through
 * FolderActionDispatch.bind. On a tap, the server gets the account, folder and the message's
 * msguid, and a toast confirms each result. Unlike the spam actions, the local row is kept and the
 * viewer stays open.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.view.Menu;
import android.widget.Toast;

import com.github.dmstocking.optional.java.util.Optional;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;

/**
 * "Unsubscribe": asks the server to unsubscribe the account from the message's mailing list and
 * confirms with a toast.
 */
public class UnsubscribeAction {

    public interface Factory {
        UnsubscribeAction create(Activity activity, Account account, String folder, long rowId);
    }

    private final AppConf appConf;
    private final ServiceBuilder.Factory serviceBuilderFactory;
    private final RXEnvelopeDataSource.Factory envelopeDataSourceFactory;
    private final Activity activity;
    private final Account account;
    private final String folder;
    private final long rowId;

    public UnsubscribeAction(AppConf appConf, ServiceBuilder.Factory serviceBuilderFactory,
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
     * A new data source is made each time the menu is prepared; it is only used to look up the
     * msguid for the row id.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        FolderActionDispatch.bind(menu, R.id.message_view_action_unsubscribe, activity,
                envelopeDataSourceFactory.create(account.name), rowId,
                msguid -> service().unsubscribe(account.name, folder, msguid),
                o -> Toast.makeText(activity, R.string.unsubscribed, Toast.LENGTH_SHORT).show());
    }

    /**
     * Built anew for each request, with the configured endpoint and this account.
     */
    private MailApiService service() {
        return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .build(MailApiService.class);
    }
}
