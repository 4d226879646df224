/*
 * Holds the folder-specific actions of the message viewer's menu for one envelope, given by its
 * row id, and prepares them together. Each action binds its own menu items through bind, which on
 * a tap loads the envelope, calls the server with its msguid and reports the outcome. The lookup
 * and server call run on an I/O thread; the result or error is handled on the main thread.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The message viewer's folder-specific menu actions for one envelope (row id): spam reporting
 * and unsubscribe. Each action handles the clicks of its own menu items.
 */
public class FolderActionDispatch {

    private static final String TAG = FolderActionDispatch.class.getName();

    /**
     * Lets the caller build one dispatcher per viewed message with the activity, account, folder
     * and row id it shows.
     */
    public interface Factory {
        FolderActionDispatch create(Activity activity, Account account, String folder, long rowId);
    }

    private final UnsubscribeAction unsubscribeAction;
    private final SpamFolderActions spamFolderActions;

    /**
     * Both actions get the same activity, account, folder and row id, so they always act on the
     * same message.
     */
    public FolderActionDispatch(UnsubscribeAction.Factory unsubscribeActionFactory,
                                SpamFolderActions.Factory spamFolderActionsFactory,
                                Activity activity, Account account, String folder, long rowId) {
        this.unsubscribeAction = unsubscribeActionFactory.create(activity, account, folder, rowId);
        this.spamFolderActions = spamFolderActionsFactory.create(activity, account, folder, rowId);
    }

    /**
     * Each action only touches its own item ids, so the order of these two calls does not change
     * the result.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        spamFolderActions.onPrepareOptionsMenu(menu);
        unsubscribeAction.onPrepareOptionsMenu(menu);
    }

    /**
     * When the item is tapped, looks up the envelope's msguid, runs the server call with it off the
     * main thread and hands its result to onDone on the main thread; a failure shows a toast.
     * Nothing happens when the menu has no such item.
     */
    static void bind(Menu menu, int itemId, Activity activity, RXEnvelopeDataSource envelopes,
                     long rowId, Func1<Long, Observable<?>> call, Action1<Object> onDone) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            return;
        }
        // Setting the listener replaces any earlier one on the item, so preparing the menu again
        // does not stack listeners.
        item.setOnMenuItemClickListener(menuItem -> {
            // Each tap starts a new chain and the subscription is not kept, so a second tap before
            // the first finishes sends a second request.
            envelopes.getEnvelopeByRowId(rowId)
                    .flatMap(envelope -> call.call(envelope.getMsguid()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onDone, e -> {
                        Log.e(TAG, "Folder action failed", e);
                        Toast.makeText(activity, R.string.message_action_failed, Toast.LENGTH_SHORT).show();
                    });
            // Returning true consumes the click, so the activity's own item handling does not also
            // run for this item.
            return true;
        });
    }
}
