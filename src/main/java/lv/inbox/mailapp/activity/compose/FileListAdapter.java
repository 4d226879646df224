/*
 * An ArrayAdapter of ComposeAttachment rows that shows each attachment's display name and
 * human-readable size. It uses a view holder stored in the row tag. A row whose displayed name
 * starts with ComposeFragment.VOICE_MESSAGE_NAME also shows a play button. Pressing it opens the
 * recording with an ACTION_VIEW intent of type video/3gpp. A file in the external cache is
 * preferred and shared through FileProvider; otherwise the attachment href is used. If no app can
 * handle the intent, a dialog names the attachment's MIME type. The context must be an Activity.
 */
package lv.inbox.mailapp.activity.compose;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.util.StringUtils;

public class FileListAdapter extends ArrayAdapter<ComposeAttachment> {

    private final String TAG = getClass().getName();

    /**
     * getView casts this to Activity to get its layout inflater, so the adapter must be built with
     * an Activity context.
     */
    private Context context;
    private int layoutResourceId;

    public FileListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        this.layoutResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AttachmentHolder holder;

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            holder = new AttachmentHolder();
            holder.mime = convertView.findViewById(R.id.message_view_attachment_item_mime_image);
            holder.name = convertView.findViewById(R.id.message_view_attachment_item_name);
            holder.size = convertView.findViewById(R.id.message_view_attachment_item_size);
            holder.play = convertView.findViewById(R.id.play_record);
            // The holder is stored in the tag so that recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (AttachmentHolder) convertView.getTag();
        }

        ComposeAttachment attachment = getItem(position);
        holder.name.setText(attachment.getDisplayName());
        // Recycled rows may still show the play button from a voice attachment, so it is hidden on
        // every bind and shown again only when needed.
        convertView.findViewById(R.id.play_record).setVisibility(View.GONE);

        // Voice messages are recognised only by the prefix of the displayed name, not by their
        // type.
        if (holder.name.getText().toString().startsWith(ComposeFragment.VOICE_MESSAGE_NAME)) {
            convertView.findViewById(R.id.play_record).setVisibility(View.VISIBLE);
            holder.play.setOnClickListener((v) -> playRecord(attachment));
        }
        holder.size.setText(StringUtils.bytesToHumanReadable(attachment.getSize()));
        return convertView;
    }

    private void playRecord(ComposeAttachment item) {
        try {
            // The local copy is looked up in the external cache directory under the attachment's
            // name, not its display name.
            File file = new File(getContext().getExternalCacheDir().getAbsolutePath() + "/" + item.getName());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Gives the receiving app read access to the content URI that FileProvider builds
            // below.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri path;

            if (file.exists()) {
                // The authority comes from the file_provider string resource and must match a
                // FileProvider declared in the manifest.
                path = FileProvider.getUriForFile(context, context.getString(R.string.file_provider), file);
            } else {
                // With no cached file, the intent opens the attachment's remote href instead.
                path = Uri.parse(item.getHref());
            }

            intent.setDataAndType(path, "video/3gpp");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            // The neutral button's empty listener just dismisses the dialog.
            alertDialog.setMessage(context.getString(R.string.attachment_handler_not_found_for_type) + ": " + item.getMime().toLowerCase())
                    .setNeutralButton(R.string.ok, (dialog, which) -> {
                    })
                    .show();
        }
    }

    /**
     * Holds the looked-up row views; the private constructor means holders are made only inside
     * this adapter.
     */
    public class AttachmentHolder {
        public ImageView mime, play;
        public TextView name, size;

        private AttachmentHolder() {
        }
    }
}
