/*
 * Shows one account's queued outgoing messages in a RecyclerView and lets the user resend, delete
 * or reopen them in the composer. Rows come from outboxDataSource through initLoader, which runs
 * again on resume, on every change to the outbox content URI and after search changes. Sync
 * broadcasts, the loader and user actions push booleans into loadingObservable, whose subscriber
 * drives the refresh spinner and empty text through setLoading. A long press starts a contextual
 * action mode whose menu deletes the selected rows or flushes the queue. Flushing requests an
 * outbox sync from MailSyncAdapter, and deleting runs in the background and then updates the
 * outbox count.
 */
package lv.inbox.mailapp.activity.outbox;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.mail.inbox.InternetAddress;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.EndlessRecyclerViewScrollListener;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.databinding.FragmentMessageListBinding;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.LoadingState;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.rx.RxBroadcast;
import lv.inbox.rx.RxContentObserver;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderSync;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class MessageQueueFragment extends InboxFragment{

    private static final String TAG = MessageQueueFragment.class.getName();

    /**
     * Filled by the inject call in onCreate, so these fields must not be read before it.
     */
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeFactory;
    @Inject public RXOpLogDataSource.Factory oplogFactory;
    @Inject public RXOutboxDataSource.Factory rxOutboxFactory;

    @Inject public FolderViewModel.JFactory folderViewModel;
    @Inject public FolderSync folderSync;
    @Inject public MailSyncRequester syncRequester;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;

    @Inject public AvatarProvider avatarProvider;
    @Inject public RXOutboxDataSource outboxDataSource;
    @Inject public EnvelopeDataSource.Factory  envelopeFactory;

    /**
     * Intent extra key that carries the outbox row id when a queued item is reopened in
     * ComposeActivity.
     */
    public static final String QUEUE_ID = "QUEUE_ID";

    private int searchTries = 3;
    private boolean isLoading = false;

    /**
     * Created in onCreateView; initLoader's subscriber ignores cursors that arrive while this is
     * still null.
     */
    private OutboxCursorAdapter cursorAdapter;
    private LinearLayoutManager lm;

    /**
     * Non-null only while selection mode is active; onDestroyActionMode clears it, and row clicks
     * use it to choose between opening and toggling.
     */
    private ActionMode mActionMode;
    private FragmentMessageListBinding messageListBinding;

    private LoadingState loadingState;

    private LoadingState.LoadingStateChangeListener loadingStateChangeListener;
    //PublishSubject is an observable also (can be subscribed etc, `send channel`)
    private PublishSubject<Boolean> loadingObservable;

    private BaseTransientBottomBar.BaseCallback<Snackbar> snackCallback;
    /**
     * Built in onCreate from this fragment's arguments.
     */
    private FragmentArgs fragArgs;

    public MessageQueueFragment() {
        // Required empty public constructor
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MailAppApplication.getComponent(getContext()).inject(this);

        // Must come before resetRecent and the other calls that read the account or folder.
        fragArgs = FragmentArgs.newInstance(this);

        setHasOptionsMenu(true);
        // Keeps this instance, with its subject and subscriptions, across configuration changes.
        setRetainInstance(true);

        // Created before any producer uses it; sync requests get it as a parameter, and the
        // broadcast handler, loader and FAB emit into it.
        loadingObservable = PublishSubject.create();

        subscriptions.add(loadingObservable.subscribe(
            val -> {
                Log.i(TAG, "Loading state change recieved: " +val);
                setLoading(val);
            },
            throwable -> Log.e(TAG,"Error Loading state", throwable))
        );

        EnvelopeListFragment.resetRecent(fragArgs.getAccount(), serviceBuilderFactory,
            appConf.getMapiEndpoint(), fragArgs.getFolder());

        loadingStateChangeListener=
            state -> {
                Log.i(TAG, "Loading state change recieved: " +state);
                setLoading(state);
            };


        loadingState = new LoadingState(getContext());
        loadingState.registerListener(loadingStateChangeListener);
    }

    @Override public void onResume() {
        super.onResume();

        // Collects MailSyncAdapter SYNC_STATE broadcasts, which onSyncAction handles.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MailSyncAdapter.SYNC_STATE);
        intentFilter.addCategory(getContext().getPackageName());

        Uri uri = InboxContentUriResolver.getOutboxUri(appConf);
        // Each change notification on the outbox URI reloads the cursor; onBackpressureDrop
        // discards notifications that arrive while the subscriber is behind instead of buffering
        // them.
        subscriptions.add(RxContentObserver.fromContentUri(getContext(), uri, new Handler())
            .onBackpressureDrop()
            .subscribe(aVoid ->
            {
                initLoader();
            }, throwable -> Log.e(TAG, "Got error while processing subscription", throwable)));


        subscriptions.add(RxBroadcast.fromBroadcast(getContext(), intentFilter)
            .subscribe(onSyncAction,
                throwable -> Log.e(TAG, "Error on broadcast", throwable)));

        loadingState.registerListener(loadingStateChangeListener);
        // The spinner is shown at once, and the first cursor from initLoader turns it off.
        loadingState.setLoading(true);
        setLoading(true);

        initLoader();
        // Also requests a server sync of the Outbox folder, which reports its progress through
        // loadingObservable.
        syncRequester.requestFolderSync(fragArgs.getAccount(),
            fragArgs.getFolder(), getContext(),
            loadingObservable, appConf.getContentAuthority());
    }

    @Override public void onPause() {
        super.onPause();
    }

    /**
     * This is raw Broadcast Action event from {@link lv.inbox.mailapp.sync.MailSyncAdapter}
     */
    private final Action1<Intent> onSyncAction = intent -> {
       // The account and message are read only for logging; isSyncing defaults to false when the
       // extra is missing, which turns the spinner off.
       String syncAccount = intent.getStringExtra(MailSyncAdapter.SYNC_ACCOUNT);
       String msg = intent.getStringExtra(MailSyncAdapter.SYNC_MESSAGE);
       boolean isSyncing = intent.getBooleanExtra(MailSyncAdapter.SYNC_IS_SYNCING, false);

       Log.i(TAG, "Got BroadCast: " + msg + ", for account: " + syncAccount);
       // Re-enables the FAB that a resend tap disabled, whatever the broadcast says.
       messageListBinding.fab.setEnabled(true);
       loadingObservable.onNext(isSyncing);
   };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        messageListBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_message_list,
            container, false);

        View rootView = messageListBinding.getRoot();
        lm = new LinearLayoutManager(getContext());
        messageListBinding.messageList.setLayoutManager(lm);

        messageListBinding.fab.setImageResource(R.drawable.resend_outbox);
        // SRC_IN keeps the icon's shape but replaces its colours with the light background colour.
        messageListBinding.fab.setColorFilter(getResources()
                .getColor(android.R.color.background_light), PorterDuff.Mode.SRC_IN);

        // Set before the first cursor arrives, so the empty text reads as loading rather than as
        // no messages found.
        setLoading(true);

        getActivity().setTitle(fragArgs.getFolder());

        EndlessRecyclerViewScrollListener endlessScrollListener
            = new EndlessRecyclerViewScrollListener(lm) {
                // With a search query stored, the next page comes from a server search; if the
                // list is showing recent ids from a push, nothing is requested; otherwise the next
                // batch of the folder is requested, and both requests report through
                // loadingObservable.
                @Override public void onLoadMore(int page, int totalItemsCount,
                    RecyclerView view) {

                    String filterQuery = fragArgs.getFilterQuery();
                    if (filterQuery != null) {
                        Log.i(TAG, "LOAD MORE, Search on server: " + filterQuery);
                        syncRequester.requestSearchOnServer(fragArgs.getFilterQuery(),
                            loadingObservable, fragArgs.getAccount(),
                            fragArgs.getFolder(), getContext(), appConf.getContentAuthority());
                    } else if (EnvelopeListFragment.isShowingRecentFromPush(
                        fragArgs.getNewIdsFromPush())) {
                        //ignore me
                    } else {
                        // fetch next batch (number of messages) of messages
                        syncRequester.requestLoadMore(fragArgs.getAccount(),
                            fragArgs.getFolder(), getContext(),
                            loadingObservable, appConf.getContentAuthority());
                    }
                }
        };

        messageListBinding.messageList.addOnScrollListener(endlessScrollListener);
        // The button stays disabled until the next sync broadcast, so repeated taps do not fire
        // repeated outbox syncs while one is running.
        subscriptions.add(RxView.clicks(messageListBinding.fab)
            .subscribe(click-> {
                messageListBinding.fab.setEnabled(false);
                loadingObservable.onNext(Boolean.TRUE);
                flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
            },
            throwable -> {
                Log.e(TAG, "Error flushQueue", throwable);
            }));

        boolean isCompact = prefs.isListInCompactMode();
        int layoutId = (isCompact ? R.layout.message_list_item_compact :
            R.layout.message_list_item_relative);

        // The three lambdas handle row click, check toggle and long press; a click opens the row
        // in the composer unless selection mode is active, in which case it toggles the row. The
        // cursor starts as null and initLoader supplies it.
        cursorAdapter = new OutboxCursorAdapter(layoutId, fragArgs.getFolder(),
            getActivity(), null, true, appConf, avatarProvider, prefs,
            (adapterPosition, envelopeId, view) -> {
                Log.i(TAG, "Item clicked: position=" + adapterPosition + ", id=" + envelopeId);
                if (mActionMode == null) {
                    openInCompose(envelopeId);
                } else {
                    onListItemCheck(envelopeId);
                }
            },
            envelopeId -> onListItemCheck(envelopeId),
            (envelopeId, view) -> {
                Log.i(TAG, "GOT LONG CLICK: " + envelopeId);
                // A long press starts the action mode and then selects the pressed row.
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
                onListItemCheck(envelopeId);
            },
            rxOutboxFactory.create(fragArgs.getAccountName())
        );

        // On each full data-change notification, the empty text is shown at zero rows and hidden
        // otherwise.
        cursorAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (cursorAdapter.getItemCount() == 0) {
                    messageListBinding.emptyText.setVisibility(View.VISIBLE);
                } else messageListBinding.emptyText.setVisibility(View.GONE);
            }
        });

        messageListBinding.messageList.setAdapter(cursorAdapter);

        initLoader();
        // Pull-to-refresh requests the same folder sync as onResume.
        messageListBinding.swipeToRefresh.setOnRefreshListener(() -> syncRequester.
            requestFolderSync(fragArgs.getAccount(), fragArgs.getFolder(), getContext(),
            loadingObservable, appConf.getContentAuthority()));

        rootView.setBackgroundColor(getThemedBackground());
        return rootView;
    }

    private void initLoader() {
        // Queries on the io scheduler and delivers on the main thread; each call adds one more
        // subscription to subscriptions.
        subscriptions.add(outboxDataSource.getCursorAllBy(fragArgs.getAccount())
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(cursor -> {
                Log.i(TAG, "onLoadFinished, cursor len: " + cursor.getCount());
                if (cursorAdapter == null) return;
                cursorAdapter.changeCursor(cursor);
                // Clears both loading sources, the shared LoadingState and the subject that drives
                // setLoading.
                loadingState.setLoading(false);
                loadingObservable.onNext(Boolean.FALSE);
            }, throwable -> Log.e(TAG, "Error loadData()", throwable)));
    }

    /**
     * Toggles the selection of a list item and updates the action mode
     */
    private void onListItemCheck(long envelopeId) {
        Log.i(TAG, "Setting checked: " + envelopeId);
        cursorAdapter.toggleSelection(envelopeId);
        // Example: selecting row A gives a count of 1 and starts the mode; toggling A again gives
        // 0 and finishes it, and onDestroyActionMode then nulls mActionMode.
        boolean hasCheckedItems = cursorAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null)
            // there are some selected items, start the actionMode
            mActionMode = getSupportActivity().startSupportActionMode(new ActionModeCallback());
        else if (!hasCheckedItems && mActionMode != null)
            // there no selected items, finish the actionMode
            mActionMode.finish();

        updateActionModeTitle();
    }

    private void onCloseSearch() {
        // Removes the query that onLoadMore checks first, so later pages go back to folder
        // loading, then reloads.
        fragArgs.unsetFilterQuery();
        initLoader();
    }

    private void makeSearch(final String query) {
        // Drops the push row ids and stores the query where onLoadMore reads it, then reloads.
        fragArgs.unsetNewMsgUids();
        fragArgs.setFilterQuery(query);
        initLoader();
    }

    private void updateActionModeTitle() {
        if (mActionMode != null) {
            int count = cursorAdapter.getSelectedCount();
            // At zero the title is left alone because onListItemCheck finishes the mode in that
            // case; at 3 it shows the items_selected plural for 3.
            if (count > 0)
                mActionMode.setTitle(getResources()
                    .getQuantityString(R.plurals.items_selected, count, count));
        }
    }

    public class ActionModeCallback implements ActionMode.Callback {
        private ActionModeCallback() {
        }

        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.i(TAG,"onCreateActionMode");
            mode.getMenuInflater().inflate(R.menu.compose_menu_queue, menu);
            // Swiping rows is off while selecting and is turned back on in onDestroyActionMode.
            cursorAdapter.enableSwipe(false);
            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Log.i(TAG,"onActionItemClicked");
            // Only delete uses these ids; flush requests a sync of the account's whole outbox.
            final long[] ids=  EnvelopeListFragment.setToLong(cursorAdapter.getSelectedIds());

            switch (item.getItemId()) {
                case R.id.message_queue_action_delete:
                    Log.i(TAG,"delete action");
                    deleteMessage(ids, fragArgs.getAccount(), getContext(), folderSync);
                    // Finishing the mode clears the selection through onDestroyActionMode.
                    mode.finish();
                    return true;
                case R.id.flush_queue:
                    Log.i(TAG,"flush_queue action");
                    loadingObservable.onNext(Boolean.TRUE);
                    flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
                    mode.finish();
                    return true;
            }
            // Any other menu item is left for other handlers.
            return false;
        }

        @Override public void onDestroyActionMode(ActionMode mode) {
            cursorAdapter.removeSelection();
            cursorAdapter.enableSwipe(true);
            mActionMode = null;
        }
    }

    private void setLoading(final boolean isLoading) {

        Log.i(TAG,"Set LOADING to "+isLoading);
        SwipeRefreshLayout refreshLayout = messageListBinding.swipeToRefresh;
        // Only the swipe layout's spinner is guarded by a null check; the empty-text calls below
        // use the binding directly.
        if(refreshLayout != null){
            refreshLayout.setRefreshing(isLoading);
        }

        // Stores the last state passed in.
        this.isLoading = isLoading;

        if (isLoading) {
            messageListBinding.emptyText.setText(R.string.loading);
        } else {
            messageListBinding.emptyText.setText(R.string.no_messages_found);
        }
    }

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // intentionally empty, no options menu is shown here
    }

    /**
     * Encodes each address with toEncodedString in array order; an empty array gives an empty
     * list.
     */
    private ArrayList<String> toArrayOfString(InternetAddress[] internetAddress)
    {
        ArrayList<String> strArray = new ArrayList<String>();
        for(InternetAddress addr:internetAddress){
            strArray.add(addr.toEncodedString());
        }
        return strArray;
    }

    private ArrayList<Uri> toListOfUris(ComposeAttachment[] composeAttachments)
    {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(ComposeAttachment attachment: composeAttachments){
            // Server attachments (forward, draft) have no local URI.
            if (attachment.getUri() == null) {
                continue;
            }
            if(attachment.getUri().toString().startsWith("/")){
                uris.add(Uri.parse("file://"+attachment.getUri().toString()));
            } else {
                uris.add(attachment.getUri());
            }
        }
        return uris;
    }

    private void openInCompose(long id)
    {
        // Loads the queued row off the main thread, then starts ComposeActivity with
        // ACTION_SENDTO. It fills the recipient, subject, text and stream extras from the stored
        // payload and adds QUEUE_ID with the row id.
        outboxDataSource.findById(id)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(item->{

                Intent composer = new Intent(getActivity(),
                    ComposeActivity.class) ;
                composer.setAction(Intent.ACTION_SENDTO);

                MessageQueueingTask.MessageData msg = item.getPayload();

                composer.putStringArrayListExtra(Intent.EXTRA_EMAIL,
                    toArrayOfString(msg.toInetAddress));
                composer.putStringArrayListExtra(Intent.EXTRA_BCC,
                    toArrayOfString(msg.bccInetAddress));
                composer.putStringArrayListExtra(Intent.EXTRA_CC,
                    toArrayOfString(msg.ccInetAddress));
                composer.putExtra(Intent.EXTRA_SUBJECT, msg.subject);
                composer.putExtra(Intent.EXTRA_TEXT, msg.message);
                composer.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    toListOfUris(msg.getAttachments()));
                composer.putExtra(QUEUE_ID, id);

                startActivity(composer);
            },
            throwable -> Log.e(TAG,"Error ocurred while opening outbox item " +
                "into compose", throwable));
    }

    /**
     * Deletes the single row only when yes is pressed; no does nothing.
     */
    private void askDelete(View view, int adapterPosition, final long id)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.delete_selected_message_from_queue);
        alertDialog.setMessage(R.string.sure_to_delete);
        alertDialog.setPositiveButton(R.string.yes,(dialog, which) -> {
            deleteMessage(new long[] { id } , fragArgs.getAccount(), getContext(), folderSync);
        });
        alertDialog.setNegativeButton(R.string.no, (dialog, which) -> {});

        alertDialog.show();
    }

    /**
     * Deletes queued messages in the background and updates the outbox count
     */
    public static void deleteMessage(final long[] id, final Account account,
         final Context context, final FolderSync folderSync)
    {
       // Deletes on a background thread, then stores the account's remaining outbox size as the
       // unread count of the SPECIAL/outbox folder; for example, with three queued rows and one id
       // deleted, the count set is whatever size reports after the delete.
       new AsyncTask<Void,Void,Void>(){

           @Override public Void doInBackground(Void... params) {
               OutboxDataSource dataSource = new OutboxDataSource(context);
               dataSource.delete(id);

               folderSync.setUnreadsFor(account, "SPECIAL/outbox", dataSource.size(account));
               return null;
           }
       }.execute();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {

            // Same flush as the FAB and the action mode menu, but without disabling the FAB.
            case R.id.flush_queue:
                loadingObservable.onNext(Boolean.TRUE);
                flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
                return true;

            case android.R.id.home:
                // Home closes the whole activity rather than popping this fragment.
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static, so it can be used without a fragment; the SYNC_KEY extra set to SYNC_OUTBOX marks
     * the request as an outbox sync for MailSyncAdapter.requestSync.
     */
    public static void flushQueue(Account account, String authority, Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("SYNC_KEY", MailSyncAdapter.SYNC_OUTBOX);
        MailSyncAdapter.requestSync(account, authority, bundle, context);
    }

    public static MessageQueueFragment newInstance(FragmentArgs.ArgBuilder argBuilder)
    {
        MessageQueueFragment frag = new MessageQueueFragment();
        // The builder's Bundle becomes the arguments FragmentArgs reads, so a builder without an
        // account makes getAccount and getAccountName return null.
        frag.setArguments(argBuilder.build());
        return frag;
    }
}
