/*
 * Shows email messages in a swipeable pager, one page per envelope row, and lets the user move
 * messages to another folder. handleIntent copies the launching intent's extras into fields:
 * envelope row id, list position, folder, filter flag, query, user and an optional array of new
 * row ids. loaderLoad uses those fields to pick one of three cursor queries, subscribes on the io
 * scheduler, and on the main thread hands the cursor to both the list adapter and the pager
 * adapter before jumping to the restored or requested page. onCreate must inject dependencies and
 * read the intent before building the adapters, and each new intent runs handleIntent again.
 * moveMessagesTo writes op-log entries, deletes local copies, requests a sync and closes the
 * screen.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.main.EnvelopeCursorAdapter;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.notification.NotificationBroadcastReceiver;
import lv.inbox.mailapp.notification.NotificationCounter;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;
import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderRecyclerViewAdapter;
import lv.inbox.v2.folders.MoveToDialogFragment;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Acts as the move dialog's listener, where a chosen folder starts a move, and as the provider of
 * the selected folder name taken from the intent.
 */
@SuppressWarnings("WeakerAccess")
public class MessageActivity extends AppStateFragmentActivity implements MoveToDialogFragment.FolderChooserDialogListener, FolderRecyclerViewAdapter.SelectedFolderProvider
{

    private static final String TAG = MessageActivity.class.getName();

    // key to store postition in onSaveInstanceState()
    private static final String VISIBLE_ITEM = "VISIBLE_ITEM";

    // values from intent's extras
    public long cursorEnvelopeRowId;
    /**
     * List position the user opened, or -1 when the extra is missing. -1 together with a
     * non-negative row id selects the single-envelope query and the delayed mark-as-read in
     * loaderLoad.
     */
    private int cursorPosition;
    private String cursorFolderName;
    /**
     * Filter flag, 0 when the extra is missing; passed to both the row-id query and the folder
     * query.
     */
    private int cursorFlag;
    /**
     * Search text, null when the extra is absent; passed through unchanged to the folder query.
     */
    private String cursorQuery;
    /**
     * Rebuilt on every handleIntent from the ACTIVE_USER extra and the configured account type;
     * loaderLoad reads account.name, so handleIntent must run before it.
     */
    private Account account;

    // UI elements
    private ViewPager viewPager;

    /**
     * Receives every loaded cursor through swapCursor, at the same time as the pager adapter.
     */
    private EnvelopeCursorAdapter cursorAdapter;

    /**
     * Built once in onCreate; it is given each new cursor and set on the ViewPager each time a
     * cursor arrives.
     */
    private MessagePagerAdapter messagePagerAdapter;

    /**
     * Creates per-user reactive data sources; loaderLoad asks it for one keyed by account.name.
     */
    @Inject public RXEnvelopeDataSource.Factory rxenvelopeDatasource;
    @Inject public EnvelopeDataSource.Factory envelopeDatasource;
    @Inject public AvatarProvider avatarProvider;

    /**
     * Full-screen progress whose show and hide also set the window title; loaderLoad hides it once
     * a cursor has been applied.
     */
    private FullScreenLoadingProgress loadingProgress;

    /**
     * Separate progress view used only by moveMessagesTo: shown when a move starts, hidden on
     * completion or error.
     */
    private MessageFragment.FullScreenLoadingProgressWithBytesLoaded loading;

    // row IDs of the envelopes to show
    private long[] showRowIds = new long[] {};

    /**
     * Page index restored from saved state. The first cursor delivery uses it once and resets it
     * to 0, so later loads fall back to cursorPosition; a saved index of 0 behaves the same as no
     * saved index.
     */
    private int visibleItem = 0;

