/*
 * Turns each row of a message cursor into a MessageFragment page of a swipeable viewer and reports
 * which page is on screen. getItem moves the cursor to the page position and packs that row's
 * envelope, its row id and the launching intent's FROM_MAIN_ACTIVITY flag into fragment arguments.
 * When the pager makes a page primary, setPrimaryItem reads those arguments back and stores the
 * row id in the activity's intent. It then sends a "page X of Y" title to the listener and asks
 * the activity to mark an unseen message read. setCursor must be called before the pager first
 * asks for a count or a page.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;

/**
 * {@link FragmentStatePagerAdapter} for handling message viewer pages
 */
public class MessagePagerAdapter
        extends FragmentStatePagerAdapter {

    /**
     * Fully qualified class name, used as the log tag.
     */
    private static final String TAG =
            MessagePagerAdapter.class.getName();

    private final MessageActivity activity;
    /**
     * getCount and getItem read this directly, so it has to be set through setCursor before the
     * pager first queries the adapter.
     */
    private Cursor cursor;
    private MessageFragment currentFragment;
    private TitleUpdateListener titleUpdateListener;
    private AppConf appConf;

    /**
     * Stays -1 until setCurrentItem gives a position. While it is negative, setPrimaryItem does
     * nothing beyond the super call, so no title update and no mark-as-read happens. Only its sign
     * is ever checked.
     */
    private int currentItem = -1;
    private Context originalContext;
    private final Account account;

    public void setCursor(Cursor mCursor) {
        cursor = mCursor;
    }

    /**
     * Set {@link TitleUpdateListener}
     * {@link TitleUpdateListener} will be notified on page item swipe as current item will be changed
     * This is needed to update page X of Y text, as {@link #getPageTitle(int)} return new title
     * @param titleUpdateListener new {@link TitleUpdateListener}
     */
    public void setTitleUpdateListener(TitleUpdateListener titleUpdateListener) {
        this.titleUpdateListener = titleUpdateListener;
    }

    /**
     * Receives the page title built by getPageTitle each time a page becomes primary.
     */
    public interface TitleUpdateListener {
        void onTitleUpdate(CharSequence title);
    }

    public MessagePagerAdapter(MessageActivity activity, FragmentManager fm, AppConf aConf, Account account, Context originalContext) {
        super(fm);

        this.activity = activity;
        this.appConf = aConf;
        this.account = account;
        this.originalContext = originalContext;
    }

    public  MessageFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentItem(int selectedPosition) {
        currentItem = selectedPosition;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        if (currentItem < 0) {
            return;
        }

        // The object is the page fragment the pager built from getItem, which is why the cast to
        // MessageFragment holds.
        currentFragment = (MessageFragment) object;

        if (currentFragment == null) {
            Log.e(TAG, "Current fragment is null");
            return;
        }

        Bundle args = currentFragment.getArguments();

        if (args == null) {
            Log.e(TAG, "Recieved null arguments");
            return;
        }

        long visibleEnvelopeRowId =
                args.getLong(EnvelopeListFragment.ENVELOPE_ROWID);

        Envelope visibleEnvelope =
                (Envelope) currentFragment.getArguments().getSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE);

        // Records the visible message's row id in the activity's intent, so later readers of the
        // intent see the page now shown rather than the one first opened.
        activity.getIntent().putExtra(EnvelopeListFragment.ENVELOPE_ROWID, visibleEnvelopeRowId);

        CharSequence title = getPageTitle(position);

        if (titleUpdateListener != null) {
            titleUpdateListener.onTitleUpdate(title);
        }

        // Only a message still flagged unseen whose fragment is attached and visible is marked
        // read, so a fragment that is not yet added or shown is left alone.
        if (visibleEnvelope.isUnseen() && currentFragment.isAdded() &&
                currentFragment.isVisible()) {
            activity.setAsRead(visibleEnvelopeRowId);
        }
    }

    @Override
    public Fragment getItem(final int position) {
        // Positions the cursor on the requested row; both the envelope and the "_id" column below
        // are read from that row, so nothing may move the cursor between these calls.
        cursor.moveToPosition(position);
        Envelope envelope =
                EnvelopeHelper.cursorToEnvelope(cursor, appConf);
        long rowid =
                cursor.getLong(cursor.getColumnIndex("_id"));

        // Defaults to false when the launching intent lacks the extra.
        boolean fromMainActivity = activity.getIntent().getBooleanExtra(EnvelopeListFragment.FROM_MAIN_ACTIVITY, false);

        FragmentArgs.ArgBuilder argBuilder = FragmentArgs.ArgBuilder.newInstance();
        argBuilder
                .setAccount(account)
                .setEnvelope(envelope)
                .setEnvelopeRowId(rowid)
                .setFolder(envelope.getFolder())
                .setMsgUID(envelope.getMsguid())
                .setIsFromMainActivity(fromMainActivity);

        return MessageFragment.newInstance(argBuilder, originalContext);
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are zero based, so one is added: position 2 with 10 rows gives "3 " + the
        // localized R.string.of text + " 10".
        return (position + 1) + " " + activity.getResources().getString(R.string.of) + " " + getCount();
    }
}
