/*
 * Binds Attachment items to inflated list rows that show each attachment's name and its size in
 * human-readable form, and passes row clicks to the listener given at construction. Rows are
 * recycled: a new row gets an AttachmentHolder stored as its tag, so a reused row skips the view
 * lookups.
 */
package lv.inbox.mailapp.activity.message.attachment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.util.StringUtils;

public class AttachmentListAdapter extends ArrayAdapter<Attachment> {

	private final String TAG = this.getClass().getName();
	private int layoutResourceId;

	private OnAttachmentClickedListener listener;

	private Context context;

	/**
	 * textViewResourceId is the layout inflated for each row, not a text view id; context must be
	 * an Activity because getView casts it to get the layout inflater.
	 */
	public AttachmentListAdapter(Context context, int textViewResourceId,
		OnAttachmentClickedListener listener) {
		super(context, textViewResourceId);
		this.context = context;
		layoutResourceId = textViewResourceId;
		this.listener = listener;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		AttachmentHolder holder = null;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new AttachmentHolder();
			holder.mime = row.findViewById(R.id.message_view_attachment_item_mime_image);
			holder.name = row.findViewById(R.id.message_view_attachment_item_name);
			holder.size = row.findViewById(R.id.message_view_attachment_item_size);
			row.setTag(holder);
		} else {
			holder = (AttachmentHolder) row.getTag();
		}

		final Attachment attachment = getItem(position);
		holder.name.setText(attachment.name);
		holder.size.setText(StringUtils.bytesToHumanReadable(attachment.size()));
		// The click handler is replaced on every bind and calls getItem when tapped, so a recycled
		// row reports the item at the position it was last bound to.
		row.setOnClickListener(view -> {
			listener.attachmentClicked(getItem(position), context);
		});

		return row;
	}

	@Override
	public void addAll(Attachment[] attachments) {
		for (Attachment attachment : attachments) {
			add(attachment);
		}
	}

	public class AttachmentHolder {
		public ImageView mime;
		public TextView size;
		public TextView name;

		private AttachmentHolder() {
		}
	}

	public interface OnAttachmentClickedListener {
		void attachmentClicked(Attachment attachment, Context context);
	}
}