    /**
     * Saves the pager's current page so a recreated activity reopens on the same message; skipped
     * when the pager has not been looked up yet.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (viewPager!=null)
        {
            outState.putInt(VISIBLE_ITEM, viewPager.getCurrentItem());
        }
    }

    /**
     * Each time the message view comes to the front, clears this app's notifications and resets
     * the notification counter, then re-reads the current intent so the fields match it.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        NotificationCounter nc = new NotificationCounter(this.getApplicationContext());
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        MessageUtils.deleteSummaryNotification(nm);
        nm.cancelAll();
        nc.reset();

        Intent intent = this.getIntent();
        handleIntent(intent);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down
     *                           then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_pager);
        // Injection has to come before handleIntent, which reads appConf to build the Account.
        MailAppApplication.getComponent(this).inject(this);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDefaultDisplayHomeAsUpEnabled(true);

        Intent intent = this.getIntent();
        handleIntent(intent);

        loading = new MessageFragment.FullScreenLoadingProgressWithBytesLoaded(this);

        // Built after handleIntent so that it receives the account taken from the intent.
        messagePagerAdapter = new MessagePagerAdapter(this, getSupportFragmentManager(), appConf, account, originalContext);

        // Starts with a null cursor; loaderLoad swaps a real one in later.
        cursorAdapter = new EnvelopeCursorAdapter(R.layout.message_list_item_compact, cursorFolderName, this.getApplicationContext(), null, false, appConf, avatarProvider, prefs);

        viewPager = findViewById(R.id.pager);

        // Posting through the pager runs setTitle later on the UI thread's message queue.
        messagePagerAdapter.setTitleUpdateListener(charSequence -> {
            viewPager.post(() -> setTitle(charSequence));
        });

        // On recreation, the saved page wins over the intent's position for the first load (see
        // visibleItem).
        if (savedInstanceState != null)
        {
            visibleItem = savedInstanceState.getInt(VISIBLE_ITEM, 0);
        }

        // Subclassed so that showing the loader titles the window with the loading text and hiding
        // it blanks the title.
        loadingProgress = new FullScreenLoadingProgress(this)
        {
            @Override
            public void show()
            {
                MessageActivity.this.setTitle(R.string.loading);
                super.show();
            }

            @Override
            public void hide()
            {
                MessageActivity.this.setTitle("");
                super.hide();
            }
        };

        // Runs last because its subscriber uses viewPager, both adapters and loadingProgress,
        // which must all exist by then.
        loaderLoad(EnvelopeListFragment.MESSAGE_LIST_LOADER_ID, cursorFlag, cursorQuery); // loads from DB/cache
    }

    @Override public void onNewIntent(Intent intent)
    {
        // Kept, since onResume reads the activity's intent again.
        setIntent(intent);
        handleIntent(intent);
        // After the extras are refreshed, the reload applies the new folder, filter and rows to
        // the pager.
        loaderLoad(EnvelopeListFragment.MESSAGE_LIST_LOADER_ID, cursorFlag, cursorQuery); // loads from DB/cache
    }

    /**
     * Missing extras become -1 for the position and row id and 0 for the flag. When NEW_ROW_IDS is
     * absent, showRowIds keeps its earlier value and reloadMainWhenUserChanges is called with the
     * new account instead.
     */
    private void handleIntent(Intent intent)
    {
        cursorPosition = intent.getIntExtra(EnvelopeListFragment.ENVELOPE_POSITION, -1);
        cursorEnvelopeRowId = intent.getLongExtra(EnvelopeListFragment.ENVELOPE_ROWID, -1L);
        cursorFolderName = intent.getStringExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME());
        cursorFlag = intent.getIntExtra(EnvelopeListFragment.FILTER_FLAG_KEY, 0);
        cursorQuery = intent.getStringExtra(EnvelopeListFragment.FILTER_QUERY);
        account = new Account(intent.getStringExtra(Prefs.ACTIVE_USER), appConf.getAccountType());

