/*
 * Binds rows of an envelope cursor to list items showing sender or recipient, subject, date,
 * attachment, importance and status icons, plus a selection checkbox. newView inflates a row and
 * caches its child views in an EnvelopeHolder stored as the row tag; bindView reads that holder
 * back and fills it from the Envelope built from the current cursor row. Selection is a set of row
 * ids from cursor column 0 kept in mSelected. Checkbox clicks and selectAll hand ids to the
 * ItemCheckListener, which must be set before either runs, and the selection methods refresh the
 * list through notifyDataSetChanged.
 */
package lv.inbox.mailapp.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;

public class EnvelopeCursorAdapter extends CursorAdapter {
    /**
     * Folders whose rows show the recipient instead of the sender; getFromByEnvelope looks them up
     * with Arrays.binarySearch, so the entries must stay sorted ("INBOX/draft" sorts before
     * "INBOX/sent").
     */
    private static String[] SPECIAL_FOLDERS = {"INBOX/draft", "INBOX/sent"};
    private Context context;
    private static final String TAG = EnvelopeCursorAdapter.class.getName();
    private int layoutResourceId;
    private String fullFolderName;
    private AppConf appConf;
    private final AvatarProvider avatarProvider;
    private ItemCheckListener itemCheckListener;
    /**
     * Ids of checked rows; getSelectedIds returns this set itself, so callers see later changes to
     * it.
     */
    private Set<Long> mSelected = new HashSet<Long>();
    private final int iconAttachAttr;
    private final boolean isAvatarEnabled;

    @SuppressWarnings("deprecation")
    public EnvelopeCursorAdapter(int layoutResourceId, String fullFolderName, Context context,
                                 Cursor c, boolean autoRequery, AppConf appConf, AvatarProvider avatarProvider, Prefs prefs) {
        super(context, c, autoRequery);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.fullFolderName = fullFolderName;
        this.appConf = appConf;
        this.avatarProvider = avatarProvider;
        // Resolves the theme's attach icon once; if the theme does not define it, ic_action_attach
        // is used, and the TypedArray is recycled right after reading.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{R.attr.iconAttach});
        iconAttachAttr = a.getResourceId(0, R.drawable.ic_action_attach);
        a.recycle();
        // The avatar preference is read only once, so a change applies only to adapters created
        // afterwards.
        isAvatarEnabled = prefs.isAvatarsEnabled();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The cast requires the context to be an Activity; any other Context fails with
        // ClassCastException.
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);

        EnvelopeHolder holder = new EnvelopeHolder();
        holder.subject = row.findViewById(R.id.textSubject);
        holder.from = row.findViewById(R.id.textFrom);
        holder.date = row.findViewById(R.id.testDate);
        holder.attach = row.findViewById(R.id.message_list_item_attachemt);
        holder.checkbox = row.findViewById(R.id.message_selected_checkbox);
        holder.isImportant = row.findViewById(R.id.flag_important);
        holder.flag = row.findViewById(R.id.message_flag);
        try {
            holder.avatar = row.findViewById(R.id.avatar);
        } catch (Throwable ignore) {
            // the avatar is optional; without it the holder keeps no avatar view
        }
        holder.parent = parent;

        // Keeping the child views in the tag lets bindView reuse them without repeated
        // findViewById calls.
        row.setTag(holder);

