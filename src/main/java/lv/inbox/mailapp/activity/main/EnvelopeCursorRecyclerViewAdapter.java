/*
 * Binds rows of an email list from a database cursor. Each row becomes an Envelope, and a recycled
 * holder is filled with subject, sender or recipient, date, flags, selection checkbox, and either
 * an avatar or promotion styling. Selection is kept as a set of envelope ids that survives
 * rebinding. The adapter tracks the one swipe row that is open, so opening another row closes it.
 * Swiping left to the clamp hides and deletes a message, and swiping right toggles its read state,
 * both through caller-supplied listeners. Promotion styling comes from data passed in through
 * setPromotion and is applied on each bind.
 */
package lv.inbox.mailapp.activity.main;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.promotion.data.PromotionListResponse;
import lv.inbox.v2.promotion.data.ReadUnreadItemList;

import ru.rambler.libs.swipe_layout.SwipeLayout;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class EnvelopeCursorRecyclerViewAdapter extends CursorAdapter<EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder> {
    private static final String TAG = "EnvelopeCursorRecyclerViewAdapter";

    /**
     * Searched with Arrays.binarySearch, so entries must stay in ascending order; "INBOX/draft"
     * sorts before "INBOX/sent".
     */
    private static String[] SPECIAL_FOLDERS = new String[]{"INBOX/draft", "INBOX/sent"};
    private int layoutResourceId;
    private Context context;
    private String fullFolderName;
    private AppConf appConf;
    /**
     * Drawable resource id resolved from the theme once, in the constructor.
     */
    private final int iconAttachAttr;
    private final AvatarProvider avatarProvider;
    private final boolean isAvatarEnabled;
    private final OnItemClickListener listener;
    private final OnItemLongClickListener longClickListener;
    private final OnItemMarkRead markReadListener;
    private final OnItemDelete deleteListener;
    private final RXEnvelopeDataSource ds;
    private EnvelopeCursorAdapter.ItemCheckListener itemCheckListener;
    /**
     * Ids of envelopes the user has checked. They are keyed by id rather than position, so a
     * selection stays with the right message when rows are recycled or the cursor moves.
     */
    private Set<Long> mSelected = new HashSet<Long>();
    /**
     * Highest position animated so far; it starts at -1 so position 0 animates on its first bind.
     */
    private int lastPosition = -1;
    /**
     * Written by enableSwipe and read inside the swipe callbacks; volatile so a write from another
     * thread is seen.
     */
    private volatile boolean swipeEnable = true;
    private FragmentArgs fragArgs;
    /**
     * The swipe row opened last, if any; it is closed when another row begins swiping and by
     * close().
     */
    private SwipeLayout lastSwipeLayoutL;
    /**
     * Promotion definitions looked up by config value; null until setPromotion is called.
     */
    private PromotionListResponse promotionLiveData;


    public EnvelopeCursorRecyclerViewAdapter(int textViewResourceId, String fullFolderName, Context context, Cursor c, boolean autoQuery, AppConf appConf, AvatarProvider avatarProvider, Prefs prefs,
                                             OnItemClickListener listener, final EnvelopeCursorAdapter.ItemCheckListener itemCheckListener,
                                             OnItemLongClickListener longClickListener, OnItemDelete deleteListener, OnItemMarkRead markReadListener,
                                             RXEnvelopeDataSource ds, FragmentArgs fragArgs) {
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);

        this.layoutResourceId = textViewResourceId;
        this.context = context;
        this.fullFolderName = fullFolderName;
        this.appConf = appConf;
        this.avatarProvider = avatarProvider;
        // Resolves the theme's attachment icon, falling back to ic_action_attach when the
        // attribute has no resource; the TypedArray is recycled right after.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconAttach});
        this.iconAttachAttr = a.getResourceId(0, R.drawable.ic_action_attach);
        a.recycle();
        // Read only once here, so a change to the avatar preference takes effect only in a newly
        // built adapter.
        this.isAvatarEnabled = prefs.isAvatarsEnabled();

        this.listener = listener;
        this.itemCheckListener = itemCheckListener;
        this.longClickListener = longClickListener;
        this.deleteListener = deleteListener;
        this.markReadListener = markReadListener;
        this.ds = ds;
        this.fragArgs = fragArgs;
    }

    /**
     * Animates the open swipe row, if there is one, back to its closed position.
     */
    public void close() {
        if (lastSwipeLayoutL != null) {
            lastSwipeLayoutL.animateReset();
        }
    }

    /**
     * Flips the checked state of one envelope; calling it twice for the same id leaves the
     * selection as it was.
     */
    public void toggleSelection(long envelopeId) {
        selectView(envelopeId, !mSelected.contains(envelopeId));
    }

    public void enableSwipe(boolean set) {
        swipeEnable = set;
    }

    /**
     * Adds or removes the id, then redraws every row so each checkbox matches the set. Adding an
     * id that is already present, or removing one that is absent, changes nothing but still
     * redraws.
     */
    public void selectView(long envelopeId, boolean val) {
        if (val) {
            mSelected.add(envelopeId);
        } else {
            mSelected.remove(envelopeId);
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
     * selection without a redraw.
     */
    public Set<Long> getSelectedIds() {
        return mSelected;
    }

    @Override
    public EnvelopeHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Inflates with attachToRoot false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutResourceId, parent, false);
        return new EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder(view, parent);
    }

    @Override
    public int getItemCount() {
        // With no cursor the list is empty rather than failing.
        if (getCursor() != null)
            return getCursor().getCount();
        else
            return 0;
    }

    @Override
    public void onViewDetachedFromWindow(EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder holder) {
        // Stops any running slide-in and closes a half-open swipe, so the holder is clean when
        // reused.
        holder.view.clearAnimation();
        holder.swipeLayout.reset();
    }

    @Override
    public void onBindViewHolder(EnvelopeHolder holder, int position) {
        // Lets the superclass do the cursor binding, then animates rows that appear below the
        // furthest one already shown.
        super.onBindViewHolder(holder, position);

        setAnimation(holder.view, position);
    }

    /**
     * The envelope's unseen flag is passed as needMarkRead: an unread message asks to be marked
     * read, and a read one asks to be marked unread. The swipe row then animates closed.
     */
    private void toggleRead(final EnvelopeHolder holder, long envelopeId, boolean unseen) {

        markReadListener.onItemMarkRead(envelopeId, unseen, holder.view);
        holder.swipeLayout.animateReset();
    }

    @Override
    public void onBindViewHolder(final EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder holder, final Cursor cursor) {


        final Envelope envelope = EnvelopeHelper.cursorToEnvelope(cursor, this.appConf);
        // Column 0 holds the envelope id used for selection, the view tag and every listener
        // below.
        final long id = cursor.getLong(0);
        int position = cursor.getPosition();
        final boolean isUnseen = envelope.isUnseen();
        // Tags the row with its id so code holding only the view can identify the envelope.
        holder.view.setTag(id);

        // mark selected item
        holder.checkbox.setChecked(mSelected.contains(id));

        // Listeners are reassigned on every bind because holders are reused; each lambda captures
        // the envelope, position and id of this bind only.
        holder.item.setOnClickListener(view -> listener.onItemClick(envelope, position, id, view));
        holder.item.setOnLongClickListener(view -> {
            longClickListener.onItemLongClick(id, view);
            return true;
        });
        final EmailAddress fromByEnvelope = getFromByEnvelope(envelope);

        // Cleared first because a promotion branch below may have painted this recycled row with a
        // custom color.
        holder.view.setBackgroundColor(Color.TRANSPARENT); // reset new msg background
        // set message subject and sender
        String noSubject = "(" + context.getString(R.string.no_subject) + ")";

        // Switches the swipe panel between mark-as-read and mark-as-unread to match this state.
        holder.setUnread(envelope.isUnseen());

        holder.subject.setText(envelope.getSubjectWithDefault(noSubject));
        holder.from.setText(fromByEnvelope.toString());

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        Typeface typeface = Typeface.DEFAULT;

        // Unread rows get the from-list text color and a bold sender, while read rows get the
        // subject color. The same color is applied to sender, date and subject.
        if (envelope.isUnseen()) {
            theme.resolveAttribute(R.attr.colorTextFromMessageList, typedValue, true);
            typeface = Typeface.DEFAULT_BOLD;
        } else {
            theme.resolveAttribute(R.attr.colorTextSubjectMessageList, typedValue, true);
        }

        holder.from.setTextColor(typedValue.data);
        holder.date.setTextColor(typedValue.data);
        holder.subject.setTextColor(typedValue.data);
        holder.from.setTypeface(typeface);

        // set date and time
        if (AndroidUtils.isPreICS()) {
            // Before Ice Cream Sandwich the stored date string is shown unchanged; later versions
            // format the received time.
            holder.date.setText(envelope.getDateAsIs());
        } else {
            holder.date.setText(DateUtil.dateToString(envelope.getRecievedDateTime(), context));
        }

        // set icon attachment
        Drawable d;
        // When there is no attachment, a transparent drawable replaces the icon, so a reused row
        // never keeps an earlier message's clip icon.
        if (envelope.isHasAttachments()) {
            d = context.getDrawable(iconAttachAttr);
        } else {
            d = new ColorDrawable(Color.TRANSPARENT);
        }
        holder.attach.setImageDrawable(d);

        // set importance
        if (envelope.isImportant()) {
            // Limits the importance marker to 20 by 20 pixels when shown; otherwise the marker
            // takes no space.
            holder.isImportant.setVisibility(View.VISIBLE);
            holder.isImportant.setMaxHeight(20);
            holder.isImportant.setMaxWidth(20);
        } else {
            holder.isImportant.setVisibility(View.GONE);
        }

        // replied / forwarded / unseen flag
        holder.flag.setVisibility(View.VISIBLE);
        // Only one dot is shown, with this precedence: replied, then forwarded, then unread. For
        // example, an unread message that was answered shows the replied dot, and a read message
        // that was neither answered nor forwarded shows none.
        if (envelope.isAnswered()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.dot_replied));
        } else if (envelope.isForwarded()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.dot_forwarded));
        } else if (envelope.isUnseen()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.dot));
        } else {
            holder.flag.setVisibility(View.GONE);
        }

        // set checkbox selection
        holder.checkbox.setChecked(mSelected.contains(id));
        // Checkbox taps report the id to itemCheckListener; the adapter's own set is not changed
        // here.
        holder.checkbox.setOnClickListener(view -> itemCheckListener.onItemChecked(id));

        // The overlay exists only in some layouts. When present, it is raised above its siblings
        // so taps on it reach the same check handler as the checkbox.
        if (holder.overlay != null) {
            holder.overlay.bringToFront();
            holder.overlay.setClickable(true);
            holder.overlay.setOnClickListener(view -> itemCheckListener.onItemChecked(id));
        }


        // Enable both left and right swipe
        holder.swipeLayout.setSwipeEnabled(true);
        // Swiping is re-enabled on each bind because reaching the left clamp turns it off for this
        // holder.
        holder.swipeLayout.setLeftSwipeEnabled(true);
        holder.swipeLayout.setRightSwipeEnabled(true);


        // ================ Set listeners ====================
        holder.deleteButton.setOnClickListener(view -> doDelete(id, holder));
        // whole item clickable
        holder.deleteView.setOnClickListener(view -> doDelete(id, holder));

        // Both mark buttons and the whole left panel run the same toggle, using the read state
        // captured at bind time.
        holder.markView.setOnClickListener(view -> toggleRead(holder, id, isUnseen));
        holder.unMarkView.setOnClickListener(view -> toggleRead(holder, id, isUnseen));
        // whole item clickable
        holder.toggleView.setOnClickListener(view -> toggleRead(holder, id, isUnseen));

        holder.swipeLayout.setOnSwipeListener(new SwipeLayout.OnSwipeListener() {


            @Override
            public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {
                // With swiping turned off the gesture is undone at once, yet the row is still
                // recorded as the last one opened.
                if (!swipeEnable) {
                    swipeLayout.reset();
                }
                toggle(swipeLayout);
            }

            @Override
            public void onSwipeClampReached(SwipeLayout swipeLayout, boolean toRight) {
                // A left swipe that reaches its clamp disables further swiping on this row, since
                // the row is being deleted; a right swipe toggles read state instead. Either way,
                // the row no longer counts as open.
                if (! toRight) {

                    swipeLayout.setSwipeEnabled(false);
                    doDelete(id, holder);
                } else {
                    toggleRead(holder, id, isUnseen);
                }
                lastSwipeLayoutL = null;
            }

            @Override
            public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                Timber.tag(TAG).d("onLeftStickyEdge, moveToRight: " + moveToRight);
                // Only movement to the right counts as opening this row; movement to the left is
                // just logged.
                if (!moveToRight) {
                    return;
                }

                toggle(swipeLayout);
            }

            @Override
            public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
                // Only logged; reaching the right sticky edge triggers no action.
                Timber.tag(TAG).d("onRightStickyEdge, moveToRight: " + moveToRight);

            }

            private void toggle(SwipeLayout swipeLayout) {
                // Keeps at most one row open: when a different row starts opening, the previous
                // one closes with an animation.
                if (lastSwipeLayoutL != null && lastSwipeLayoutL != swipeLayout) {
                    Timber.tag(TAG).d("doing reset");
                    lastSwipeLayoutL.animateReset();
                }
                lastSwipeLayoutL = swipeLayout;
            }
        });
        try {

            // Promotion styling applies only when the envelope carries a config other than "0"
            // that has an entry in promotionLiveData. Unread and read messages use separate icon,
            // background and text color values. Any exception in this block falls back to the
            // normal avatar, for example a null promotionLiveData before setPromotion, or
            // Color.parseColor rejecting a value.
            if (envelope.getPromotion().getConfig() != null && !envelope.getPromotion().getConfig().equals("0")) {
                if(envelope.isUnseen() && isEnvelopeContainsPromotion(envelope, promotionLiveData)){
                    ReadUnreadItemList promoObject = getPromotionObject(promotionLiveData, envelope);
                    // A promotion icon URL is loaded with Picasso into the avatar slot and keeps
                    // the avatar's check-on-tap behaviour; with no URL, the regular avatar is
                    // used.
                    Optional.ofNullable(promoObject.getUnRead().getIcoUnread()).
                            ifPresentOrElse(
                                                promoUrl -> {
                                                    Picasso.get().load(promoUrl).into(holder.avatar);
                                                    holder.avatar.setOnClickListener(view -> itemCheckListener.onItemChecked(id));
                                                },
                                                () -> avatarLoad(holder,fromByEnvelope,id)
                                    );
                    Optional.ofNullable(promoObject).flatMap(item -> Optional.ofNullable(item.getUnRead().getBackgroundUnread())).ifPresent(
                            backgroundColor -> holder.view.setBackgroundColor(Color.parseColor(backgroundColor))

                    );
                    // With no promotion text color, the theme colors set above stay in place.
                    Optional.ofNullable(promoObject).flatMap(item -> Optional.ofNullable(item.getUnRead().getTextUnread())).ifPresentOrElse(
                            textColor -> {
                                            holder.subject.setTextColor(Color.parseColor(textColor));
                                            holder.from.setTextColor(Color.parseColor(textColor));
                                         },
                                            ()-> {
                                         });
                }else if(isEnvelopeContainsPromotion(envelope, promotionLiveData)){
                    ReadUnreadItemList promoObject = getPromotionObject(promotionLiveData, envelope);
                    Optional.ofNullable(promoObject.getRead().getIcoRead()).
                            ifPresentOrElse(
                                    promoUrl -> {
                                        Picasso.get().load(promoUrl).into(holder.avatar);
                                        holder.avatar.setOnClickListener(view -> itemCheckListener.onItemChecked(id));
                                    },
                                    () -> avatarLoad(holder,fromByEnvelope,id)
                            );
                    Optional.ofNullable(promoObject).flatMap(item -> Optional.ofNullable(item.getRead().getBackgroundRead())).ifPresent(
                            backgroundColor -> holder.view.setBackgroundColor(Color.parseColor(backgroundColor))
                    );
                    Optional.ofNullable(promoObject).flatMap(item -> Optional.ofNullable(item.getRead().getTextRead())).ifPresentOrElse(
                            textColor -> {
                                holder.subject.setTextColor(Color.parseColor(textColor));
                                holder.from.setTextColor(Color.parseColor(textColor));
                            },
                            ()-> {
                            });
                }else{
                    // A config with no matching promotion entry gets the regular avatar.
                    avatarLoad(holder,fromByEnvelope,id);
                }

            } else {
                avatarLoad(holder,fromByEnvelope,id);
            }

        }catch (Exception e){
            avatarLoad(holder,fromByEnvelope,id);
        }



    }
    /**
     * Only stores the data; rows pick it up the next time they are bound.
     */
    public void setPromotion(PromotionListResponse promotion){
        this.promotionLiveData = promotion;
    }

    private ReadUnreadItemList getPromotionObject(PromotionListResponse promotion, Envelope envelope){
        // Copies the response through a Gson JSON tree into a new object, then looks up the entry
        // keyed by the envelope's promotion config.
        JsonObject jsonResult = new Gson().toJsonTree(promotion).getAsJsonObject();
        PromotionListResponse buff = new Gson().fromJson(jsonResult, PromotionListResponse.class);
        return buff.getApp_promotion().get(envelope.getPromotion().getConfig());
    }

    private void avatarLoad(EnvelopeHolder holder, EmailAddress fromByEnvelope, long id){
        // Avatars load only when the preference was on at construction. The avatar view may be
        // absent from the layout, so it is checked for null in both branches. Tapping the avatar
        // checks the row, just like the checkbox.
        if (isAvatarEnabled) {
            if (holder.avatar != null) {
                avatarProvider.loadInto(fromByEnvelope, holder.avatar);
                holder.avatar.setOnClickListener(view -> itemCheckListener.onItemChecked(id));
            }
        } else {
            if (holder.avatar != null) {
                holder.avatar.setVisibility(View.GONE);
            }
        }
    }

    private boolean isEnvelopeContainsPromotion(Envelope envelope, PromotionListResponse liveDataPromotion){
        // True when the response has an entry under the envelope's config value.
        return (liveDataPromotion.getApp_promotion().get(envelope.getPromotion().getConfig())) != null;
    }


    private void doDelete(long id, EnvelopeHolder holder) {
        // If the fragment is listing messages from a push, the id is removed from that list first.
        if (EnvelopeListFragment.isShowingRecentFromPush(fragArgs.getNewIdsFromPush())) {
            fragArgs.deleteShowingIdFromPush(id);
        }
        // Marks the envelope hidden in the data source off the main thread and logs on the main
        // thread when done. The listener below is called straight away, without waiting for this.
        ds.setEnvelopeState(id, EnvelopeTable.STATE_HIDDEN).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).forEach(
                        e -> Timber.tag(TAG).d("Hidden: " + id)
                );
        deleteListener.onItemDelete(id, holder.view);
    }

    private EmailAddress getFromByEnvelope(Envelope envelope) {
        EmailAddress[] addresses;

        // A negative result means the folder is neither drafts nor sent, so the first sender is
        // shown; in those two folders the first recipient is shown instead. For example,
        // "INBOX/sent" is found at index 1, so getTo() is used.
        if (Arrays.binarySearch(SPECIAL_FOLDERS, fullFolderName) < 0) {
            addresses = envelope.getFroms();
        } else {
            addresses = envelope.getTo();
        }

        // An empty address list yields a placeholder with the localized unknown name.
        if (addresses.length > 0) {
            return addresses[0];
        } else {
            return new EmailAddress(context.getString(R.string.unknown), "unknown@unknown");
        }
    }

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

    public interface OnItemClickListener {
        void onItemClick(Envelope item, long position, long envelopeId, View view);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(long envelopeId, View view);
    }

    public interface OnItemMarkRead {
        /**
         * needMarkRead carries the envelope's unseen flag from bind time.
         */
        void onItemMarkRead(long envelopeId, boolean needMarkRead, View view);
    }

    public interface OnItemDelete {
        void onItemDelete(long envelopeId, View view);
    }

    /**
     * Caches the row's child views so each bind avoids lookups; overlay and avatar may be null
     * when the layout lacks them.
     */
    public static class EnvelopeHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView subject;
        public final TextView from;
        public final TextView date;
        public final ImageView attach;
        public final CheckBox checkbox;
        public final ImageView isImportant;
        public final ImageView flag;
        public final SwipeLayout swipeLayout;
        public final View deleteView;
        public final ImageView deleteButton;
        public final ImageView markView;
        public final ImageView unMarkView;
        public final TextView markText;
        public final View toggleView;
        public final View item;
        // optional fields
        public ImageView overlay;
        public ImageView avatar;
        public final ViewGroup parent;

        public EnvelopeHolder(View row, ViewGroup parent) {
            super(row);

            this.view = row;
            this.subject = row.findViewById(R.id.textSubject);
            this.from = row.findViewById(R.id.textFrom);
            this.date = row.findViewById(R.id.testDate);
            this.attach = row.findViewById(R.id.message_list_item_attachemt);
            this.checkbox = row.findViewById(R.id.message_selected_checkbox);
            this.isImportant = row.findViewById(R.id.flag_important);
            this.flag = row.findViewById(R.id.message_flag);
            // These lookups use itemView, which is the same row view passed to super.
            this.swipeLayout = itemView.findViewById(R.id.swipe_layout);
            this.deleteView = itemView.findViewById(R.id.right_view);
            this.deleteButton = itemView.findViewById(R.id.delete_button);
            this.markView = itemView.findViewById(R.id.mark_button);
            this.unMarkView = itemView.findViewById(R.id.unmark_button);
            this.markText = itemView.findViewById(R.id.mark_text);
            this.toggleView = itemView.findViewById(R.id.left_view);
            this.item = itemView.findViewById(R.id.message_list_item);

            try {
                this.overlay = row.findViewById(R.id.checkbox_overlay);
            } catch (Throwable t) {
            }
            try {
                this.avatar = row.findViewById(R.id.avatar);
            } catch (Throwable t) {
            }

            this.parent = parent;

        }

        /**
         * An unread row offers "mark as read" and shows the unmark button; a read row offers "mark
         * as unread" and shows the mark button.
         */
        public void setUnread(boolean unread) {
            if (unread) {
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


}
