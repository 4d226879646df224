/*
 * Binds outbox rows from a cursor into a RecyclerView list. Each bind turns the current cursor row
 * into an OutboxItem and fills a row holder with recipients, subject, last try date, attachment
 * icon, avatar, and a warning icon for failed sends. Selection is kept as a set of row ids,
 * changed through toggleSelection, selectView and removeSelection, each of which rebinds all rows.
 * Taps, long taps and checks are passed to the three listener interfaces with the row id. Tapping
 * a failed row's warning area opens a dialog showing its last error.
 */
package lv.inbox.mailapp.activity.outbox;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import javax.mail.inbox.InternetAddress;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.outbox.OutboxHelper;
import lv.inbox.mailapp.dal.outbox.OutboxItem;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;

import ru.rambler.libs.swipe_layout.SwipeLayout;

public class OutboxCursorAdapter extends CursorAdapter<OutboxCursorAdapter.OutboxItemHolder> {

    private static String SPECIAL_FOLDERS[] = new String[]{"INBOX/draft",
            "INBOX/sent"};
    private static final String TAG = OutboxCursorAdapter.class.getName();
    /**
     * Layout inflated for every row in onCreateViewHolder.
     */
    private int layoutResourceId;
    private Context context;
    private String fullFolderName;
    private AppConf appConf;
    private final AvatarProvider avatarProvider;
    /**
     * Drawable resource for the attachment icon, resolved from the theme once in the constructor.
     */
    private final int iconAttachAttr;
    /**
     * Read from prefs only at construction, so a change to the avatar setting shows only in an
     * adapter created afterwards.
     */
    private final boolean isAvatarEnabled;
    private final OnItemClickListener listener;
    private ItemCheckListener itemCheckListener;
    private final OnItemLongClickListener longClickListener;
    private final RXOutboxDataSource ds;
    private Prefs prefs;


    /**
     * Holds row ids.
     */
    private Set<Long> mSelected = new HashSet<>();

    /**
     * Highest position animated so far; starting at -1 means position 0 counts as new and slides
     * in.
     */
    private int lastPosition = -1;
    private volatile boolean swipeEnable = true;