        return row;
    }

    @Override
    public void bindView(final View row, Context context, final Cursor cursor) {
        // Skips binding when the cursor sits past the last row, where reading columns would fail.
        if (cursor.isAfterLast()) {
            return;
        }
        Envelope msg = EnvelopeHelper.cursorToEnvelope(cursor, appConf);

        EnvelopeHolder holder = (EnvelopeHolder) row.getTag();
        EmailAddress from = getFromByEnvelope(msg);
        // Layouts without an avatar view leave holder.avatar null, and both branches are skipped.
        if (isAvatarEnabled && holder.avatar != null) {
            avatarProvider.loadInto(from, holder.avatar);
        } else if (holder.avatar != null) {
            holder.avatar.setVisibility(View.GONE);
        }


        // no subject specified by user
        String noSubject = "(" + context.getString(R.string.no_subject) + ")";
        holder.subject.setText(msg.getSubjectWithDefault(noSubject));

        // Older platforms show the raw date string; newer ones format the received time through
        // DateUtil.
        if (AndroidUtils.isPreICS()) {
            holder.date.setText(msg.getDateAsIs());
        } else {
            holder.date.setText(DateUtil.dateToString(msg.getRecievedDateTime(), context));
        }
        holder.from.setText(from.toString());

        Typeface typeface = Typeface.DEFAULT;
        // Every row sets all three typefaces, bold when unread, so a recycled row never keeps a
        // style from its previous message.
        if (msg.isUnseen()) {
            typeface = Typeface.DEFAULT_BOLD;
        }
        holder.date.setTypeface(typeface);
        holder.from.setTypeface(typeface);
        holder.subject.setTypeface(typeface);

        // A transparent drawable is set when there are no attachments, which clears an icon left
        // over from a recycled row.
        Drawable attachDrawable = (msg.isHasAttachments())
                ? context.getResources().getDrawable(iconAttachAttr)
                : new ColorDrawable(Color.TRANSPARENT);

        holder.attach.setImageDrawable(attachDrawable);
        if (msg.isImportant()) {
            holder.isImportant.setVisibility(View.VISIBLE);
            holder.isImportant.setMaxHeight(20);
            holder.isImportant.setMaxWidth(20);
        } else {
            holder.isImportant.setVisibility(View.GONE);
        }

        // Visibility is reset first because a recycled row may have been hidden. Precedence is
        // replied, then forwarded, then unread: a message that is both answered and unseen shows
        // the reply icon.
        holder.flag.setVisibility(View.VISIBLE);
        if (msg.isAnswered()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_reply));
        } else if (msg.isForwarded()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_forwarded));
        } else if (msg.isUnseen()) {
            holder.flag.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_unread));
        } else {
            holder.flag.setVisibility(View.GONE);
        }

        // Column 0 is read as the row id, the same column selectAll reads, so both paths agree on
        // ids.
        final long id = cursor.getLong(0);
        holder.checkbox.setChecked(mSelected.contains(id));
        // The next bind sets the checkbox from mSelected, so a click changes the lasting state
        // only if the listener updates the selection, for example through toggleSelection.
        holder.checkbox.setOnClickListener(v -> itemCheckListener.onItemChecked(id));
    }

    private EmailAddress getFromByEnvelope(Envelope msg) {
        EmailAddress[] froms;
        // binarySearch returns a negative value for a folder outside SPECIAL_FOLDERS, so ordinary
        // folders show the first sender while draft and sent show the first recipient.
        if (Arrays.binarySearch(SPECIAL_FOLDERS, fullFolderName) < 0) {
            froms = msg.getFroms();
        } else {
            froms = msg.getTo();
        }

        if (froms.length > 0) {
            return froms[0];
        }
        // When the chosen list is empty, a placeholder address with the localized unknown name is
        // shown.
        return new EmailAddress(context.getString(R.string.unknown), "unknown@unknown");
    }

    public void setItemCheckListener(ItemCheckListener listener) {
        itemCheckListener = listener;
    }

    public void toggleSelection(long id) {
        selectView(id, !(mSelected.contains(id)));
    }

    public void selectView(long id, boolean value) {
        if (value)
            mSelected.add(id);
        else
            mSelected.remove(id);

        // The whole list is refreshed so that visible checkboxes reflect the new set.
        notifyDataSetChanged();

    }

    public void selectAll() {
        Cursor cursor = getCursor();
        // Clears the set, then walks every row from the first and passes each id to the listener
        // rather than adding it here. The set fills only if the listener selects those ids, and
        // the cursor is left after the last row.
        cursor.moveToFirst();
        mSelected.clear();
        while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            itemCheckListener.onItemChecked(id);
            cursor.moveToNext();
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

    public Set<Long> getSelectedIds() {
        return mSelected;
    }

    public interface ItemCheckListener {
        void onItemChecked(long id);
    }

    /**
     * Holds one row's child views; only newView constructs it, through the private constructor.
     */
    public class EnvelopeHolder {
        public TextView subject;
        public TextView from;
        public TextView date;
        public ImageView flag;
        public ImageView isImportant;
        public ImageView attach;
        public ImageView avatar;
        public CheckBox checkbox;
        public ViewGroup parent;

        private EnvelopeHolder() {}
    }


}