        if (intent.getLongArrayExtra(NotificationBroadcastReceiver.NEW_ROW_IDS)!=null)
        {
            showRowIds = intent.getLongArrayExtra(NotificationBroadcastReceiver.NEW_ROW_IDS);
        }
        else {
            reloadMainWhenUserChanges(account);
        }
    }

    /**
     * A single background thread runs the delayed mark-as-read tasks one after another, off the UI
     * thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Picks a cursor query from the current fields, subscribes to it on the io scheduler, and on
     * the main thread installs the result in both adapters and positions the pager.
     */
    public void loaderLoad(final int loaderid, final int flag, final String query)
    {
        final Bundle b = new Bundle();
        b.putLong(EnvelopeListFragment.ENVELOPE_ROWID, cursorEnvelopeRowId);
        b.putString(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), cursorFolderName);
        b.putInt(EnvelopeListFragment.FILTER_FLAG_KEY, flag);
        b.putString(EnvelopeListFragment.FILTER_QUERY, query);
        b.putString(Prefs.ACTIVE_USER, account.name);
        b.putLongArray(NotificationBroadcastReceiver.NEW_ROW_IDS, showRowIds);

        // Bound to the current account name, so a user change in the intent reads that user's
        // data.
        final RXEnvelopeDataSource source = rxenvelopeDatasource.create(account.name);
        Func0<Observable<Cursor>> cursorProvider = () -> {
            Observable<Cursor> c;
            // For example, position -1 with row id 42 shows only envelope 42. Position 3 with a
            // non-empty NEW_ROW_IDS array shows just those rows, filtered by flag. Any other case
            // lists the folder, filtered by flag and query.
            if(cursorPosition < 0 && cursorEnvelopeRowId >= 0)
            {
                /* mark as read after 1 sec. */
                executor.execute(() -> {
                    // The one-second wait happens on the executor thread; an interrupt during the
                    // wait skips the mark.
                    try {
                        Thread.sleep(1000L);
                        MessageUtils.markAsRead(new long[]{cursorEnvelopeRowId}, getContext(), account, appConf);
                    }
                    catch(InterruptedException ignore) {}
                });

                c = source.getSingleEnvelopeCursor(cursorEnvelopeRowId);
            }
            else if(showRowIds != null && showRowIds.length > 0)
            {
                c = source.getCursorForRowIds(showRowIds, cursorFlag);
            }
            else
            {
                c = source.getCursorForEnvelopesByFolderFlagAndQuery(cursorFolderName, cursorFlag, cursorQuery);
            }
            return c;
        };

        // cursorProvider.call() runs at once on the calling thread, so the query choice and the
        // mark-as-read scheduling happen here. subscribeOn only moves the subscription to the
        // returned Observable onto an io thread.
        subscriptions.add(cursorProvider.call()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(cursor -> {
            cursorAdapter.swapCursor(cursor);
            messagePagerAdapter.setCursor(cursor);

            // Setting the adapter again on each delivery resets the pager, so the page index is
            // applied again below.
            viewPager.setAdapter(messagePagerAdapter);

            // A restored page is used once and then cleared. For example, saved page 5 shows page
            // 5, and the next reload shows the intent's position instead.
            if (visibleItem>0)
            {
                viewPager.setCurrentItem(visibleItem);
                messagePagerAdapter.setCurrentItem(visibleItem);
                visibleItem = 0;
            }
            else
            {
                // ViewPager clamps a position of -1 (the single-envelope case) to the first page.
                viewPager.setCurrentItem(cursorPosition);
                messagePagerAdapter.setCurrentItem(cursorPosition);
            }
            loadingProgress.hide();
        },
        e -> Log.e(TAG, "Error loaderLoad()", e)
        ));
    }

    /**
     * Create the options menus.
     *
     * @param menu Menu
     *
     * @return menu exists
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu depends on the folder name from the intent, matched exactly; a null name or any
        // other folder gets the normal message menu.
        if(cursorFolderName != null && cursorFolderName.equals("INBOX/spam"))
        {
            // inflate the spam menu
            getMenuInflater().inflate(R.menu.message_view_menu_spam, menu);
        }
        else if(cursorFolderName != null && cursorFolderName.equals("INBOX/queue"))
        {
            // inflate the queue menu
            getMenuInflater().inflate(R.menu.message_queue_menu, menu);
        }
        else if(cursorFolderName != null && cursorFolderName.equals("INBOX/trash"))
        {
            // inflate the trash menu, show 'Restore' instead of 'Move To...'
            getMenuInflater().inflate(R.menu.trash_view_menu, menu);
            // The trash menu keeps the move action's id and only changes its title, so the same
            // item acts as restore.
            MenuItem m = menu.findItem(R.id.message_view_action_move);
            m.setTitle(R.string.restore);
        }
        else
        {
            // inflate the normal menu
            getMenuInflater().inflate(R.menu.message_view_menu, menu);
        }

        return true;
    }

    /**
     * Marks one row as read immediately for the current account, unlike the one-second delayed
     * marking in loaderLoad.
     */
    public void setAsRead(long rowId)
    {
        MessageUtils.markAsRead(new long[] { rowId }, getContext(), account, appConf);
    }

    /**
     * Simple util to call #requestSync in #MailSyncAdapter
     */
    public static void requestSyncToServer(EnvelopeKey envkey, Account a, AppConf appConf, Context c)
    {
        // Builds the same bundle as the String overload below, but takes the folder from the
        // envelope key.
        Bundle b = new Bundle();
        b.putString("FOLDER_KEY", envkey.getFolder());
        b.putInt("SYNC_KEY", MailSyncAdapter.SYNC_COUNTERS | MailSyncAdapter.SYNC_OPLOG);
        MailSyncAdapter.requestSync(a, appConf.getContentAuthority(), b, c);
    }

    /**
     * Called by the move dialog; the checked row ids it passes are what get moved, not necessarily
     * the page on screen.
     */
    @Override public void onFolderSelected(Folder folder, long[] checkedEnvelopes)
    {
        moveMessagesTo(checkedEnvelopes, folder);
    }

    /**
     * Every row reads its envelope's source folder, then writes the move of its own message to the
     * op log and deletes the local copy. concat makes the delete wait until the log write
     * completes. merge runs the rows concurrently.
     */
    private void moveMessagesTo(final long[] rowIds, final Folder folder)
    {
        // Progress is shown before any query starts and is hidden by the completion or error
        // callback.
        loading.show();
        final String destFolder = folder.getFullname();
        // Account, authority and context are copied into locals, so the callbacks that run after
        // the move use the values from the moment it started, even if a later intent replaces the
        // fields.
        final Account account = this.account;
        final String authority = appConf.getContentAuthority();
        final Context c = getContext();
        // Both data sources are built directly for this move and bound to the current account
        // name.
        final RXEnvelopeDataSource dataSource = new RXEnvelopeDataSource(new EnvelopeDataSource(getContext(), account.name));
        final RXOpLogDataSource oplog = new RXOpLogDataSource(new OpLogDataSource(getContext(), account, appConf));
        final MessageActivity activity = this;

        // For each emission, one pipeline is built per row id; with rowIds {7, 9} that makes two
        // pipelines, merged below.
        subscriptions.add(dataSource.getMsgUidsByRowIds(rowIds).flatMap(msgUids -> {
            List<Observable<Void>> toBeMerged = new LinkedList<>();
            for (final long rowId : rowIds)
            {
                final Observable<Envelope> envelopeObs = dataSource.getEnvelopeByRowId(rowId);
                final Observable<Void> currentObs = envelopeObs.flatMap(envelope -> {
                    String srcFolder = envelope.getFolder();
                    long[] rowMsgUids = new long[] { envelope.getMsguid() };
                    return Observable.concat(
                        oplog.moveMessage(srcFolder, destFolder, rowMsgUids),
                        dataSource.deleteByMsgUids(srcFolder, rowMsgUids));
                });

                toBeMerged.add(currentObs);
            }

            return Observable.merge(toBeMerged);
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
        v -> {
            // Runs once for each item emitted: it requests a sync of the destination folder and
            // finishes the activity. The loading view hides on completion or error.
            requestSyncToServer(account, folder.getFullname(), authority, c);
            finish();
        },
        e -> {
            // On failure the screen stays open and the error is shown as a toast.
            loading.hide();
            activity.showExceptionToast(e);
        },
        loading::hide
        ));
    }

    /**
     * Asks the sync adapter to sync one folder: FOLDER_KEY names the folder, and SYNC_KEY carries
     * the counter and op-log flags OR-ed into one int.
     */
    public static void requestSyncToServer(Account a, String folder, String authority, Context c)
    {
        Bundle b = new Bundle();
        b.putString("FOLDER_KEY", folder);
        b.putInt("SYNC_KEY", MailSyncAdapter.SYNC_COUNTERS | MailSyncAdapter.SYNC_OPLOG);
        MailSyncAdapter.requestSync(a, authority, b, c);
    }

    /**
     * Returns the folder name from the intent, or null when that extra was absent.
     */
    @Nullable @Override public String selectedFolder()
    {
        return cursorFolderName;
    }

    /**
     * A fixed screen label that stays the same whatever message is shown.
     */
    @Override public String gemiusId()
    {
        return "Message View";
    }
}