    public void enableSwipe(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    public void toggleSelection(long id) {
        selectView(id, !mSelected.contains(id));
    }

    public void selectView(long id, boolean value) {
        if (value) {
            mSelected.add(id);
        } else {
            mSelected.remove(id);
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelected.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller alter the adapter's
     * selection without notifying the list.
     */
    public Set<Long> getSelectedIds() {
        return mSelected;
    }

    public OutboxCursorAdapter(int textViewResourceId, String fullFolderName,
                               Context context, Cursor c, boolean autoRequery, AppConf appConf,
                               AvatarProvider avatarProvider, Prefs prefs,
                               OnItemClickListener listener,
                               ItemCheckListener itemCheckListener, OnItemLongClickListener longClickListener,
                               RXOutboxDataSource ds) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        layoutResourceId = textViewResourceId;
        this.context = context;
        this.fullFolderName = fullFolderName;
        this.appConf = appConf;
        this.avatarProvider = avatarProvider;
        // Resolves the theme's iconAttach attribute, falling back to ic_action_attach when the
        // theme does not set it; the TypedArray is recycled right after, as the platform requires.
        TypedArray attr = context.getTheme().obtainStyledAttributes(
                new int[]{R.attr.iconAttach});
        iconAttachAttr = attr.getResourceId(0, R.drawable.ic_action_attach);
        attr.recycle();
        this.isAvatarEnabled = prefs.isAvatarsEnabled();
        this.listener = listener;
        this.itemCheckListener = itemCheckListener;
        this.longClickListener = longClickListener;
        this.ds = ds;
        this.prefs = prefs;
    }


    @Override
    public OutboxCursorAdapter.OutboxItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater vi = LayoutInflater.from(viewGroup.getContext());
        return new OutboxItemHolder(vi.inflate(layoutResourceId, viewGroup, false), viewGroup);
    }

    /**
     * A null cursor gives an empty list rather than an exception.
     */
    @Override
    public int getItemCount() {
        if (this.getCursor() != null) {
            return this.getCursor().getCount();
        }
        return 0;
    }

    /**
     * Stops any running slide-in and snaps the swipe layout closed, so a recycled row does not
     * come back mid-animation or half swiped.
     */
    @Override
    public void onViewDetachedFromWindow(OutboxItemHolder holder) {
        holder.view.clearAnimation();
        holder.swipeLayout.reset();
    }

    @Override
    public void onBindViewHolder(final OutboxItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        setAnimation(holder.view, position);
    }

    private void toggleRead(OutboxItemHolder holder, long id) {
        holder.swipeLayout.animateReset();
    }

    @Override
    public void onBindViewHolder(final OutboxItemHolder holder, Cursor cursor) {

        // Row data comes from OutboxHelper.cursorToItem, while the row id is read directly from
        // column 0 of the cursor and then used for the tag, the selection and all listener
        // callbacks.
        final OutboxItem item = OutboxHelper.cursorToItem(cursor, new Gson());
        final long id = cursor.getLong(0);

        final String lastError = item.getLastError();
        // The position is captured now because the cursor moves on to other rows after this bind;
        // the item click lambda below uses this value.
        final int position = cursor.getPosition();

        StringBuilder sb = new StringBuilder();

        // A comma and space follow every recipient, including the last, so two recipients A and B
        // show as "A, B, ", and an item with no recipients shows an empty line.
        for (InternetAddress inetaddr : item.getTos()) {
            sb.append(inetaddr.toUnicodeString()).append(", ");
        }

        holder.to.setText(sb.toString());
        // A null or empty subject is replaced by the no_subject string in parentheses.
        holder.subject.setText(
                (item.getSubject() != null && !item.getSubject().equals(""))
                        ? item.getSubject()
                        : "(" + context.getString(R.string.no_subject) + ")");
        holder.date.setText(DateUtil.dateToString(item.getLastTry(), context));
        holder.view.setTag(id);
        holder.lastError.setImageResource(R.drawable.warning_icon);
        // The click listener is attached on every bind but enabled only for failed items below, so
        // other rows ignore taps.
        holder.clickableZone.setOnClickListener(v -> showLastError(lastError));

        // the warning icon is only shown for failed items
        if (item.getStatus() != OutboxItem.STATUS_FAILED) {

            holder.lastError.setVisibility(View.GONE);
            holder.lastError.setEnabled(false);
            holder.clickableZone.setEnabled(false);

        } else {

            // Both the icon and the zone must be turned back on here, because a recycled holder
            // may come from a row that had them turned off.
            holder.lastError.setVisibility(View.VISIBLE);
            holder.lastError.setEnabled(true);
            holder.clickableZone.setEnabled(true);

        }

        // Compact mode doubles the icon size, and the cast applies before the multiplication, so a
        // 12.5 px dimension becomes 12 and then 24. Outside compact mode the layout params are
        // left as they are.
        if (prefs.isListInCompactMode()) {
            holder.lastError.getLayoutParams().height = (int)
                    context.getResources().getDimension(R.dimen.warning_icon_height) * 2;
            holder.lastError.getLayoutParams().width = (int)
                    context.getResources().getDimension(R.dimen.warning_icon_width) * 2;
        }

        holder.checkbox.setChecked(mSelected.contains(id));

        // Clicks report the position captured at bind time and the row id. Long clicks always
        // return true, so the event counts as handled and no plain click follows.
        holder.item.setOnClickListener(v -> listener.onItemClick(position, id, v));
        holder.item.setOnLongClickListener(v -> {
            longClickListener.onItemLongClick(id, v);
            return true;
        });

        EmailAddress emailAddress;

        // The avatar is keyed on the first recipient, or on the fixed address unknown@unknown when
        // the item has no recipients.
        emailAddress = new EmailAddress(null,
                (item.getTos().length > 0)
                        ? item.getTos()[0].getAddress()
                        : "unknown@unknown");

        // avatar is null when the row layout lacks that view; tapping the avatar sends the row id
        // to itemCheckListener, as the checkbox does.
        if (this.isAvatarEnabled && holder.avatar != null) {
            avatarProvider.loadInto(emailAddress, holder.avatar);
            holder.avatar.setOnClickListener(v -> itemCheckListener.onItemChecked(id));
        } else if (holder.avatar != null) {
            holder.avatar.setVisibility(View.GONE);
        }

        Typeface font = Typeface.DEFAULT;

        holder.to.setTypeface(font);

        Drawable attachImage;

        // A transparent drawable replaces any attachment icon left over from a recycled row.
        if (item.hasAttachment()) {
            attachImage = context.getDrawable(iconAttachAttr);
        } else {
            attachImage = new ColorDrawable(
                    Color.TRANSPARENT);
        }
        holder.attach.setImageDrawable(attachImage);
        holder.flag.setVisibility(View.VISIBLE);


        /*
         * important check box is on all messages always
         */
        holder.checkbox.setChecked(mSelected.contains(id));
        // Checkbox and overlay taps both send only the row id to itemCheckListener, which decides
        // what selection change follows.
        holder.checkbox.setOnClickListener(v -> itemCheckListener
                .onItemChecked(id));
        if (holder.overlay != null) {
            // The overlay is raised above its siblings and made clickable, so taps on it reach
            // this listener rather than the views beneath.
            holder.overlay.bringToFront();
            holder.overlay.setClickable(true);
            holder.overlay.setOnClickListener(v -> itemCheckListener
                    .onItemChecked(id));
        }

        // Swiping is turned off for every outbox row on each bind.
        holder.swipeLayout.setSwipeEnabled(false);

        holder.markView.setOnClickListener(
                v -> toggleRead(holder, id));
        holder.unMarkView.setOnClickListener(
                v -> toggleRead(holder, id));
        holder.toggleView.setOnClickListener(
                v -> toggleRead(holder, id));

    }

    /**
     * Shows the stored last error text in a dialog titled with the error string, with an OK button
     * that only dismisses it.
     */
    private void showLastError(String lastError) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.error);
        builder.setMessage(lastError);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * lastPosition only grows, so each position animates at most once per adapter. For example,
     * after positions 0 to 5 are bound, binding 6 slides in and sets lastPosition to 6, while
     * rebinding 3 when scrolling back does not animate.
     */
    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public void onContentChanged() {

    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search for them
     * again.
     */
    public static class OutboxItemHolder extends RecyclerView.ViewHolder {
        public final TextView to;
        public final TextView subject;
        public ImageView avatar;
        public ImageView overlay;
        public final TextView date;
        public final ImageView attach;
        public final CheckBox checkbox;
        public final ImageView flag;
        public final View view;
        public ProgressBar progressIcon;
        public ImageView lastError;
        public ImageView clickableZone;

        public final SwipeLayout swipeLayout;
        public final View deleteView, toggleView, item;
        public final ImageView deleteButton;
        public final ImageView markView, unMarkView;
        public final TextView markText;

        public final ViewGroup parent;


        public OutboxItemHolder(View row, ViewGroup parent) {
            super(row);
            view = row;
            subject = row.findViewById(R.id.textSubject);
            to = row.findViewById(R.id.textFrom);
            date = row.findViewById(R.id.testDate);
            attach = row.findViewById(R.id.message_list_item_attachemt);
            checkbox = row.findViewById(R.id.message_selected_checkbox);
            flag = row.findViewById(R.id.message_flag);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            deleteView = itemView.findViewById(R.id.right_view);
            deleteButton = itemView.findViewById(R.id.delete_button);
            lastError = itemView.findViewById(R.id.flag_important);
            clickableZone = itemView.findViewById(R.id.clickable_zone);

            markView = itemView.findViewById(R.id.mark_button);
            unMarkView = itemView.findViewById(R.id.unmark_button);
            markText = itemView.findViewById(R.id.mark_text);
            toggleView = itemView.findViewById(R.id.left_view);
            item = itemView.findViewById(R.id.message_list_item);
            // overlay and avatar are optional in the row layout; findViewById returns null when
            // the id is absent, leaving the field null, and the bind code checks for that.
            try {
                overlay = row.findViewById(R.id.checkbox_overlay);
            } catch (Throwable ignored) {
            }
            try {
                avatar = row.findViewById(R.id.avatar);
            } catch (Throwable ignored) {
            }

            this.parent = parent;
        }

        /**
         * Switches the mark text and which of the mark and unmark buttons is visible; true treats
         * the row as unread, showing mark_as_read and the unmark button.
         */
        public void setUnread(boolean value) {
            if (value) {
                markText.setText(R.string.mark_as_read);
                unMarkView.setVisibility(View.VISIBLE);
                markView.setVisibility(View.GONE);
            } else {
                markText.setText(R.string.mark_as_unread);
                unMarkView.setVisibility(View.GONE);
                markView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a new formatter on each call, using the default locale and the fixed pattern
     * yyyy-MM-dd HH:mm.
     */
    private SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm");
    }

    public interface OnItemClickListener {
        void onItemClick(long position, long id, View view);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(long id, View view);
    }

    public interface ItemCheckListener {
        /**
         * Called with the row id.
         */
        public void onItemChecked(long id);
    }
}
